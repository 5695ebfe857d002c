/*
 * Does the same deletion as ObsazoNativeModuleDeletePushToken, but takes the Promise as its own
 * parameter instead of from the argument array; it resolves false if the call throws.
 */
package com.obsazo.nativebridge

import com.google.firebase.messaging.FirebaseMessaging
import expo.modules.kotlin.Promise

class ObsazoNativeModuleDeletePushTokenWithPromise : Function2<Array<Any?>, Promise, Unit> {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    try {
      FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(DeleteTokenListener<Void>(promise))
    } catch (_: Throwable) {
      promise.resolve(false)
    }

  }
}
