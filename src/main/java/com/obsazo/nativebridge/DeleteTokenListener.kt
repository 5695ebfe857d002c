package com.obsazo.nativebridge

import I8.d_2
import I8.i_2
import yb.u_2

internal class DeleteTokenListener<TResult>(
  private val promise: u_2
) : d_2<TResult> {
  override fun onComplete(it: i_2<TResult>) {
    // Resolves with the task's success flag instead of rejecting.
    promise.a(it.m())
  }
}
