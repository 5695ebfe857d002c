// Stand-in for Expo modules core's ReactActivityLifecycleListener.
package expo.modules.core.interfaces

import android.app.Activity
import android.content.Intent
import android.os.Bundle

interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

  /** True when the listener handled the intent. */
  fun onNewIntent(intent: Intent?): Boolean = false
}
