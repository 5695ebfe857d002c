// Stand-in for React Native's ReactActivityDelegate: starts the application's ReactHost when the
// activity is created and tells the host when the activity resumes, pauses or is destroyed.
package com.facebook.react

import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(
  private val activity: ReactActivity?,
  private val mainComponentName: String?,
) {
  open val reactHost: ReactHost?
    get() = (activity?.application as? ReactApplication)?.reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost?.start()
  }

  open fun onNewIntent(intent: Intent?): Boolean = false

  open fun onResume() {
    reactHost?.onHostResume(activity)
  }

  open fun onPause() {
    reactHost?.onHostPause(activity)
  }

  open fun onDestroy() {
    reactHost?.onHostDestroy(activity)
  }

  /** No JS back handler runs here, so the activity's default back action always follows. */
  open fun onBackPressed(): Boolean = false
}
