/*
 * Checks the screen-share bridge calls. prepareScreenShare switches on WebRTC's media projection
 * service option. showScreenShareNotification posts an ongoing, low-importance notification under
 * MediaProjectionService's id. Its single stop action is a broadcast to CallActionReceiver.
 */
package com.obsazo

import android.app.Notification
import android.app.NotificationManager
import com.obsazo.nativebridge.CallActionReceiver
import com.obsazo.start.Host
import com.oney.WebRTCModule.MediaProjectionService
import com.oney.WebRTCModule.WebRTCModuleOptions
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenShareTest {
  @Test fun notificationWithStopAction() {
    val host = Host()
    host.launch()
    assertEquals(true, host.call("isScreenShareSupported").value)
    // Clearing the option first proves prepareScreenShare is what turns it on.
    WebRTCModuleOptions.getInstance().enableMediaProjectionService = false
    assertEquals(true, host.call("prepareScreenShare").value)
    assertTrue(WebRTCModuleOptions.getInstance().enableMediaProjectionService)
    assertEquals(true, host.call("showScreenShareNotification", "Ekran", "Paylaşılıyor", "obsazo://arama/7").value)
    val n = shadowOf(host.notifications).getNotification(MediaProjectionService.NOTIFICATION_ID)
    assertEquals("OngoingConferenceChannel", n.channelId)
    assertEquals("Ekran", n.extras.getCharSequence(Notification.EXTRA_TITLE))
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals(NotificationManager.IMPORTANCE_LOW, host.notifications.getNotificationChannel(n.channelId).importance)
    val stop = n.actions.single()
    assertEquals("Durdur", stop.title)
    // The stop button is a broadcast PendingIntent aimed at CallActionReceiver, whose action makes
    // the receiver stop the service.
    val pi = shadowOf(stop.actionIntent)
    assertTrue(pi.isBroadcast)
    assertEquals(CallActionReceiver::class.java.name, pi.savedIntent.component?.className)
    assertEquals("com.obsazo.app.SCREEN_SHARE_STOP", pi.savedIntent.action)
  }
}
