package com.obsazo.nativebridge

import I8.d_2
import I8.i_2
import expo.modules.kotlin.exception.CodedException
import yb.u_2

internal class PushTokenListener<TResult>(
  private val module: ObsazoNativeModule,
  private val promise: u_2
) : d_2<TResult> {
  override fun onComplete(t: i_2<TResult>) {
    // The token is stored only when the task succeeded with a non-null result.
    if (t.m() && t.i() != null) {
      // apply() writes the preference asynchronously, so the promise may resolve before the write
      // reaches disk.
      ObsazoState.prefs(module.ctx).edit().putString("fcm_token", t.i() as String).apply()
      promise.resolve(t.i() as String)
    } else {
      // Failure keeps the task's exception as the cause, which may be null.
      promise.g(
        CodedException("PUSH_TOKEN", t.h()?.message ?: "Bildirim anahtarı alınamadı", t.h())
      )
    }
  }
}
