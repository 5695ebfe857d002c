package com.obsazo.nativebridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Declared argument type (String) for the module definition.
object ObsazoNativeModulePreviewCategoryType : () -> KType {
  /**
   * Reports the non-null String type for this argument position.
   */
  override fun invoke(): KType = typeOf<String>()
}
