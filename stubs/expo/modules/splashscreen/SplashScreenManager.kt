// Stand-in for Expo's SplashScreenManager: on a device it keeps the splash screen up until JS hides
// it; the JVM host draws no splash screen.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
