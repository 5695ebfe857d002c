/*
 * Handles each FCM message. It merges the notification title and body into the data map, emits
 * "onPush" to JS with a "foreground" flag, and then picks a native notification by "type". Most
 * types skip the native notification when the app is in the foreground and the emit succeeded.
 * "group_call_end" and "call_end" cancel notifications in any state. A new token is saved to
 * preferences and also emitted to JS.
 */
package com.obsazo.nativebridge

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// FCM mesajlarını JS tarafına iletir ve gerektiğinde yerel bildirim gösterir.
class ObsazoMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Veri + notification payload'larını düz bir haritada birleştir.
        val data = HashMap<String, String>(message.data)
        // Values in the data payload win; the notification's title and body only fill keys that
        // are missing.
        message.notification?.let { n ->
            if (!data.containsKey("title")) n.title?.let { data["title"] = it }
            if (!data.containsKey("body")) n.body?.let { data["body"] = it }
        }
        // A missing type becomes "" and falls into the else branch.
        val type = data["type"] ?: ""
        val inForeground = ObsazoState.inForeground
        // Uygulama ön plandaysa ve olay JS tarafına iletildiyse yerel bildirim gösterilmez.
        val emitted = ObsazoState.emit("onPush", data + mapOf("foreground" to inForeground.toString()))
        when (type) {
            "message" -> {
                val roomId = data["conv"]?.toIntOrNull() ?: 0
                if (inForeground && emitted) {
                    if (roomId != 0) ObsazoState.activeConversation
                    return
                }
                ObsazoNotifications.showMessage(this, data)
            }
            "request" -> {
                if (inForeground && emitted) return
                val title = data["title"] ?: ""
                val body = data["body"] ?: ""
                // The fixed id 800001 means a newer request notification replaces the previous
                // one.
                ObsazoNotifications.showSimple(
                    this,
                    800001,
                    if (title.isBlank()) "Yeni mesaj isteği" else title,
                    body,
                    "obsazo://istekler",
                )
            }
            "notification", "z_report" -> {
                if (inForeground && emitted) return
                ObsazoNotifications.showBusiness(this, data)
            }
            // Çözülmemiş ve başlıksız rapor güncellemeleri gösterilmez.
            "report_update" -> {
                if (inForeground && emitted) return
                // Example: status "pending" with a blank title is dropped, while status "resolved"
                // is shown even without a title.
                if (data["status"] != "resolved" && data["title"].isNullOrBlank()) return
                val rid = data["report_id"]?.toIntOrNull() ?: 0
                // Example: report 1234 gives id 805234. A missing or unparsable id gives 805000,
                // and report ids 1000 apart share a notification.
                ObsazoNotifications.showSimple(
                    this,
                    (805000 + (rid % 1000)),
                    data["title"].orEmpty().ifBlank { "Bildiriminiz sonuçlandı" },
                    data["body"].orEmpty().ifBlank { "Velora ekibi bildiriminizi inceledi. Ayrıntılar için dokunun." },
                    "obsazo://bildirimlerim",
                    ObsazoNotifications.CH_GENERAL,
                )
            }
            "table_call" -> {
                if (inForeground && emitted) return
                ObsazoNotifications.showTableCall(this, data)
            }
            "call" -> {
                if (inForeground && emitted) return
                ObsazoNotifications.showIncomingCall(this, data)
            }
            "group_call" -> {
                if (inForeground && emitted) return
                ObsazoNotifications.showGroupCall(this, data)
            }
            "group_call_end" -> {
                // The notification is cancelled regardless of the foreground state or the emit
                // result.
                val conv = data["conv"]?.toIntOrNull()
                if (conv != null) ObsazoNotifications.cancelGroupCall(this, conv)
            }
            "call_end" -> {
                data["call"]?.toIntOrNull()?.let { ObsazoNotifications.cancelCall(this, it) }
                // A missed-call notice is shown only for missed == "1", and not when the app is in
                // the foreground and the emit succeeded.
                if (data["missed"] == "1" && (!inForeground || !emitted)) {
                    ObsazoNotifications.showMissedCall(this, data)
                }
            }
            else -> {
                // Bilinmeyen tür: başlık ya da gövde varsa genel bildirim göster;
                // bağlantı uygulama şemasında değilse bildirimler sayfası açılır.
                val title = data["title"].orEmpty()
                val body = data["body"].orEmpty()
                if (title.isNotBlank() || body.isNotBlank()) {
                    // A message with both title and body blank is dropped before this check is
                    // reached.
                    if (inForeground && emitted) return
                    val link = data["link"].orEmpty()
                    val safeLink = if (link.startsWith("obsazo://")) link else "obsazo://bildirimler"
                    // Masking with 0xFFF gives ids from 800100 to 804195. Titles with the same low
                    // 12 hash bits, and repeats of the same title, replace each other.
                    val id = 800100 + (title.hashCode() and 0xFFF)
                    ObsazoNotifications.showSimple(
                        this,
                        id,
                        title.ifBlank { "Velora" },
                        body,
                        safeLink,
                        ObsazoNotifications.CH_GENERAL,
                    )
                }
            }
        }
    }

    override fun onNewToken(token: String) {
        // apply() saves asynchronously, and the token is emitted whether or not JS receives it.
        ObsazoState.prefs(this).edit().putString("fcm_token", token).apply()
        ObsazoState.emit("onPushToken", mapOf("token" to token))
    }
}
