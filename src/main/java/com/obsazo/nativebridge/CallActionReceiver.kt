package com.obsazo.nativebridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Handles notification actions, also when the React Native runtime is not running:
 *
 * - `CALL_DECLINE`: cancels the call notification; unless JS handles the decline, posts it to the
 *   stored `decline_url` with the stored `token`.
 * - `TABLE_ACK`: acknowledges a table call on the server and, on success, dismisses its
 *   notification and tells JS.
 * - `MESSAGE_REPLY`: sends the inline reply (RemoteInput `obsazo_reply`) as a chat message and
 *   updates the notification with the result. Without a stored `decline_url` and `token` the
 *   reply is shown as not sent.
 * - `CALL_HANGUP`: hands the hang-up to JS, or stops [CallService] when JS does not handle it.
 * - `SCREEN_SHARE_STOP`: hands it to JS, or stops the screen share service.
 */
class CallActionReceiver : BroadcastReceiver() {

  companion object {
    const val ACTION_DECLINE = "com.obsazo.app.CALL_DECLINE"
    const val ACTION_REPLY = "com.obsazo.app.MESSAGE_REPLY"
    const val ACTION_HANGUP = "com.obsazo.app.CALL_HANGUP"
    // Acknowledges a table call from its notification.
    const val ACTION_TABLE_ACK = "com.obsazo.app.TABLE_ACK"
  }

  override fun onReceive(ctx: Context, intent: Intent) {
    when (intent.action) {
      ACTION_DECLINE -> {
        val id = intent.getIntExtra("call", 0)
        if (id == 0) return
        ObsazoNotifications.cancelCall(ctx, id)
        // A running JS runtime handles the decline itself.
        if (ObsazoState.emit("onCallAction", mapOf("action" to "decline", "call" to id))) return
        // Otherwise the decline is posted to the server from here; without a stored URL or token
        // nothing is sent.
        val prefs = ObsazoState.prefs(ctx)
        val tmpl = prefs.getString("decline_url", null) ?: return
        val token = prefs.getString("token", null) ?: return
        val url = tmpl.replace("{id}", id.toString())
        val pending = goAsync()
        thread {
          var conn: java.net.HttpURLConnection? = null
          try {
            conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
            conn.responseCode
          } catch (e: Throwable) {
            // Network errors are ignored.
          } finally {
            conn?.disconnect()
            pending.finish()
          }
        }
      }
      ACTION_TABLE_ACK -> {
        val id = intent.getIntExtra("call", 0)
        if (id == 0) return
        val prefs = ObsazoState.prefs(ctx)
        val tmpl = prefs.getString("decline_url", null) ?: return
        val token = prefs.getString("token", null) ?: return
        // The API base is the part of the decline URL before "/calls/".
        val base = tmpl.substringBefore("/calls/")
        val pending = goAsync()
        thread {
          var conn: java.net.HttpURLConnection? = null
          try {
            conn = java.net.URL("$base/table-calls/$id/ack").openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code in 200..299) {
              ObsazoNotifications.cancelTableCall(ctx, id)
              // Lets a running JS runtime update its state.
              ObsazoState.emit("onPush", mapOf("type" to "table_call_ack", "call" to id.toString()))
            }
          } catch (e: Throwable) {
            // Network errors are ignored.
          } finally {
            conn?.disconnect()
            pending.finish()
          }
        }
      }
      ACTION_REPLY -> {
        val convId = intent.getIntExtra("conv", 0)
        val input = androidx.core.app.RemoteInput.getResultsFromIntent(intent)
          ?.getCharSequence(ObsazoNotifications.KEY_REPLY)
          ?.toString()
          ?.trim()
          .orEmpty()
        if (convId == 0) return
        if (input.isEmpty()) return
        val prefs = ObsazoState.prefs(ctx)
        val tmpl = prefs.getString("decline_url", null)
        val token = prefs.getString("token", null)
        if (tmpl == null || token == null) {
          // The reply cannot be sent without a URL and token; it is shown as not sent.
          ObsazoNotifications.showReplied(ctx, convId, input, false)
          return
        }
        // The API base is the part of the decline URL before "/calls/".
        val base = tmpl.substringBefore("/calls/")
        val pending = goAsync()
        thread {
          var ok = false
          var conn: java.net.HttpURLConnection? = null
          try {
            conn = java.net.URL("$base/chat/conversations/$convId/messages")
              .openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val payload = JSONObject()
              .put("body", input.take(4000))
              .put("client_id", "n" + System.currentTimeMillis().toString(36) + convId)
              .toString()
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            ok = conn.responseCode in 200..299
          } catch (e: Throwable) {
            // On network errors the reply stays marked as not sent.
          }
          conn?.disconnect()
          ObsazoNotifications.showReplied(ctx, convId, input, ok)
          if (ok) {
            // Lets a running JS runtime know that the reply was sent.
            ObsazoState.emit(
              "onPush",
              mapOf("type" to "message_reply_sent", "conv" to convId.toString()),
            )
          }
          pending.finish()
        }
      }
      ACTION_HANGUP -> {
        if (ObsazoState.emit("onCallAction", mapOf("action" to "hangup"))) return
        ctx.stopService(Intent(ctx, CallService::class.java))
      }
      // Stops screen sharing; when JS does not handle it, the screen share service is stopped here.
      ObsazoScreenShare.ACTION_STOP -> {
        if (ObsazoState.emit("onCallAction", mapOf("action" to "stopShare"))) return
        ObsazoScreenShare.stopService(ctx)
      }
    }
  }
}
