// Stand-in for React Native's ReactHostImpl: start() makes the React context and asks every package
// for its native modules; the activity's lifecycle goes on to the context.
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext

class ReactHostImpl(
  private val context: Context,
  private val packages: List<ReactPackage>,
) : ReactHost {
  @Volatile
  override var currentReactContext: ReactContext? = null
    private set

  /**
   * Runs synchronously here; React Native's start() returns a task finished later.
   */
  @Synchronized
  override fun start() {
    if (currentReactContext != null) return
    val rctx = ReactContext(context)
    currentReactContext = rctx
    rctx.nativeModules = packages.flatMap { it.createNativeModules(rctx) }
  }

  override fun onHostResume(activity: Activity?) {
    currentReactContext?.onHostResume(activity)
  }

  override fun onHostPause(activity: Activity?) {
    currentReactContext?.onHostPause()
  }

  override fun onHostDestroy(activity: Activity?) {
    currentReactContext?.onHostDestroy()
  }

  @Synchronized
  override fun destroy(reason: String, ex: Exception?) {
    currentReactContext?.destroyInstance()
    currentReactContext = null
  }
}
