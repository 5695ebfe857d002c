/*
 * Declares Promise as the KType of getPushToken's only argument, which Expo fills in.
 */
package com.obsazo.nativebridge

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ObsazoNativeModuleGetTokenPromiseType : Function0<KType> {
  override fun invoke(): KType = typeOf<Promise>()
}
