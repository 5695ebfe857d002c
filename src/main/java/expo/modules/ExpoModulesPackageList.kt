package expo.modules

import com.obsazo.nativebridge.ObsazoNativeModule
import com.obsazo.nativebridge.ObsazoNativePackage
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.ModulesProvider
import expo.modules.kotlin.modules.Module

// What Expo's autolinking generates for this app: its Expo packages and modules.
class ExpoModulesPackageList : ModulesProvider {
  /**
   * Only ObsazoNativeModule is listed, so it is the only module provided.
   */
  override fun getModulesList(): List<Class<out Module>> = listOf(ObsazoNativeModule::class.java)

  companion object {
    // JvmStatic lets Java callers reach this as a static method.
    @JvmStatic
    fun getPackageList(): List<Package> = listOf(ObsazoNativePackage())
  }
}
