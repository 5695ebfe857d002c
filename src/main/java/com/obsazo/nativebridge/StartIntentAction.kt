/*
 * Starts an intent from the current activity when one exists, otherwise from the module's context.
 */
package com.obsazo.nativebridge

import android.content.Intent

internal class StartIntentAction(
  private val module: ObsazoNativeModule
) : (Intent) -> Unit {
  override fun invoke(intent: Intent) {
    val act = module.activity
    if (act != null) act.startActivity(intent) else module.ctx.startActivity(intent)
  }
}
