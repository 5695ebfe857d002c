/*
 * Declares String as the KType of soundUri's first argument, the category key.
 */
package com.obsazo.nativebridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ObsazoNativeModuleSoundUriCategoryType : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
