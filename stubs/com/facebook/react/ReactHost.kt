// Stand-in for React Native's ReactHost: owns the React context and follows the activity's state.
package com.facebook.react

import android.app.Activity
import com.facebook.react.bridge.ReactContext

interface ReactHost {
  val currentReactContext: ReactContext?

  fun start()

  fun onHostResume(activity: Activity?)

  fun onHostPause(activity: Activity?)

  fun onHostDestroy(activity: Activity?)

  /** Tears the React instance down; its native modules are invalidated. */
  fun destroy(reason: String, ex: Exception?)
}
