/*
 * Drives screen sharing through a media projection service reached only by reflection, so the
 * bridge still runs when that class is absent. supported and prepare turn every failure into false
 * instead of throwing. showNotification and cancelNotification both use the service's own
 * NOTIFICATION_ID, so our notification is posted under the same id as the service's and replaces
 * it. The same object also sets activity orientation and system bar visibility for full-screen
 * views.
 */
package com.obsazo.nativebridge

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

object ObsazoScreenShare {

  private const val WEBRTC_SERVICE = "com.oney.WebRTCModule.MediaProjectionService"
  private const val WEBRTC_OPTIONS = "com.oney.WebRTCModule.WebRTCModuleOptions"
  private const val CHANNEL = "OngoingConferenceChannel"

  // Notification'daki "Durdur" butonunun yakalayacagi action (CallActionReceiver).
  const val ACTION_STOP = "com.obsazo.app.SCREEN_SHARE_STOP"

  /**
   * Probes the class by name. Any Throwable, such as a missing class or a linkage error, yields
   * false.
   */
  fun supported(): Boolean = try {
    Class.forName(WEBRTC_SERVICE)
    true
  } catch (e: Throwable) { false }

  // WebRTCModuleOptions uzerinde enableMediaProjectionService'i acar.
  fun prepare(): Boolean = try {
    val opsCls = Class.forName(WEBRTC_OPTIONS)
    // invoke(null) works only because getInstance is static. The returned singleton is the
    // instance whose field gets set.
    val inst = opsCls.getMethod("getInstance").invoke(null)
    // getField finds only public fields, and setBoolean needs a primitive boolean field. If either
    // lookup fails, prepare returns false.
    opsCls.getField("enableMediaProjectionService").setBoolean(inst, true)
    true
  } catch (e: Throwable) { false }

  // Servisi durdur + bildirimini kaldir.
  fun stopService(ctx: Context) {
    // Failures while stopping are swallowed, so the notification is still cancelled afterwards.
    try {
      Class.forName(WEBRTC_SERVICE)
      ctx.stopService(Intent(ctx, Class.forName(WEBRTC_SERVICE)))
    } catch (e: Throwable) { }
    cancelNotification(ctx)
  }

  private fun ensureChannel(ctx: Context) {
    // Notification channels exist only from API 26; below that, the builder's channel id is not
    // used.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
    // The channel is created only once. Later calls leave the existing channel and its settings
    // alone.
    if (nm.getNotificationChannel(CHANNEL) == null) {
      // Sessiz + titresimsiz; oncelik LOW.
      nm.createNotificationChannel(
        NotificationChannel(CHANNEL, "Ekran paylaşımı", NotificationManager.IMPORTANCE_LOW).apply {
          enableVibration(false); enableLights(false); setShowBadge(false); setSound(null, null)
        }
      )
    }
  }

  // Bildirim kimligini MediaProjectionService'in NOTIFICATION_ID alanindan okur.
  private fun notificationId(): Int? = try {
    // isAccessible allows reading a non-public field, and getInt(null) reads it as a static value.
    // Any failure gives null, which makes callers skip their work.
    Class.forName(WEBRTC_SERVICE).getDeclaredField("NOTIFICATION_ID").apply { isAccessible = true }
      .getInt(null)
  } catch (e: Throwable) { null }

  fun cancelNotification(ctx: Context) {
    // Without an id there is nothing to cancel, so it returns quietly.
    val id = notificationId() ?: return
    try { NotificationManagerCompat.from(ctx).cancel(id) } catch (e: Throwable) { }
  }

  // Servisin bildirimini kendi kanal/ikonumuzla ("Durdur" dahil) gosterir.
  // Kimlik okunamazsa ya da hata olursa false doner.
  fun showNotification(ctx: Context, title: String, text: String, url: String): Boolean {
    // Returns false before building anything when the id is unknown.
    val id = notificationId() ?: return false
    return try {
      ensureChannel(ctx)
      val stop = Intent(ctx, CallActionReceiver::class.java).apply { action = ACTION_STOP }
      // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent. For
      // example, a new url replaces the old one in openPI.
      val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      // Both PendingIntents use the notification id as their request code. One is a broadcast and
      // the other an activity, so they do not collide.
      val stopPI = PendingIntent.getBroadcast(ctx, id, stop, flags)
      val openPI = PendingIntent.getActivity(ctx, id, ObsazoNotifications.openIntent(ctx, url), flags)
      val builder = NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_obsazo)
        .setColor(ContextCompat.getColor(ctx, R.color.obsazo_accent))
        .setContentTitle(title)
        .setContentText(text)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setContentIntent(openPI)
        .addAction(0, "Durdur", stopPI)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      // Posting under the service's id replaces the notification that the service posted.
      NotificationManagerCompat.from(ctx).notify(id, builder.build())
      true
    } catch (e: Throwable) { false }
  }

  // ---- Oryantasyon / tam-ekran ----

  // Ekrani yonlendir: "landscape", "auto" ya da varsayilan portrait.
  fun setOrientation(a: Activity, mode: String) {
    // Matching is exact and case-sensitive. For example, "Landscape" or an empty string falls
    // through to portrait.
    a.requestedOrientation = when (mode) {
      "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
      "auto" -> ActivityInfo.SCREEN_ORIENTATION_FULL_USER
      else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
  }

  // Sistem cubuklarini (status+nav) gizle / goster.
  fun setImmersive(a: Activity, on: Boolean) {
    // Without a window there is no insets controller, so nothing changes.
    val w = a.window ?: return
    val c = WindowCompat.getInsetsController(w, w.decorView)
    if (on) {
      // The bars stay hidden, but a swipe shows them briefly.
      c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
      c.hide(WindowInsetsCompat.Type.systemBars())
    } else {
      c.show(WindowInsetsCompat.Type.systemBars())
    }
  }
}
