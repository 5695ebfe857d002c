/*
 * Drives the native bridge by name through Host.call and checks each call's effect on prefs,
 * ObsazoState, the notification manager and the running activity. The last test checks the error
 * codes returned for bad calls. JUnit makes a new instance per test, so each test gets a fresh
 * Host launched in start().
 */
package com.obsazo

import android.app.Notification
import android.content.pm.ActivityInfo
import android.view.WindowInsets
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import com.obsazo.nativebridge.ObsazoNotifications
import com.obsazo.nativebridge.ObsazoState
import com.obsazo.start.Host
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
  private val host = Host()

  @Before fun start() {
    host.launch()
  }

  @Test fun sessionAndActiveConversation() {
    val p = ObsazoState.prefs(host.app)
    // The decline URL is stored as a template with an {id} placeholder; passing null for both
    // arguments removes both keys.
    assertNull(host.call("setSession", "tok", "http://127.0.0.1/calls/{id}/decline").error)
    assertEquals("tok", p.getString("token", null))
    assertEquals("http://127.0.0.1/calls/{id}/decline", p.getString("decline_url", null))
    assertNull(host.call("setSession", null, null).error)
    assertNull(p.getString("token", null))
    assertNull(p.getString("decline_url", null))
    // JS numbers arrive as Double, so 12.0 must be stored as the Int 12.
    host.call("setActiveConversation", 12.0)
    assertEquals(12, ObsazoState.activeConversation)
  }

  @Test fun notificationsShowAndClear() {
    val nm = shadowOf(host.notifications)
    assertEquals(true, host.call("canPostNotifications").value)
    // canPostNotifications reads the manager's enabled state on every call, so toggling it flips
    // the answer.
    nm.setNotificationsEnabled(false)
    assertEquals(false, host.call("canPostNotifications").value)
    nm.setNotificationsEnabled(true)
    host.call("showMessage", mapOf("conv" to "5", "title" to "Ayşe", "body" to "selam"))
    host.call("showMessage", mapOf("conv" to "6", "title" to "Can", "body" to "naber"))
    // messageId(5) gives each conversation its own id, so clearConversation(5) later removes only
    // conversation 5 and leaves 6.
    val n = nm.getNotification(ObsazoNotifications.messageId(5))
    assertEquals("selam", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    // The incoming call is posted directly rather than through the bridge, and
    // cancelCallNotification removes it by the id that callId(7) gives.
    ObsazoNotifications.showIncomingCall(host.app, mapOf("call" to "7", "body" to "Ayşe arıyor"))
    assertNotNull(nm.getNotification(ObsazoNotifications.callId(7)))
    host.call("clearConversation", 5.0)
    assertNull(nm.getNotification(ObsazoNotifications.messageId(5)))
    assertNotNull(nm.getNotification(ObsazoNotifications.messageId(6)))
    host.call("cancelCallNotification", 7.0)
    assertNull(nm.getNotification(ObsazoNotifications.callId(7)))
    // clearAllNotifications must leave no active notification at all, whatever its type.
    host.call("clearAllNotifications")
    assertEquals(0, nm.activeNotifications.size)
  }

  @Test fun screenCallsReachActivity() {
    val a = host.activity.get()
    // "landscape" maps to sensor landscape and "auto" to full user; any other string, like "x",
    // falls back to portrait.
    host.call("setOrientation", "landscape")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
    host.call("setOrientation", "auto")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, a.requestedOrientation)
    host.call("setOrientation", "x")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
    val keepOn = { a.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0 }
    // true sets all three lock-screen flags and false clears all three.
    host.call("setCallLockFlags", true)
    assertTrue(shadowOf(a).showWhenLocked && shadowOf(a).turnScreenOn && keepOn())
    host.call("setCallLockFlags", false)
    assertFalse(shadowOf(a).showWhenLocked || shadowOf(a).turnScreenOn || keepOn())
    // rootWindowInsets is read fresh on each check, so it shows whether setImmersive hid or
    // restored the status bars.
    val barsShown = { a.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()) }
    host.call("setImmersive", true)
    assertFalse(barsShown())
    host.call("setImmersive", false)
    assertTrue(barsShown())
    host.call("moveTaskToBack")
    assertTrue(shadowOf(a).isTaskMovedToBack)
  }

  @Test fun badCallsAreRejected() {
    // The first three codes come from argument and lookup checks; BAD_CATEGORY comes from
    // setSoundChoice rejecting an unknown category name.
    assertEquals("ERR_NULL_ARGUMENT", host.call("setActiveConversation", null).error?.code)
    assertEquals("ERR_FUNCTION_NOT_FOUND", host.call("nope").error?.code)
    assertEquals("ERR_INVALID_ARGS_NUMBER", host.call("setActiveConversation", 1.0, 2.0).error?.code)
    assertEquals("BAD_CATEGORY", host.call("setSoundChoice", "nope", "x").error?.code)
  }
}
