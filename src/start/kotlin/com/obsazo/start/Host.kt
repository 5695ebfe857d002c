package com.obsazo.start

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.RemoteInput
import com.facebook.react.ReactApplication
import com.google.firebase.messaging.FirebaseMessagingService
import com.obsazo.app.MainActivity
import com.obsazo.nativebridge.CallActionReceiver
import com.obsazo.nativebridge.CallService
import com.obsazo.nativebridge.ObsazoMessagingService
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.jni.PromiseImpl
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * Android's part, played on Robolectric for the start and the tests: launches the app, calls its
 * module as JS does, delivers pushes as FCM does, sends notification taps, runs the services that
 * the app starts and stops, and waits for the app's background work.
 */
class Host {
  val app: Application
    get() = RuntimeEnvironment.getApplication()

  lateinit var activity: ActivityController<MainActivity>
    private set

  /** The module's events as JS receives them: name and body. */
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()

  var callService: ServiceController<CallService>? = null
    private set

  private var startId = 0

  val notifications: NotificationManager
    get() = app.getSystemService(NotificationManager::class.java)!!

  fun launch(intent: Intent? = null): MainActivity {
    activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    appContext().addEventListener { _, name, body -> events.add(name to body) }
    return activity.get()
  }

  fun appContext(): AppContext =
    (app as ReactApplication).reactHost!!.currentReactContext!!.getNativeModule(AppContext::class.java)!!

  /** Calls an ObsazoNative function with JSON-like arguments and waits for its promise. */
  fun call(function: String, vararg args: Any?): PromiseImpl {
    val promise = PromiseImpl()
    appContext().callFunction("ObsazoNative", function, args.toList(), promise)
    settle { promise.isSettled }
    return promise
  }

  /** Delivers a push with these data fields, off the main thread as FCM does. */
  fun push(data: Map<String, String>) {
    val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
    data.forEach { (k, v) -> intent.putExtra(k, v) }
    val service = Robolectric.buildService(ObsazoMessagingService::class.java).create().get()
    thread { service.handleIntent(intent) }.join()
    settle()
  }

  /** Sends a notification action; "call" and "conv" are Ints, "reply" is the RemoteInput text. */
  fun tap(action: String, extras: Map<String, Any?> = emptyMap()) {
    val intent = Intent(app, CallActionReceiver::class.java).setAction(action)
    extras.forEach { (k, v) ->
      when (k) {
        "reply" -> RemoteInput.addResultsToIntent(
          arrayOf(RemoteInput.Builder("obsazo_reply").build()), intent,
          Bundle().apply { putCharSequence("obsazo_reply", v.toString()) },
        )
        else -> if (v is Number) intent.putExtra(k, v.toInt()) else intent.putExtra(k, v?.toString())
      }
    }
    app.sendBroadcast(intent)
    settle()
  }

  /** Runs the main looper, the app's worker threads and its services until [done] or 60 s. */
  fun settle(done: () -> Boolean = { true }) {
    val deadline = System.currentTimeMillis() + 60_000
    val known = Thread.getAllStackTraces().keys
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      runServices()
      val workers = Thread.getAllStackTraces().keys.filter { it !in known && it.name.startsWith("Thread-") && it.isAlive }
      if (workers.isEmpty() && done()) {
        shadowOf(Looper.getMainLooper()).idle()
        return
      }
      workers.forEach { it.join(100) }
      if (workers.isEmpty()) Thread.sleep(10)
    }
  }

  private fun runServices() {
    val shadow = shadowOf(app)
    while (true) {
      val started = shadow.nextStartedService ?: break
      if (started.component?.className != CallService::class.java.name) continue
      val controller = callService?.withIntent(started)
        ?: Robolectric.buildService(CallService::class.java, started).create()
      callService = controller
      controller.startCommand(0, ++startId)
    }
    while (true) {
      val stopped = shadow.nextStoppedService ?: break
      if (stopped.component?.className == CallService::class.java.name) stopCallService()
    }
    callService?.let { if (shadowOf(it.get()).isStoppedBySelf) stopCallService() }
  }

  private fun stopCallService() {
    callService?.destroy()
    callService = null
  }
}
