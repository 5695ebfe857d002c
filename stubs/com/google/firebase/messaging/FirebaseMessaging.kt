// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Google's push service, which needs
// Google's servers): the registration token is made on this machine, a random id kept until it is
// deleted.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
  @Volatile private var current: String? = null

  val token: Task<String>
    get() = synchronized(this) {
      Task(current ?: UUID.randomUUID().toString().replace("-", "").also { current = it }, null)
    }

  fun deleteToken(): Task<Void> = synchronized(this) {
    current = null
    Task(null, null)
  }

  companion object {
    private val instance = FirebaseMessaging()

    @JvmStatic
    fun getInstance(): FirebaseMessaging = instance
  }
}
