package com.obsazo.app

import Ga.o_2
import android.os.Build
import android.os.Bundle
import com.facebook.react.n_2
import com.facebook.react.r_2

class MainActivity : n_2() {
  protected fun getMainComponentName(): String = "main"

  override fun L0(): r_2 =
      o_2(
          this,
          true,
          object : com.facebook.react.defaults.b_2(
              this,
              getMainComponentName(),
              com.facebook.react.defaults.a_2.a(),
          ) {},
      )

  // On API 30 and below the task is moved to the back; the default back action only runs when
  // that fails. Newer versions always run the default back action.
  override fun a() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) super.a()
    } else {
      super.a()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    lc.d_2.a.k(this)
    // The saved instance state is not restored.
    super.onCreate(null)
  }
}
