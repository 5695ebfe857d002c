/*
 * Sets the activity's orientation from the mode string via ObsazoScreenShare, discarding any error
 * thrown.
 */
package com.obsazo.nativebridge

import android.app.Activity

internal class SetOrientationRunnable(
  private val activity: Activity,
  private val mode: String
) : Runnable {
  override fun run() {
    try { ObsazoScreenShare.setOrientation(activity, mode) } catch (_: Throwable) {}
  }
}
