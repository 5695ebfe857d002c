// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: FCM starts it with a
// MESSAGING_EVENT intent for a push, or a NEW_TOKEN intent; it handles the intent off the main
// thread and hands the push to onMessageReceived, or the token to onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.Executors

abstract class FirebaseMessagingService : Service() {
  private val executor = Executors.newSingleThreadExecutor()

  open fun onMessageReceived(message: RemoteMessage) {}

  open fun onNewToken(token: String) {}

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    executor.execute {
      intent?.let { handleIntent(it) }
      stopSelf(startId)
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    executor.shutdown()
    super.onDestroy()
  }

  fun handleIntent(intent: Intent) {
    when (intent.action) {
      ACTION_MESSAGING_EVENT -> onMessageReceived(RemoteMessage(intent.extras ?: android.os.Bundle()))
      ACTION_NEW_TOKEN -> intent.getStringExtra("token")?.let { onNewToken(it) }
    }
  }

  companion object {
    const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
    const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
  }
}
