// Stand-in for react-native-webrtc's MediaProjectionService (screen capture, a device service):
// the foreground service whose notification id the app reuses.
package com.oney.WebRTCModule

import android.app.Service
import android.content.Intent
import android.os.IBinder

class MediaProjectionService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    const val NOTIFICATION_ID = 7_301
  }
}
