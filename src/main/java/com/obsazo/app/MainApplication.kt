package com.obsazo.app

import Ga.a_2
import Ga.h_2
import I6.d_2
import android.app.Application
import android.content.res.Configuration
import com.facebook.react.I_2
import com.facebook.react.g_2
import com.facebook.react.t_2
import com.facebook.react.w_2

class MainApplication :
    Application(), t_2 {

  private val reactHost: w_2 by lazy {
    h_2.b(
      applicationContext,
      g_2(this)
        .a()
        .apply {
          // Packages that cannot be autolinked yet can be added manually here, for
          // example: add(MyReactNativePackage())
        },
    )
  }

  override fun d(): w_2 = reactHost

  override fun onCreate() {
    super.onCreate()
    com.facebook.react.defaults.a_2.a.e(
      try {
        d_2.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        d_2.STABLE
      }
    )
    I_2.a(this)
    a_2.b(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    a_2.c(this, newConfig)
  }
}
