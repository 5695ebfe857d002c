// Stand-in for React Native's ReactContext: the app context of one React instance, with its native
// modules, the current activity and the host lifecycle sent to its listeners.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val listeners = CopyOnWriteArrayList<LifecycleEventListener>()
  private var activityRef: WeakReference<Activity>? = null
  @Volatile private var active = true
  @Volatile var isResumed = false
    private set
  var nativeModules: List<NativeModule> = emptyList()

  val currentActivity: Activity?
    get() = activityRef?.get()

  fun hasActiveReactInstance(): Boolean = active

  fun <T> getNativeModule(type: Class<T>): T? = nativeModules.filterIsInstance(type).firstOrNull()

  /**
   * Added while resumed, a listener gets no onHostResume here; React Native sends one.
   */
  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    listeners.add(listener)
  }

  fun onHostResume(activity: Activity?) {
    activityRef = activity?.let { WeakReference(it) }
    isResumed = true
    listeners.forEach { it.onHostResume() }
  }

  fun onHostPause() {
    isResumed = false
    listeners.forEach { it.onHostPause() }
  }

  fun onHostDestroy() {
    isResumed = false
    activityRef = null
    listeners.forEach { it.onHostDestroy() }
  }

  /** The React instance is gone: its native modules are invalidated. */
  fun destroyInstance() {
    active = false
    nativeModules.forEach { it.invalidate() }
  }
}
