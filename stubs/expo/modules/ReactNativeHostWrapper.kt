// Stand-in for Expo's ReactNativeHostWrapper: makes the app's ReactHost from its packages.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.runtime.ReactHostImpl

class ReactNativeHostWrapper {
  companion object {
    @JvmStatic
    fun createReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
      ReactHostImpl(context, packageList)
  }
}
