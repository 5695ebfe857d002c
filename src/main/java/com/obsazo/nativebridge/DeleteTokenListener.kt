/*
 * Settles a promise with whether a Play Services task succeeded; a failed task resolves false
 * rather than rejecting.
 */
package com.obsazo.nativebridge

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import expo.modules.kotlin.Promise

internal class DeleteTokenListener<TResult>(
  private val promise: Promise
) : OnCompleteListener<TResult> {
  override fun onComplete(task: Task<TResult>) {
    promise.resolve(task.isSuccessful)
  }
}
