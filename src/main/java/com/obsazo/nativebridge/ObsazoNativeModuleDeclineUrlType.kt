package com.obsazo.nativebridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Declared argument type (nullable String) for the module definition.
object ObsazoNativeModuleDeclineUrlType : () -> KType {
  /**
   * Nullable String, so a missing or null argument is accepted here.
   */
  override fun invoke(): KType = typeOf<String?>()
}
