package com.obsazo.nativebridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Declared argument type (Int) for the module definition.
object ObsazoNativeModuleClearedConversationType : () -> KType {
  /**
   * Reports the non-null Int type for this argument position.
   */
  override fun invoke(): KType = typeOf<Int>()
}
