/*
 * A lifecycle listener that keeps a weak reference to the React activity. When the launching
 * intent or a new intent is a call, it lets the activity show over the lock screen, turn the
 * screen on and keep it on. This listener only ever passes on=true; applyLockFlags is public, and
 * with false it clears the same window state.
 */
package com.obsazo.nativebridge

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import expo.modules.core.interfaces.ReactActivityLifecycleListener
import java.lang.ref.WeakReference

// Arama açılışında activity'yi kilit ekranının üstünde gösterir ve ekranı açık tutar.
class ObsazoActivityListener : ReactActivityLifecycleListener {
    companion object {
        /**
         * From API 27 this uses the activity setters, while older versions use window flags. Both
         * paths set or clear FLAG_KEEP_SCREEN_ON at the end.
         */
        fun applyLockFlags(a: Activity, on: Boolean) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                a.setShowWhenLocked(on)
                a.setTurnScreenOn(on)
                // Cihazda güvenli kilit (PIN/desen) yoksa kilidi kaldır.
                if (on) {
                    val km = a.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
                    if (km?.isKeyguardLocked == true && !km.isDeviceSecure) {
                        // A secure keyguard is left in place, and no dismiss callback is passed.
                        km.requestDismissKeyguard(a, null)
                    }
                }
            } else {
                @Suppress("DEPRECATION")
                if (on) {
                    a.window.addFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    )
                } else {
                    a.window.clearFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    )
                }
            }
            if (on) a.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else a.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        private fun isCall(intent: Intent?): Boolean {
            if (intent?.hasExtra("obsazo_call") == true) return true
            // A call is recognised either by the obsazo_call extra or by a link whose host is
            // "arama".
            return intent?.data?.host == "arama"
        }
    }

    /**
     * The reference is weak so the listener does not keep a destroyed activity alive.
     */
    private var ref: WeakReference<Activity>? = null

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        ref = WeakReference(activity)
        if (isCall(activity.intent)) applyLockFlags(activity, true)
    }

    override fun onNewIntent(intent: Intent?): Boolean {
        // If the activity was never recorded or has been collected, nothing happens.
        val a = ref?.get() ?: return false
        if (isCall(intent)) applyLockFlags(a, true)
        // This always returns false, whether or not the intent was a call.
        return false
    }
}
