// Stand-in for React Native's UiThreadUtil: posts work to the main (UI) thread.
package com.facebook.react.bridge

import android.os.Handler
import android.os.Looper

object UiThreadUtil {
  private val main by lazy { Handler(Looper.getMainLooper()) }

  @JvmStatic
  fun runOnUiThread(runnable: Runnable): Boolean = main.post(runnable)
}
