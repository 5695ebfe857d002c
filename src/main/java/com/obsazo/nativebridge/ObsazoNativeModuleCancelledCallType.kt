/*
 * Declares Int as the KType of cancelCallNotification's only argument.
 */
package com.obsazo.nativebridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ObsazoNativeModuleCancelledCallType : Function0<KType> {
  override fun invoke(): KType = typeOf<Int>()
}
