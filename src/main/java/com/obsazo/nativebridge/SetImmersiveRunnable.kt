/*
 * Toggles immersive mode via ObsazoScreenShare, swallowing any thrown error so run itself never
 * fails.
 */
package com.obsazo.nativebridge

import android.app.Activity

internal class SetImmersiveRunnable(
  private val activity: Activity,
  private val enabled: Boolean
) : Runnable {
  override fun run() {
    try { ObsazoScreenShare.setImmersive(activity, enabled) } catch (_: Throwable) {}
  }
}
