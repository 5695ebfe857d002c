// Stand-in for React Native's LifecycleEventListener: the host activity's resume, pause, destroy.
package com.facebook.react.bridge

interface LifecycleEventListener {
  fun onHostResume()

  fun onHostPause()

  fun onHostDestroy()
}
