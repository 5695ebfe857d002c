/*
 * Declares nullable String for soundCategory's argument, so JS may pass null.
 */
package com.obsazo.nativebridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ObsazoNativeModuleChannelIdType : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
