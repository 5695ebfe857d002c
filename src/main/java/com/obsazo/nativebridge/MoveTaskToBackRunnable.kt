/*
 * Sends the activity's task to the background, ignoring any failure it throws.
 */
package com.obsazo.nativebridge

import android.app.Activity

internal class MoveTaskToBackRunnable(
  private val activity: Activity
) : Runnable {
  override fun run() {
    try { activity.moveTaskToBack(true) } catch (_: Throwable) {}
  }
}
