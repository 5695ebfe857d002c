/*
 * Declares Boolean as the KType of setCallLockFlags' only argument.
 */
package com.obsazo.nativebridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ObsazoNativeModuleLockFlagsType : Function0<KType> {
  override fun invoke(): KType = typeOf<Boolean>()
}
