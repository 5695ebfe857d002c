package com.obsazo.nativebridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ObsazoNativeModuleDefinitionLambda52Function12 : Function0<KType> {
  /**
   * Declares an Int parameter type.
   */
  override fun invoke(): KType = typeOf<Int>()
}
