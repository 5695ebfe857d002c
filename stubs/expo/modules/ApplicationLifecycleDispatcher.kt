// Stand-in for Expo's ApplicationLifecycleDispatcher: hands the Application's creation and
// configuration changes to every package's application lifecycle listeners.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  private fun listeners(application: Application) =
    ExpoModulesPackage.packageList.flatMap { it.createApplicationLifecycleListeners(application) }

  @JvmStatic
  fun onApplicationCreate(application: Application) {
    listeners(application).forEach { it.onCreate(application) }
  }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    listeners(application).forEach { it.onConfigurationChanged(newConfig) }
  }
}
