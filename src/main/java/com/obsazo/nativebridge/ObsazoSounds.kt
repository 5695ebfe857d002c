/*
 * Picks, stores and plays the sound for each notification category, and builds one notification
 * channel per category whose id carries the current choice. The choice is read from shared prefs,
 * and channelId and soundUri are derived from it. setChoice writes the pref and then calls
 * ObsazoNotifications.ensureChannels; ensureCategoryChannels creates the channel for the current
 * id and deletes the other variants. Playback state lives in singleton fields: one preview player,
 * plus one ringing player with its vibration flag and context. Timeouts run on a main-looper
 * Handler, and preview and startRinging each stop their previous instance first.
 */
package com.obsazo.nativebridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Bildirim ses MOTORU.
 *
 * SORUMLULUK: kategori → ses seçim/çalma; kategori-başına bildirim kanalı
 * üretimi (seçili ses KANALIN kendisine işlendiği için ses ayarı YALNIZ
 * o kategoriyi etkiler, tüm bildirimi değil).
 */
object ObsazoSounds {
  const val OBSAZO = "obsazo"
  const val SYSTEM = "sistem"
  const val SILENT = "sessiz"
  val CHOICES = listOf(OBSAZO, SYSTEM, SILENT)

  /**
   * key is the prefix for both the pref key and the channel id, raw is the bundled sound resource,
   * and usage feeds AudioAttributes. vibration is a waveform of alternating off/on millisecond
   * durations that starts with a 0 delay.
   */
  enum class Cat(
    val key: String,
    val label: String,
    val description: String,
    /** Eski sabit anahtar — sürüm yükseltmede temizlik için */
    val legacyId: String,
    val raw: Int,
    val usage: Int,
    val vibration: LongArray,
  ) {
    MESSAGES(
      "mesajlar", "Mesajlar", "Yeni mesajlar ve mesaj istekleri",
      "mesajlar", R.raw.obsazo_mesaj, AudioAttributes.USAGE_NOTIFICATION,
      longArrayOf(0, 160, 90, 160),
    ),
    CALLS(
      "aramalar", "Aramalar", "Gelen sesli ve görüntülü aramalar",
      "aramalar", R.raw.obsazo_zil, AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
      longArrayOf(0, 900, 700, 900, 700),
    ),
    TABLE(
      "garson", "Garson çağrıları", "Masadan gelen garson ve hesap çağrıları",
      "garson-cagrilari", R.raw.obsazo_garson, AudioAttributes.USAGE_NOTIFICATION_EVENT,
      longArrayOf(0, 180, 90, 180, 90, 480),
    ),
    BUSINESS(
      "isletme", "İşletme",
      "Stok uyarıları, malzeme talepleri, şüpheli işlemler ve gün sonu (Z)",
      "isletme", R.raw.obsazo_isletme, AudioAttributes.USAGE_NOTIFICATION_EVENT,
      longArrayOf(0, 120, 80, 260),
    );

    companion object {
      /** Kanal adını ("_v2_" ekinden önceki kısım) kategoriye indirger. */
      fun of(name: String?): Cat? {
        // For example, "garson_v2_sistem" becomes "garson", which matches TABLE. A name without
        // "_v2_" is kept whole, so the old id "garson-cagrilari" also maps to TABLE. A null name
        // returns null.
        val base = name?.substringBefore("_v2_") ?: return null
        return entries.firstOrNull { it.key == base || it.legacyId == base }
      }
    }
  }

  private val main = Handler(Looper.getMainLooper())
  private var preview: MediaPlayer? = null
  private var ringing: MediaPlayer? = null
  private var ringVibrating = false
  /**
   * Application context kept so stopRinging can cancel the vibration without the caller passing a
   * context.
   */
  private var ringCtx: Context? = null
  /**
   * A single Runnable instance, so removeCallbacks in stopRinging can cancel the pending ring
   * timeout.
   */
  private val stopRing = Runnable { stopRinging() }

  private fun prefKey(cat: Cat) = "sound_${cat.key}"

  /**
   * An unset or unrecognised stored value falls back to OBSAZO, so callers always get one of
   * CHOICES.
   */
  fun choice(ctx: Context, cat: Cat): String =
    ObsazoState.prefs(ctx).getString(prefKey(cat), OBSAZO)
      ?.takeIf { it in CHOICES } ?: OBSAZO

  fun choices(ctx: Context): Map<String, String> =
    Cat.entries.associate { it.key to choice(ctx, it) }

  /** Kanal kimliği seçime göre değişir → ses değişince yeni kanal. */
  fun channelId(ctx: Context, cat: Cat) = "${cat.key}_v2_${choice(ctx, cat)}"

  fun soundUri(ctx: Context, cat: Cat, choice: String = choice(ctx, cat)): Uri? =
    when (choice) {
      SILENT -> null
      // SYSTEM uses the default ringtone for CALLS and the default notification sound for every
      // other category.
      SYSTEM -> RingtoneManager.getDefaultUri(
        if (cat == Cat.CALLS) RingtoneManager.TYPE_RINGTONE
        else RingtoneManager.TYPE_NOTIFICATION,
      )
      else -> rawUri(ctx, cat)
    }

  fun rawUri(ctx: Context, cat: Cat): Uri =
    Uri.parse("android.resource://${ctx.packageName}/${cat.raw}")

  fun attributes(cat: Cat): AudioAttributes =
    AudioAttributes.Builder()
      .setUsage(cat.usage)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()

