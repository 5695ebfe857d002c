/*
 * Declares String as the KType of showDownloaded's first argument.
 */
package com.obsazo.nativebridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ObsazoNativeModuleDownloadedNameType : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
