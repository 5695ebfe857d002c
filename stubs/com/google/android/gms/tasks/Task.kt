// Stand-in for Google Play services' Task: the outcome of an asynchronous call. Completion
// listeners run on the main thread, as Play services runs them.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<TResult>(
  val result: TResult?,
  val exception: Exception?,
) {
  val isSuccessful: Boolean
    get() = exception == null

  fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
    Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
    return this
  }
}
