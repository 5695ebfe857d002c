package com.obsazo.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : com.facebook.react.defaults.DefaultReactActivityDelegate(
              this,
              getMainComponentName(),
              com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled,
          ) {},
      )

  // On API 30 and below the task is moved to the back; the default back action only runs when
  // that fails. Newer versions always run the default back action.
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed()
    } else {
      super.invokeDefaultOnBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    // The saved instance state is not restored.
    super.onCreate(null)
  }
}
