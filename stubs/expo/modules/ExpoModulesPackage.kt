// Stand-in for Expo's ExpoModulesPackage: the React package that makes the Expo modules' AppContext.
// The app's packages and modules come from expo.modules.ExpoModulesPackageList, found by class name
// as Expo's autolinking leaves it.
package expo.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModulesProvider

class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactContext): List<NativeModule> =
    listOf(AppContext(reactContext, listClass.getDeclaredConstructor().newInstance() as ModulesProvider))

  companion object {
    private val listClass: Class<*> by lazy { Class.forName("expo.modules.ExpoModulesPackageList") }

    @Suppress("UNCHECKED_CAST")
    val packageList: List<Package>
      get() = listClass.getMethod("getPackageList").invoke(null) as List<Package>
  }
}
