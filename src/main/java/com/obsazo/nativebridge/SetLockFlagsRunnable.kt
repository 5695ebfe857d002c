/*
 * Applies or clears the activity's lock flags via ObsazoActivityListener; any exception propagates
 * uncaught.
 */
package com.obsazo.nativebridge

import android.app.Activity

internal class SetLockFlagsRunnable(
  private val activity: Activity,
  private val enabled: Boolean
) : Runnable {
  override fun run() {
    ObsazoActivityListener.applyLockFlags(activity, enabled)
  }
}
