// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push as FCM delivers it in an intent's
// extras. Data keys come as they are; "gcm.notification.title" / ".body" make the notification part.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val extras: Bundle) {
  class Notification(val title: String?, val body: String?)

  /**
   * Unlike FCM, keeps "from", "message_type" and "collapse_key" in data.
   */
  val data: Map<String, String>
    get() = extras.keySet()
      .filter { !it.startsWith("gcm.") && !it.startsWith("google.") && extras.getString(it) != null }
      .associateWith { extras.getString(it)!! }

  val notification: Notification?
    get() {
      val title = extras.getString("gcm.notification.title")
      val body = extras.getString("gcm.notification.body")
      return if (title == null && body == null) null else Notification(title, body)
    }
}
