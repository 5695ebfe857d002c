/*
 * Tests CallService, the foreground service that keeps a call alive. It posts ongoing notification
 * 9000002 with a hangup action and holds a wake lock. It also keeps one headless JS task running
 * until stopped. In the background it polls the server for the call's state and stops itself only
 * when told the call ended. Removing the task hangs up through JS.
 */
package com.obsazo

import android.app.Notification
import android.content.Intent
import com.facebook.react.ReactApplication
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.obsazo.apiserver.ApiServer
import com.obsazo.nativebridge.CallActionReceiver
import com.obsazo.nativebridge.CallService
import com.obsazo.start.Host
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class CallServiceTest {
  private val host = Host()
  private val api = ApiServer("tok").start()
  private val nm get() = shadowOf(host.notifications)

  @Before fun setUp() {
    host.launch()
    host.call("setSession", "tok", "${api.base}/calls/{id}/decline")
  }

  @After fun tearDown() = api.stop()

  /**
   * Counts running headless task ids 1 to 10; exactly one should run while the service is up and
   * none after it stops.
   */
  private fun tasks(): Int {
    val t = HeadlessJsTaskContext.getInstance((host.app as ReactApplication).reactHost!!.currentReactContext!!)
    return (1..10).count { t.isTaskRunning(it) }
  }

  private fun ongoing(): Notification? = nm.getNotification(9000002)

  private fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

  @Test fun startHoldsForegroundWakeLockAndTaskUntilStopped() {
    assertNull(host.call("startCallService", "Ayşe", "Arama sürüyor", "obsazo://sohbet/3", false).error)
    val svc = host.callService!!.get()
    // The service runs in the foreground with the ongoing notification, on the call channel, with
    // a single hangup action.
    assertEquals(9000002, shadowOf(svc).lastForegroundNotificationId)
    val n = ongoing()!!
    assertEquals("arama-suruyor", n.channelId)
    assertEquals("Ayşe", title(n))
    assertEquals(CallActionReceiver.ACTION_HANGUP, shadowOf(n.actions.single().actionIntent).savedIntent.action)
    // The wake lock is captured now so its release can be checked after stopCallService.
    val wake = ShadowPowerManager.getLatestWakeLock()
    assertTrue(wake.isHeld)
    assertEquals(1, tasks())
    // A second start updates the notification but keeps the one keep-alive task.
    host.call("startCallService", "Ali", "Arama sürüyor", "obsazo://sohbet/3", true)
    assertEquals("Ali", title(ongoing()))
    assertEquals(1, tasks())
    host.call("stopCallService")
    assertNull(host.callService)
    assertFalse(wake.isHeld)
    assertNull(ongoing())
    assertEquals(0, tasks())
  }

  @Test fun backgroundPollStopsServiceOnlyWhenCallEnded() {
    host.call("startCallService", "Ayşe", "Arama sürüyor", "obsazo://arama/41", false)
    host.activity.pause()
    // Real time has to pass for the background poll to fire; settle then runs what the poll
    // queued.
    Thread.sleep(12_000)
    host.settle()
    // The first poll got 404 (unknown), which must not end the call.
    assertNotNull(host.callService)
    // Call 41 comes from the arama/41 deep link passed at start, which is why the server entry for
    // 41 is the one that ends the service.
    api.calls[41] = "ended"
    host.settle { host.callService == null }
    assertNull(host.callService)
    // The service reports the end to JS with the call id before stopping, and this is the only
    // onCallAction emitted.
    assertEquals(listOf(mapOf("action" to "ended", "call" to 41)), host.events.filter { it.first == "onCallAction" }.map { it.second })
  }

  @Test fun bareStartUsesFallbacksAndTaskRemovalHangsUp() {
    // A start intent with no extras still posts the ongoing notification, using fallback title and
    // text.
    host.app.startService(Intent(host.app, CallService::class.java))
    host.settle()
    val n = ongoing()!!
    assertEquals("Velora araması" to "Arama sürüyor", title(n) to n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    // An empty title falls back to the default title, while a non-empty text replaces the default
    // text.
    host.call("startCallService", "", "Bağlanıyor", "obsazo://arama/7", false)
    val blank = ongoing()!!
    assertEquals("Velora araması" to "Bağlanıyor", title(blank) to blank.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    // Task removal emits a hangup to JS and stops the service, which also ends the keep-alive
    // task.
    host.callService!!.get().onTaskRemoved(null)
    host.settle()
    assertNull(host.callService)
    assertTrue(host.events.contains("onCallAction" to mapOf("action" to "hangup")))
    assertEquals(0, tasks())
  }
}
