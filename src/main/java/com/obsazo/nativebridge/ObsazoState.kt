/*
 * Holds process-wide runtime flags, a weak reference to the native module used to emit events and
 * reach its React context, and access to the "obsazo_native" preferences file.
 */
package com.obsazo.nativebridge

import android.content.Context
import android.content.SharedPreferences
import java.lang.ref.WeakReference

/** Uygulama ömrü boyunca çalışma durumu. */
object ObsazoState {
  @Volatile var inForeground: Boolean = false

  @Volatile var activeConversation: Int = 0

  @Volatile private var moduleRef: WeakReference<ObsazoNativeModule>? = null

  fun attach(m: ObsazoNativeModule?) {
    moduleRef = m?.let { WeakReference(it) }
  }

  /**
   * Returns false when no module is attached, when it has been garbage-collected, or when emit
   * throws.
   */
  fun emit(name: String, body: Map<String, Any?>): Boolean {
    val m = moduleRef?.get() ?: return false
    return runCatching {
      m.emit(name, body)
      true
    }.getOrDefault(false)
  }

  fun prefs(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences("obsazo_native", Context.MODE_PRIVATE)

  fun reactContext(): Context? =
    runCatching { moduleRef?.get()?.appContext?.reactContext }.getOrNull()
}
