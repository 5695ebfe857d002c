/*
 * Handles a push token fetch: on success it caches the token in shared preferences under fcm_token
 * and resolves with it, otherwise it rejects with code PUSH_TOKEN.
 */
package com.obsazo.nativebridge

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.Promise

internal class PushTokenListener<TResult>(
  private val module: ObsazoNativeModule,
  private val promise: Promise
) : OnCompleteListener<TResult> {
  override fun onComplete(t: Task<TResult>) {
    // A successful task with a null result is treated as a failure.
    if (t.isSuccessful && t.result != null) {
      ObsazoState.prefs(module.ctx).edit().putString("fcm_token", t.result as String).apply()
      promise.resolve(t.result as String)
    } else {
      promise.reject(
        CodedException("PUSH_TOKEN", t.exception?.message ?: "Bildirim anahtarı alınamadı", t.exception)
      )
    }
  }
}
