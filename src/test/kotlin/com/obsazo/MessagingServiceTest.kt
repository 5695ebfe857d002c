/*
 * Pushes data maps through Host.push and checks which notification each type yields: its id, title
 * and content deep link. It also checks the onPush event carrying the payload plus a foreground
 * flag. reset() detaches JS, clears the foreground flag and clears all notifications. With that
 * clean state, a test chooses its path by launching, pausing or attaching.
 */
package com.obsazo

import android.app.Notification
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.obsazo.nativebridge.ObsazoMessagingService
import com.obsazo.nativebridge.ObsazoNotifications
import com.obsazo.nativebridge.ObsazoState
import com.obsazo.start.Host
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {
  private val host = Host()
  private fun n(id: Int): Notification? = shadowOf(host.notifications).getNotification(id)
  private fun ids() = shadowOf(host.notifications).activeNotifications.map { it.id }.toSet()
  private fun text(n: Notification, key: String) = n.extras.getCharSequence(key)?.toString()

  /**
   * Fails with the payload and expected id in the message if nothing was posted under that id. It
   * then checks the title and the content intent's data URI.
   */
  private fun shown(id: Int, title: String, url: String, vararg kv: Pair<String, String>): Notification {
    host.push(mapOf(*kv))
    val n = n(id)
    assertNotNull("${kv.toList()} -> $id", n)
    assertEquals(title, text(n!!, Notification.EXTRA_TITLE))
    assertEquals(url, shadowOf(n.contentIntent).savedIntent.data.toString())
    return n
  }

  @Before fun reset() {
    ObsazoState.attach(null)
    ObsazoState.inForeground = false
    ObsazoNotifications.clearAll(host.app)
  }

  @Test fun backgroundPushShowsEveryType() {
    host.launch()
    host.activity.pause()
    val msg = mapOf("type" to "message", "conv" to "5", "title" to "Ayşe", "body" to "Selam")
    // Conversation 5 maps to 100005 with a messaging style. The JS event gets the payload plus
    // foreground "false" because the app is paused.
    val m = shown(100005, "Ayşe", "obsazo://sohbet/5", *msg.toList().toTypedArray())
    assertNotNull(NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(m))
    assertEquals("onPush" to msg + ("foreground" to "false"), host.events.last())
    shown(800001, "Yeni mesaj isteği", "obsazo://istekler", "type" to "request", "body" to "b")
    // Business notification id 7 maps to 1000007 and z report 3 to 1100003.
    shown(1000007, "Stok", "obsazo://gelen-kutusu?bildirim=7", "type" to "notification", "id" to "7", "title" to "Stok")
    shown(1100003, "Z", "obsazo://z/3", "type" to "z_report", "z" to "3", "title" to "Z")
    // report_id 1434 maps to 805434 and 6 to 805006. A resolved status brings its own title, while
    // an open status with no title posts nothing.
    shown(805434, "Bildiriminiz sonuçlandı", "obsazo://bildirimlerim", "type" to "report_update", "report_id" to "1434", "status" to "resolved")
    shown(805006, "T", "obsazo://bildirimlerim", "type" to "report_update", "report_id" to "6", "status" to "open", "title" to "T")
    host.push(mapOf("type" to "report_update", "report_id" to "7", "status" to "open"))
    assertNull(n(805007))
    // Call 1234567 maps to 634567, that is 600000 + 34567. A bill request with no call uses 600000
    // and gets no action button.
    val table = shown(634567, "Garson çağrısı · Masa 4", "obsazo://garson-cagrilari", "type" to "table_call", "call" to "1234567", "table" to "4")
    assertEquals(listOf("Geldim"), table.actions.map { it.title.toString() })
    assertNull(shown(600000, "Hesap istendi", "obsazo://garson-cagrilari", "type" to "table_call", "kind" to "bill").actions)
    // The call deep link carries the conversation, audio kind, an incoming flag and the
    // URL-encoded caller name; the notification uses CallStyle.
    val call = shown(500007, "Ayşe", "obsazo://arama/7?conv=12&kind=audio&gelen=1&ad=Ay%C5%9Fe",
      "type" to "call", "call" to "7", "conv" to "12", "body" to "Ayşe arıyor")
    assertEquals(Notification.CallStyle::class.java.name, call.extras.getString(Notification.EXTRA_TEMPLATE))
    // Group call on conversation 100012 maps to 700012 with one join action, and group_call_end
    // later removes it.
    val group = shown(700012, "Sesli grup araması", "obsazo://sohbet/100012", "type" to "group_call", "conv" to "100012")
    assertEquals(listOf("Katıl"), group.actions.map { it.title.toString() })
    host.push(mapOf("type" to "group_call_end", "conv" to "100012"))
    // A missed call_end posts under the negated call id, -500007, and clears the ringing 500007.
    shown(-500007, "Cevapsız arama", "obsazo://sohbet/12", "type" to "call_end", "call" to "7", "conv" to "12", "missed" to "1")
    // Call 10 ends without "missed", so no new missed-call notification appears and the one for
    // call 7 keeps its title.
    host.push(mapOf("type" to "call", "call" to "10", "conv" to "12"))
    host.push(mapOf("type" to "call_end", "call" to "10"))
    assertEquals("Cevapsız arama", text(n(-500007)!!, Notification.EXTRA_TITLE))
    host.push(mapOf("type" to "call_end", "call" to "9"))
    assertFalse(ids().any { it in setOf(500007, 500012, 700012) })
  }

  @Test fun unknownTypeAndNotificationPayload() {
    host.launch()
    host.activity.pause()
    // Unknown types get 800100 + (title hash and 0xFFF), so ids run from 800100 to 804195. A link
    // without the app scheme at its start falls back to the generic list link.
    shown(800100 + ("Kampanya".hashCode() and 0xFFF), "Kampanya", "obsazo://bildirimler",
      "type" to "promo", "title" to "Kampanya", "body" to "b", "link" to "https://x.example/obsazo://a")
    // A link that starts with the app scheme is kept, and a push with no title gets the default
    // title at 800100 itself.
    shown(800100, "Velora", "obsazo://a/1", "type" to "promo", "body" to "b", "link" to "obsazo://a/1")
    val before = ids()
    // A push with neither title nor body changes nothing in the active set.
    host.push(mapOf("type" to "promo", "link" to "obsazo://a/2"))
    assertEquals(before, ids())
    // Without a type, gcm.notification title and body are used. For request, the data title beats
    // the gcm title while the gcm body still fills the text.
    val p = shown(800100 + ("N".hashCode() and 0xFFF), "N", "obsazo://bildirimler",
      "gcm.notification.title" to "N", "gcm.notification.body" to "B")
    assertEquals("B", text(p, Notification.EXTRA_TEXT))
    val r = shown(800001, "D", "obsazo://istekler", "type" to "request", "title" to "D", "gcm.notification.title" to "N", "gcm.notification.body" to "B")
    assertEquals("B", text(r, Notification.EXTRA_TEXT))
  }

  /**
   * While in the foreground with JS attached, every type is handed to JS with foreground "true"
   * and nothing is posted.
   */
  @Test fun foregroundPushTakenByJsShowsNothing() {
    host.launch()
    val base = mapOf("conv" to "3", "call" to "4", "title" to "T", "body" to "B", "status" to "resolved")
    for (t in listOf("message", "request", "notification", "z_report", "report_update", "table_call", "call", "group_call", "promo")) {
      host.push(base + ("type" to t))
      assertEquals("onPush" to base + ("type" to t) + ("foreground" to "true"), host.events.last())
    }
    assertEquals(emptySet<Int>(), ids())
    host.activity.pause()
    // Once paused, calls and group calls post again, and the end events sent after resume still
    // cancel them even though JS takes those events.
    host.push(base + ("type" to "group_call"))
    host.push(base + ("type" to "call"))
    assertEquals(setOf(700003, 500004), ids())
    host.activity.resume()
    host.push(base + ("type" to "group_call_end"))
    host.push(base + ("type" to "call_end") + ("missed" to "1"))
    assertEquals(emptySet<Int>(), ids())
    ObsazoState.attach(null) // foreground, but no JS took the event
    host.push(base + ("type" to "message"))
    host.push(base + ("type" to "call_end") + ("missed" to "1"))
    // Conversation 3 maps to 100003, and call 4's missed notification to -500004.
    assertEquals(setOf(100003, -500004), ids())
  }

  @Test fun newTokenIsStoredAndEmitted() {
    host.launch()
    val service = Robolectric.buildService(ObsazoMessagingService::class.java).create().get()
    // handleIntent with ACTION_NEW_TOKEN reaches the token callback, which stores the token as
    // fcm_token and emits onPushToken.
    service.handleIntent(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t1"))
    assertEquals("t1", ObsazoState.prefs(host.app).getString("fcm_token", null))
    assertEquals("onPushToken" to mapOf("token" to "t1"), host.events.last())
  }
}
