// Stand-in for React Native's NativeModule: a module of a React instance, invalidated with it.
package com.facebook.react.bridge

interface NativeModule {
  fun invalidate()
}
