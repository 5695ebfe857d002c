// Stand-in for React Native's ReactActivity (the JS engine host can't load on a JVM): the activity
// hands its lifecycle, new intents and back presses to its ReactActivityDelegate.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

abstract class ReactActivity : Activity() {
  private val delegate: ReactActivityDelegate by lazy { createReactActivityDelegate() }

  protected open fun getMainComponentName(): String? = null

  protected open fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegate(this, getMainComponentName())

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    delegate.onCreate(savedInstanceState)
  }

  override fun onNewIntent(intent: Intent) {
    if (!delegate.onNewIntent(intent)) super.onNewIntent(intent)
  }

  override fun onResume() {
    super.onResume()
    delegate.onResume()
  }

  override fun onPause() {
    super.onPause()
    delegate.onPause()
  }

  override fun onDestroy() {
    super.onDestroy()
    delegate.onDestroy()
  }

  @Deprecated("Android's back press entry point")
  override fun onBackPressed() {
    if (!delegate.onBackPressed()) invokeDefaultOnBackPressed()
  }

  /** What happens when JS does not handle the back press. */
  open fun invokeDefaultOnBackPressed() {
    @Suppress("DEPRECATION")
    super.onBackPressed()
  }
}
