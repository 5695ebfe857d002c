package com.obsazo.nativebridge

import com.google.firebase.messaging.FirebaseMessaging
import yb.u_2
import kotlin.jvm.functions.Function1

class ObsazoNativeModuleDefinitionLambda52AsyncFunction6 : Function1<Array<Any?>, Any?> {
  override fun invoke(destructed: Array<Any?>): Any? {
    // The promise is expected as the first argument; a missing or mistyped element throws here,
    // outside the try.
    val promise: u_2 = destructed[0] as u_2
    return try {
      // The returned value is whatever the listener registration or fallback returns.
      FirebaseMessaging.getInstance().deleteToken().b(DeleteTokenListener<Void>(promise))
    } catch (_: Throwable) {
      // Failure resolves false, matching the listener's result.
      promise.a(false)
    }
  }
}
