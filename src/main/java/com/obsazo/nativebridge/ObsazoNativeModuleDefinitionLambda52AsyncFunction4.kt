package com.obsazo.nativebridge

import com.google.firebase.messaging.FirebaseMessaging
import yb.u_2
import kotlin.jvm.functions.Function2

class ObsazoNativeModuleDefinitionLambda52AsyncFunction4 : Function2<Array<Any?>, u_2, Unit> {
  override fun invoke(args: Array<Any?>, promise: u_2) {
    try {
      // The listener settles the promise later, when the task completes.
      FirebaseMessaging.getInstance().deleteToken().b(DeleteTokenListener<Void>(promise))
    } catch (_: Throwable) {
      // Any synchronous failure resolves false rather than rejecting, matching the listener's
      // result.
      promise.a(false)
    }

  }
}
