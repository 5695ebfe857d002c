// Stand-in for React Native's ReactNativeApplicationEntryPoint: on a device it loads the native
// libraries; the JVM host has none to load.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {}
}
