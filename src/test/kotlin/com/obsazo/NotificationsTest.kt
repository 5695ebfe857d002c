/*
 * Covers the message notification builder and routing helpers. It tests the per-conversation
 * history cap and the group summary that appears only for two or more conversations. It also
 * checks when the reply action is offered, how businessUrl maps payloads to deep links, and avatar
 * download. Avatars are fetched only off the main thread, and failed keys are not retried. reset()
 * clears JS, foreground state and notifications before each test.
 */
package com.obsazo

import android.app.Notification
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import com.obsazo.apiserver.ApiServer
import com.obsazo.nativebridge.ObsazoNotifications
import com.obsazo.nativebridge.ObsazoState
import com.obsazo.start.Host
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
  @get:Rule val tmp = TemporaryFolder()
  private val host = Host()
  private var api: ApiServer? = null
  private fun n(id: Int): Notification? = shadowOf(host.notifications).getNotification(id)
  /**
   * The title has the form "sender · conversation", which the style splits into the message person
   * and the conversation title.
   */
  private fun msg(conv: String, body: String, vararg kv: Pair<String, String>) =
    host.push(mapOf("type" to "message", "conv" to conv, "title" to "Ali · Ekip", "body" to body, *kv))

  @Before fun reset() {
    ObsazoState.attach(null)
    ObsazoState.inForeground = false
    ObsazoNotifications.clearAll(host.app)
  }

  @After fun stop() { api?.stop() }

  @Test fun historyCapAndGroupSummary() {
    host.launch()
    host.activity.pause()
    (1..9).forEach { msg("1", "m$it") }
    val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n(100001)!!)!!
    assertEquals((3..9).map { "m$it" }, style.messages.map { it.text.toString() })
    assertEquals("Ali", style.messages[0].person?.name)
    assertEquals("Ekip", style.conversationTitle)
    assertEquals(7, n(100001)!!.number)
    // The summary, id 9000001, appears only when a second conversation has a notification and
    // counts conversations in its text. It goes once back to one.
    assertNull(n(9000001))
    msg("2", "x")
    assertEquals("2 sohbette yeni mesaj", n(9000001)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString())
    msg("3", "y")
    host.call("clearConversation", 2.0)
    assertNull(n(100002))
    assertNotNull(n(9000001))
    host.call("clearConversation", 3.0)
    assertNull(n(9000001))
    assertNotNull(n(100001))
  }

  @Test fun replyActionNeedsTokenAndConversation() {
    msg("3", "a")
    // The reply action needs a stored token and a numeric conversation. Conversation "x" lands on
    // 100000 with no actions.
    assertNull(n(100003)!!.actions)
    ObsazoState.prefs(host.app).edit().putString("token", "tok").commit()
    msg("3", "b")
    val reply = n(100003)!!.actions.single()
    assertEquals("Yanıtla", reply.title)
    assertEquals(ObsazoNotifications.KEY_REPLY, reply.remoteInputs.single().resultKey)
    msg("x", "c")
    assertNull(n(100000)!!.actions)
  }

  @Test fun businessUrlRoutes() {
    // Numeric target and id fill the path and the bildirim query. Non-numeric ones are dropped, so
    // stock with a bad target falls back to the alert filter, and an empty map gives the inbox.
    mapOf(
      mapOf("type" to "z_report", "z" to "5", "id" to "1") to "obsazo://z/5",
      mapOf("type" to "z_report", "z" to "x") to "obsazo://z-raporlari",
      mapOf("screen" to "material_request", "target" to "3", "id" to "9") to "obsazo://talepler/3?bildirim=9",
      mapOf("screen" to "material_request", "id" to "n9") to "obsazo://talepler",
      mapOf("screen" to "stock", "target" to "4") to "obsazo://stok/4",
      mapOf("screen" to "stock", "target" to "y", "id" to "2") to "obsazo://stok?filtre=alert&bildirim=2",
      mapOf("screen" to "other", "id" to "12") to "obsazo://gelen-kutusu?bildirim=12",
      mapOf<String, String>() to "obsazo://gelen-kutusu",
    ).forEach { (data, url) -> assertEquals("$data", url, ObsazoNotifications.businessUrl(data)) }
  }

  @Test fun avatarFetchedOffMainThreadAndFailuresNotRetried() {
    val dir = tmp.newFolder()
    fun png(key: String) = File(dir, "$key.png").outputStream().use {
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }
    // Keys are UUIDs without dashes, 32 hex characters each. "short" is not in that form, so it is
    // never fetched even though its file exists.
    val (good, missing) = List(2) { UUID.randomUUID().toString().replace("-", "") }
    png(good)
    png("short")
    api = ApiServer("tok", dir).start()
    host.launch()
    host.call("setSession", "tok", "${api!!.base}/calls/{id}/decline")
    host.activity.pause()
    fun icon(conv: Int) = n(100000 + conv)!!.getLargeIcon()
    // showMessage arrives on the main thread, so the first message for conversation 1 shows no
    // icon; the pushed one fetches it.
    host.call("showMessage", mapOf("conv" to "1", "title" to "A", "body" to "x", "avatar" to good))
    assertNull(icon(1)) // JS calls run on the main thread: no download there
    msg("1", "y", "avatar" to good)
    assertNotNull(icon(1))
    msg("2", "y", "avatar" to "short")
    assertNull(icon(2))
    msg("3", "y", "avatar" to missing)
    assertNull(icon(3))
    // The key first failed as missing, so adding the file afterwards still gives no icon: the
    // failure is remembered per key.
    png(missing)
    msg("3", "z", "avatar" to missing)
    assertNull(icon(3))
  }
}
