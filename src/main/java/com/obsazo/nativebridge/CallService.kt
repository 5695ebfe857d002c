/*
 * A foreground service that runs for the length of a call. It shows the ongoing call notification
 * and holds a partial wake lock capped at four hours. It starts the headless JS keep-alive task.
 * When a call number is known, it also runs a daemon thread that checks the call's status on the
 * server while the app is in the background. The service and that thread share beatCall: the loop
 * keeps running only while beatCall equals its own call. onDestroy clears beatCall first and then
 * undoes each start step.
 */
package com.obsazo.nativebridge

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.ServiceCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// Arama süresince ön plan servisi: süren arama bildirimini ve işlemci kilidini tutar.
class CallService : Service() {

    /**
     * The service is only started, never bound, so returning null refuses any bind.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    // Uygulama arka plandayken arama durumunu BEAT_MS aralıkla sunucudan yoklayan iş parçacığı;
    // arama bitmişse "ended" olayını gönderip servisi durdurur.
    @Volatile
    private var beat: Thread? = null
    /**
     * The number of the call the beat thread watches, where 0 means none. Setting it to any other
     * value makes the running loop exit at its next check.
     */
    @Volatile
    private var beatCall: Int = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every extra has a fallback, so a null or bare restart intent still shows a valid ongoing
        // notification. A blank title falls back too, since the call style's person needs a name.
        val title = intent?.getStringExtra("title").orEmpty().ifBlank { "Velora araması" }
        val text = intent?.getStringExtra("text") ?: "Arama sürüyor"
        val url = intent?.getStringExtra("url") ?: "obsazo://mesajlar"
        // The elvis operator is needed because the whole expression is null when the intent is
        // null.
        val video = intent?.getBooleanExtra("video", false) ?: false
        val noti = ObsazoNotifications.ongoing(this, title, text, url)
        // Foreground service types are passed only from API 30. For example, video=true gives
        // MICROPHONE or CAMERA, while video=false gives MICROPHONE alone.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                if (video) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
        } else 0
        try {
            ServiceCompat.startForeground(
                this,
                ObsazoNotifications.ONGOING_ID,
                noti,
                type,
            )
        } catch (e: Throwable) {
            // Tip reddedilirse yalnızca mikrofon tipiyle yeniden dene.
            try {
                ServiceCompat.startForeground(
                    this,
                    ObsazoNotifications.ONGOING_ID,
                    noti,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0,
                )
            } catch (e2: Throwable) {
                // If the microphone-only attempt also throws, the service cannot stay in the
                // foreground. It stops before taking the wake lock or starting the beat, and
                // START_NOT_STICKY keeps the system from recreating it.
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // The wake lock and keep-alive task are started only after startForeground has succeeded.
        acquireWake()
        ObsazoCallKeepAlive.start(this)
        // Arama numarası intent'teki "call" alanından, yoksa URL'deki `arama/<id>` kısmından alınır.
        val call = intent?.getIntExtra("call", 0)?.takeIf { it > 0 }
            ?: Regex("""arama/(\d+)""").find(url)?.groupValues?.getOrNull(1)?.toIntOrNull()
        if (call != null && call > 0) startBeat(call)
        // A repeated start refreshes the notification. startBeat ignores the same call if its
        // thread is still alive.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // beatCall is zeroed before the interrupt so the loop sees the mismatch even if the
        // interrupt arrives while it is not sleeping.
        beatCall = 0
        beat?.interrupt()
        beat = null
        ObsazoCallKeepAlive.stop()
        releaseWake()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun acquireWake() {
        val w = wake
        // A lock that is still held is reused, so repeated starts do not take a second one.
        if (w != null && w.isHeld) return
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            val nw = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obsazo:call")
            // Without reference counting, one release() frees the lock however many times it was
            // acquired.
            nw.setReferenceCounted(false)
            // Üst sınır 4 saat.
            nw.acquire(4 * 60L * 60L * 1000L)
            wake = nw
        } catch (e: Throwable) {
            // If taking the lock fails, the call goes on without one.
            wake = null
        }
    }

    private fun releaseWake() {
        try { wake?.takeIf { it.isHeld }?.release() } catch (_: Throwable) {}
        wake = null
    }

    private fun startBeat(call: Int) {
        // A different call overwrites beatCall, so the old thread exits on its next check and a
        // new thread replaces it.
        if (beatCall == call && beat?.isAlive == true) return
        beatCall = call
        val t = Thread({
            while (beatCall == call && !Thread.currentThread().isInterrupted) {
                try {
                    // The thread sleeps first, so the first poll comes about 10 s after start.
                    Thread.sleep(BEAT_MS)
                } catch (e: InterruptedException) {
                    return@Thread
                }
                // The call is checked again after waking, because beatCall may have changed during
                // the sleep.
                if (beatCall != call) return@Thread
                // Uygulama ön plandayken yoklama yapılmaz.
                if (ObsazoState.inForeground) continue
                val st = poll(call)
                // A null status (no data, an error or a non-200 reply) keeps polling. Only a known
                // status other than "accepted" or "ringing", such as "ended", ends the call.
                if (st != null && st != "accepted" && st != "ringing") {
                    ObsazoState.emit("onCallAction", mapOf("action" to "ended", "call" to call))
                    beatCall = 0
                    stopSelf()
                    return@Thread
                }
            }
        }, "obsazo-call-beat")
        // A daemon thread does not keep the process alive by itself.
        t.isDaemon = true
        beat = t
        t.start()
    }

    // Aramanın sunucudaki durumunu döndürür; alınamazsa null.
    private fun poll(call: Int): String? {
        val prefs = ObsazoState.prefs(this)
        // Both the stored decline_url and the token are required; if either is missing, no request
        // is made.
        val url = prefs.getString("decline_url", null) ?: return null
        val token = prefs.getString("token", null) ?: return null
        var cnx: HttpURLConnection? = null
        return try {
            val base = url.substringBefore("/calls/")
            cnx = URL("$base/calls/$call?after=999999999999&bg=1").openConnection() as HttpURLConnection
            cnx.requestMethod = "GET"
            cnx.connectTimeout = 8000
            cnx.readTimeout = 8000
            cnx.setRequestProperty("Authorization", "Bearer $token")
            cnx.setRequestProperty("Accept", "application/json")
            // This returns null and the finally block still disconnects.
            if (cnx.responseCode != 200) return null
            val body = cnx.inputStream.bufferedReader().use { it.readText() }
            // Returns null if the "call" object is missing. optString gives "" for a missing
            // status, and ifEmpty turns that into null as well.
            JSONObject(body).optJSONObject("call")?.optString("status")?.ifEmpty { null }
        } catch (e: Throwable) {
            null
        } finally {
            try {
                cnx?.disconnect()
            } catch (e: Throwable) {
            }
        }
    }

    // Uygulama görev listesinden kaldırılınca aramayı kapat.
    override fun onTaskRemoved(rootIntent: Intent?) {
        // The hang-up is sent to JS without checking whether the emit was delivered.
        ObsazoState.emit("onCallAction", mapOf("action" to "hangup"))
        stopSelf()
    }

    // Arama süresince işlemciyi uyanık tutan kilit.
    private var wake: PowerManager.WakeLock? = null

    private companion object {
        const val BEAT_MS = 10_000L
    }
}
