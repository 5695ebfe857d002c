/*
 * Body of deletePushToken: it takes the Promise from the argument array, asks Firebase to delete
 * the token with a DeleteTokenListener holding that promise, and resolves false if that call
 * throws.
 */
package com.obsazo.nativebridge

import com.google.firebase.messaging.FirebaseMessaging
import expo.modules.kotlin.Promise

class ObsazoNativeModuleDeletePushToken : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    val promise: Promise = args[0] as Promise
    return try {
      FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(DeleteTokenListener<Void>(promise))
    } catch (_: Throwable) {
      promise.resolve(false)
    }
  }
}
