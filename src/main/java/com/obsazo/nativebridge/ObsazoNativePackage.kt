package com.obsazo.nativebridge

import android.content.Context

import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

// Provides the crash recorder and the activity lifecycle listener to the host.
class ObsazoNativePackage : Package {
  /**
   * Each call builds a new crash recorder; the context is unused.
   */
  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> =
    listOf(ObsazoCrashRecorder())

  /**
   * Each call builds a new activity listener; the activity context is unused.
   */
  override fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> =
    listOf(ObsazoActivityListener())
}
