/*
 * Declares Map<String, String> as the KType of showMessage's only argument.
 */
package com.obsazo.nativebridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ObsazoNativeModuleMessageDataType : Function0<KType> {
  override fun invoke(): KType = typeOf<Map<String, String>>()
}
