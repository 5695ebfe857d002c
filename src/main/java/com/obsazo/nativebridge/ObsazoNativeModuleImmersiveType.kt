package com.obsazo.nativebridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Declared argument type (Boolean) for the module definition.
object ObsazoNativeModuleImmersiveType : () -> KType {
  /**
   * Reports the non-null Boolean type for this argument position.
   */
  override fun invoke(): KType = typeOf<Boolean>()
}
