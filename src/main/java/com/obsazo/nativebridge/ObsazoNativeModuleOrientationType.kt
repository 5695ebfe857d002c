package com.obsazo.nativebridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Declared argument type (String) for the module definition.
object ObsazoNativeModuleOrientationType : () -> KType {
  /**
   * Reports the non-null String type so arguments are checked as String.
   */
  override fun invoke(): KType = typeOf<String>()
}