  /** Seçime göre kanal ÜRET (yoksa) + eski anahtarları sil. */
  fun ensureCategoryChannels(ctx: Context, nm: NotificationManager) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    for (cat in Cat.entries) {
      val id = channelId(ctx, cat)
      // Only missing channels are built; an existing channel with this id is left untouched,
      // including any settings the user has changed.
      if (nm.getNotificationChannel(id) == null) {
        val ch = NotificationChannel(id, cat.label, NotificationManager.IMPORTANCE_HIGH)
        ch.description = cat.description
        ch.enableVibration(true)
        ch.vibrationPattern = cat.vibration
        ch.setShowBadge(cat != Cat.CALLS)
        ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        ch.setSound(soundUri(ctx, cat), attributes(cat))
        if (cat == Cat.CALLS) ch.setBypassDnd(false)
        nm.createNotificationChannel(ch)
      }
      // Eski kanallar: sabit kimlik (v1) ve tüm ses varyantları (v2), güncel olan hariç
      val stale = buildList {
        add(cat.legacyId)
        CHOICES.forEach { add("${cat.key}_v2_$it") }
      }
      stale.filter { it != id }.forEach { old ->
        if (nm.getNotificationChannel(old) != null) {
          runCatching { nm.deleteNotificationChannel(old) }
        }
      }
    }
  }

  fun setChoice(ctx: Context, cat: Cat, choice: String): Boolean {
    // Unknown values are rejected, so the pref only ever holds one of CHOICES.
    if (choice !in CHOICES) return false
    // apply() updates the in-memory prefs at once, so a channelId call made after this line
    // already sees the new choice.
    ObsazoState.prefs(ctx).edit().putString(prefKey(cat), choice).apply()
    ObsazoNotifications.ensureChannels(ctx, true)
    return true
  }

  /**
   * Any failure in setup or prepare yields null, which callers treat as "cannot play".
   */
  private fun player(ctx: Context, uri: Uri, cat: Cat, loop: Boolean): MediaPlayer? =
    runCatching {
      MediaPlayer().apply {
        // A player that can't open or prepare the source is released before the failure goes on.
        try {
          setAudioAttributes(attributes(cat))
          setDataSource(ctx, uri)
          isLooping = loop
          prepare()
        } catch (e: Throwable) { release(); throw e }
      }
    }.getOrNull()

  /** Dinle: 1 kez çal; zil 5 sn sonra kesilir. */
  fun preview(ctx: Context, cat: Cat, choice: String): Boolean {
    // Only one preview plays at a time; a new call cuts off the previous one.
    stopPreview()
    val uri = soundUri(ctx, cat, choice)
    if (uri == null) {
      vibrate(ctx, cat.vibration, false) // sessiz: yalnız titreşim önizlemesi
      return true
    }
    val mp = player(ctx, uri, cat, loop = false) ?: return false
    // The player is released as soon as playback finishes.
    mp.setOnCompletionListener { stopPreview() }
    preview = mp
    mp.start()
    if (cat == Cat.CALLS) {
      // The delayed callback is never removed. The identity check makes it do nothing if this
      // player already finished or a newer preview replaced it.
      main.postDelayed({ if (preview === mp) stopPreview() }, 5_000)
    }
    return true
  }

  fun stopPreview() {
    preview?.let {
      preview = null
      runCatching { it.stop() }
      it.release()
    }
  }

  /**
   * Gelen arama: ZİL döngüsü seçilen kaynaktan, titreşim döngüsü — [seconds]
   * sn (5–120 arası) sonra durur. Telefonu SUSTURMA davranışı korunur:
   * sessiz moddaysa hiçbir şey çalınmaz/titremez.
   */
  fun startRinging(ctx: Context, seconds: Int): Boolean {
    // Restarting replaces any ring already in progress and cancels its timer.
    stopRinging()
    val cat = Cat.CALLS
    val am = ctx.getSystemService(AudioManager::class.java)
    // A missing AudioManager is treated as normal ringer mode.
    val mode = am?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
    if (mode == AudioManager.RINGER_MODE_SILENT) return true // susturmaya saygı
    if (mode == AudioManager.RINGER_MODE_NORMAL) {
      // Sound plays only in NORMAL mode. A silent choice or a failed player leaves ringing null,
      // but vibration still starts.
      soundUri(ctx, cat)?.let { uri -> player(ctx, uri, cat, loop = true)?.also { it.start() }?.let { ringing = it } }
    }
    vibrate(ctx, cat.vibration, repeat = true) // mod VIBRATE'te de titreşir
    ringVibrating = true
    ringCtx = ctx.applicationContext
    // For example, seconds = 3 stops after 5000 ms, and seconds = 300 stops after 120000 ms.
    main.postDelayed(stopRing, seconds.coerceIn(5, 120) * 1000L)
    return true
  }

  fun stopRinging() {
    // Removing the pending timeout keeps an old timer from stopping a later ring.
    main.removeCallbacks(stopRing)
    ringing?.let {
      runCatching { it.stop() }
      it.release()
    }
    ringing = null
    // The vibrator is cancelled only when this object started the ring vibration.
    if (ringVibrating) {
      ringVibrating = false
      ringCtx?.let { vibrator(it)?.cancel() }
    }
  }

  @Suppress("DEPRECATION")
  private fun vibrator(ctx: Context): Vibrator? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
      ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

  @Suppress("DEPRECATION")
  private fun vibrate(ctx: Context, pattern: LongArray, repeat: Boolean) {
    val vib = vibrator(ctx) ?: return
    runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // A repeat index of 1 loops from the second element, so the leading 0 delay runs only
        // once, while -1 plays the pattern a single time. For example, CALLS loops 900, 700, 900,
        // 700.
        vib.vibrate(VibrationEffect.createWaveform(pattern, if (repeat) 1 else -1))
      } else {
        vib.vibrate(pattern, if (repeat) 1 else -1)
      }
    }
  }
}
