/*
 * Tests the receiver behind notification action buttons: decline, hangup, screen-share stop,
 * table-call ack and inline reply. With no JS attached and the app in the background, the receiver
 * does the work itself. It calls a local ApiServer with the token and decline URL from prefs. Once
 * the app is launched and paused, calls are cancelled locally and actions are emitted to JS as
 * onCallAction. Table-ack and reply results are reported to JS as onPush events.
 */
package com.obsazo

import android.app.Notification
import android.content.Intent
import android.os.Looper
import androidx.core.app.NotificationCompat.MessagingStyle
import com.obsazo.apiserver.ApiServer
import com.obsazo.nativebridge.CallActionReceiver
import com.obsazo.nativebridge.CallService
import com.obsazo.nativebridge.ObsazoState
import com.obsazo.start.Host
import com.oney.WebRTCModule.MediaProjectionService
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallActionReceiverTest {
  private val host = Host()
  /**
   * The fake server accepts only the token "tok", so writing "bad" makes each request fail.
   */
  private val api = ApiServer("tok").start()
  private val nm get() = shadowOf(host.notifications)
  private val prefs get() = ObsazoState.prefs(host.app)

  @Before fun setUp() {
    // setUp detaches any JS listener and clears the foreground flag, so each test starts in the
    // no-JS path.
    ObsazoState.attach(null)
    ObsazoState.inForeground = false
    session("tok")
  }

  @After fun tearDown() = api.stop()

  /**
   * commit writes synchronously, so the receiver sees the new token on the next tap; a null token
   * removes the key.
   */
  private fun session(token: String?) =
    prefs.edit().putString("token", token).putString("decline_url", "${api.base}/calls/{id}/decline").commit()

  /**
   * Pausing after launch keeps JS attached but marks the app as in the background, so pushes still
   * post notifications.
   */
  private fun launched() {
    host.launch()
    host.activity.pause()
  }

  private fun lastLine(id: Int) =
    MessagingStyle.extractMessagingStyleFromNotification(nm.getNotification(id))!!.messages.last().text.toString()

  @Test fun declineWithoutJsPostsToServer() {
    host.push(mapOf("type" to "call", "call" to "7", "body" to "Ayşe arıyor"))
    assertNotNull(nm.getNotification(500007))
    // Call 7 maps to notification id 500007. Declining cancels it and posts to the decline URL
    // with {id} replaced by 7.
    host.tap(CallActionReceiver.ACTION_DECLINE, mapOf("call" to 7))
    assertNull(nm.getNotification(500007))
    assertEquals("declined", api.calls[7])
    // Call id 0, a missing decline URL and a missing token each send nothing, so only call 7 ends
    // up on the server.
    host.tap(CallActionReceiver.ACTION_DECLINE, mapOf("call" to 0))
    prefs.edit().remove("decline_url").commit()
    host.tap(CallActionReceiver.ACTION_DECLINE, mapOf("call" to 8))
    session(null)
    host.tap(CallActionReceiver.ACTION_DECLINE, mapOf("call" to 9))
    assertEquals(mapOf(7 to "declined"), api.calls.toMap())
  }

  @Test fun actionsGoToJsWhenAttached() {
    launched()
    host.push(mapOf("type" to "call", "call" to "7", "body" to "Ayşe arıyor"))
    // With JS attached, decline only cancels the notification and reports to JS; the server is
    // never contacted.
    host.tap(CallActionReceiver.ACTION_DECLINE, mapOf("call" to 7))
    host.tap(CallActionReceiver.ACTION_HANGUP)
    host.tap("com.obsazo.app.SCREEN_SHARE_STOP")
    assertNull(nm.getNotification(500007))
    assertTrue(api.calls.isEmpty())
    val acts = host.events.filter { it.first == "onCallAction" }.map { it.second }
    assertEquals(listOf(mapOf("action" to "decline", "call" to 7), mapOf("action" to "hangup"), mapOf("action" to "stopShare")), acts)
  }

  @Test fun tableAckDismissesOnlyOnServerSuccess() {
    launched()
    host.push(mapOf("type" to "table_call", "call" to "5", "table" to "3"))
    host.push(mapOf("type" to "table_call", "call" to "6", "table" to "4"))
    // Call 5 maps to 600005. A successful ack dismisses it and emits table_call_ack, while the
    // rejected ack for call 6 leaves 600006 in place.
    host.tap(CallActionReceiver.ACTION_TABLE_ACK, mapOf("call" to 5))
    assertNull(nm.getNotification(600005))
    assertTrue(host.events.contains("onPush" to mapOf("type" to "table_call_ack", "call" to "5")))
    session("bad")
    host.tap(CallActionReceiver.ACTION_TABLE_ACK, mapOf("call" to 6))
    assertNotNull(nm.getNotification(600006))
    assertEquals(listOf(5), api.acked.toList())
  }

  @Test fun replySentOrMarkedNotSent() {
    launched()
    // The reply is trimmed and sent with a clientId starting with "n", then appended as the last
    // line of notification 100012.
    host.tap(CallActionReceiver.ACTION_REPLY, mapOf("conv" to 12, "reply" to " merhaba "))
    val m = api.messages.single()
    assertEquals(12 to "merhaba", m.conv to m.body)
    assertTrue(m.clientId.startsWith("n"))
    assertEquals("merhaba", lastLine(100012))
    assertTrue(host.events.contains("onPush" to mapOf("type" to "message_reply_sent", "conv" to "12")))
    session("bad")
    // A rejected token and a missing token both append the reply behind the same failure prefix
    // rather than dropping it.
    host.tap(CallActionReceiver.ACTION_REPLY, mapOf("conv" to 13, "reply" to "selam"))
    assertEquals("Gönderilemedi: selam", lastLine(100013))
    session(null)
    host.tap(CallActionReceiver.ACTION_REPLY, mapOf("conv" to 14, "reply" to "hey"))
    assertEquals("Gönderilemedi: hey", lastLine(100014))
    // A blank reply and conversation 0 post nothing and create no notification, so the server
    // still holds one message.
    host.tap(CallActionReceiver.ACTION_REPLY, mapOf("conv" to 15, "reply" to "  "))
    host.tap(CallActionReceiver.ACTION_REPLY, mapOf("conv" to 0, "reply" to "hey"))
    assertNull(nm.getNotification(100015))
    assertNull(nm.getNotification(100000))
    assertEquals(1, api.messages.size)
  }

  @Test fun hangupWithoutJsStopsCallService() {
    // Without JS, hangup stops CallService directly, so Host no longer reports a running service.
    host.app.startService(Intent(host.app, CallService::class.java))
    host.settle()
    assertNotNull(host.callService)
    host.tap(CallActionReceiver.ACTION_HANGUP)
    assertNull(host.callService)
  }

  @Test fun screenShareStopWithoutJsStopsService() {
    val id = MediaProjectionService.NOTIFICATION_ID
    host.notifications.notify(id, Notification.Builder(host.app, "genel").build())
    // Sent like host.tap but without settle, which would consume the stopped-service record.
    host.app.sendBroadcast(Intent(host.app, CallActionReceiver::class.java).setAction("com.obsazo.app.SCREEN_SHARE_STOP"))
    shadowOf(Looper.getMainLooper()).idle()
    // nextStoppedService shows the receiver asked MediaProjectionService to stop, and its
    // notification is cancelled too.
    assertEquals(MediaProjectionService::class.java.name, shadowOf(host.app).nextStoppedService?.component?.className)
    assertNull(nm.getNotification(id))
  }
}
