/*
 * Declares Double, the JS number type, for downloadApk's third argument.
 */
package com.obsazo.nativebridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ObsazoNativeModuleApkSizeType : Function0<KType> {
  override fun invoke(): KType = typeOf<Double>()
}
