// Stand-in for Expo's ReactActivityDelegateWrapper: runs the wrapped delegate and hands the
// activity's creation and new intents to every package's activity lifecycle listeners.
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost

class ReactActivityDelegateWrapper(
  private val activity: ReactActivity,
  private val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  private val listeners by lazy {
    ExpoModulesPackage.packageList.flatMap { it.createReactActivityLifecycleListeners(activity) }
  }

  override val reactHost: ReactHost?
    get() = delegate.reactHost

  override fun onCreate(savedInstanceState: Bundle?) {
    delegate.onCreate(savedInstanceState)
    listeners.forEach { it.onCreate(activity, savedInstanceState) }
  }

  override fun onNewIntent(intent: Intent?): Boolean {
    val handled = listeners.map { it.onNewIntent(intent) }.any { it }
    return handled || delegate.onNewIntent(intent)
  }

  /**
   * Only the wrapped delegate runs here, unlike Expo's wrapper, which also calls each listener's
   * onResume, and likewise onPause and onDestroy.
   */
  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()

  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
