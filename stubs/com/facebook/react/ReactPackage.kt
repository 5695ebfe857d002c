// Stand-in for React Native's ReactPackage: hands the native modules to a new React context.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext

interface ReactPackage {
  fun createNativeModules(reactContext: ReactContext): List<NativeModule>
}
