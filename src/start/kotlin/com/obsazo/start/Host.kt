package com.obsazo.start

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.RemoteInput
import com.facebook.react.ReactApplication
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.google.firebase.messaging.FirebaseMessagingService
import com.obsazo.app.MainActivity
import com.obsazo.nativebridge.CallActionReceiver
import com.obsazo.nativebridge.CallService
import com.obsazo.nativebridge.ObsazoMessagingService
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.jni.PromiseImpl
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/**
 * Android's part, played on Robolectric for the start and the tests: launches the app, calls its
 * module as JS does, delivers pushes and tokens as FCM does, sends notification taps, delivers the
 * activities the app starts, runs the services that it starts and stops, ends its React instance or
 * task, and waits for the app's background work or lets time pass.
 */
class Host {
  val app: Application
    get() = RuntimeEnvironment.getApplication()

  /**
   * Reading this before launch() throws. Each launch() replaces it.
   */
  lateinit var activity: ActivityController<MainActivity>
    private set

  /** The module's events as JS receives them: name and body. */
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()

  /**
   * Set by runServices when CallService starts, and null again once it is destroyed.
   */
  var callService: ServiceController<CallService>? = null
    private set

  /**
   * Grows with every start command, as Android gives each start a new id.
   */
  private var startId = 0

  val notifications: NotificationManager
    get() = app.getSystemService(NotificationManager::class.java)!!

  private val reactHost
    get() = (app as ReactApplication).reactHost!!

  /**
   * The AppContext that already has the event listener. It is compared by identity, so a new React
   * instance gets its own listener.
   */
  private var listened: AppContext? = null

  fun launch(intent: Intent? = null): MainActivity {
    activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    // A new activity over the same React instance keeps the one listener.
    val ctx = appContext()
    if (ctx !== listened) ctx.addEventListener { _, name, body -> events.add(name to body) }
    listened = ctx
    return activity.get()
  }

  /**
   * Throws "no React instance" after close() until launch() creates a new one.
   */
  fun appContext(): AppContext =
    checkNotNull(reactHost.currentReactContext) { "no React instance" }
      .getNativeModule(AppContext::class.java)!!

  /** Whether the ongoing call's keep-alive headless task runs in the current React instance. */
  val keepAliveRunning: Boolean
    get() = reactHost.currentReactContext?.let { HeadlessJsTaskContext.getInstance(it).hasActiveTasks() } == true

  /** Calls an ObsazoNative function with JSON-like arguments and waits for its promise. */
  fun call(function: String, vararg args: Any?): PromiseImpl {
    val promise = PromiseImpl()
    appContext().callFunction("ObsazoNative", function, args.toList(), promise)
    // Returns after at most 60 s even if the promise never settles, so callers should check
    // isSettled.
    settle { promise.isSettled }
    return promise
  }

  /** Delivers a push with these data fields, off the main thread as FCM does. */
  fun push(data: Map<String, String>) {
    val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
    // Every field is put as a String extra, as FCM data messages carry strings.
    data.forEach { (k, v) -> intent.putExtra(k, v) }
    fcm(intent)
  }

  /** Hands the app a new registration token, as FCM does after it rotates one. */
  fun newToken(token: String) = fcm(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", token))

  private fun fcm(intent: Intent) {
    // Each delivery builds a fresh service instance.
    val service = Robolectric.buildService(ObsazoMessagingService::class.java).create().get()
    // Runs off the main thread but the caller waits for it. settle() then runs what it posted to
    // the main looper.
    thread { service.handleIntent(intent) }.join()
    settle()
  }

  /** An uncaught exception on a new thread of the app. */
  fun crash(message: String) = thread { throw RuntimeException(message) }.join()

  /** Fires a posted notification's content intent, or the intent of its action so titled, as a tap does. */
  fun open(id: Int, action: String? = null) {
    // Throws NoSuchElementException when no active notification has this id, or none of its
    // actions has this title.
    val n = notifications.activeNotifications.first { it.id == id }.notification
    (if (action == null) n.contentIntent else n.actions.first { it.title.toString() == action }.actionIntent).send()
    settle()
  }

  /** Android's back press; a finished activity is then taken down. */
  fun back() {
    activity.get().onBackPressed()
    // close() takes the finishing activity through to destroyed.
    if (activity.get().isFinishing) activity.close()
    settle()
  }

  /** The React instance ends, as when Android ends the app's process. */
  fun close() {
    reactHost.destroy("closed", null)
    settle()
  }

  /** The user swipes the app's task away from recents: each running service is told. */
  fun swipe() {
    // Does nothing when no call service is running.
    callService?.get()?.onTaskRemoved(activity.get().intent)
    settle()
  }

  /** Lets [seconds] pass for the app's threads and on the main looper's clock. */
  fun wait(seconds: Int) {
    // 100 ms steps, so wait(3) is 30 steps: 3 s of real sleep for worker threads and 3 s on the
    // looper clock.
    repeat(seconds * 10) {
      Thread.sleep(100)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
      runServices()
    }
    settle()
  }

  fun background() {
    // Only a resumed activity is paused, so a second call changes nothing.
    if (activity.get().isResumed) activity.pause()
  }

  /** Brings MainActivity's task to the front and resumes it, or starts it again once it is gone. */
  fun foreground() {
    if (activity.get().isDestroyed) {
      launch()
      return
    }
    // Clears Robolectric's flag; otherwise startedActivities() would pause the activity again
    // right after it resumes.
    ReflectionHelpers.setField(shadowOf(activity.get()), "isTaskMovedToBack", false)
    if (!activity.get().isResumed) activity.resume()
  }

  /**
   * Delivers the activities started since the last call, as Android does: an intent for the
   * singleTask MainActivity reaches the running one (or a new one once it is gone) and brings it to
   * the front; the others are returned. A task moved to the back leaves MainActivity paused.
   */
  fun startedActivities(): List<Intent> {
    val others = mutableListOf<Intent>()
    while (true) {
      // Each recorded intent is popped once, and null means none are left.
      val intent = shadowOf(app).nextStartedActivity ?: break
      when {
        intent.component?.className != MainActivity::class.java.name -> others += intent
        // MainActivity is gone, so the intent starts a new one.
        activity.get().isDestroyed -> launch(intent)
        else -> {
          activity.newIntent(intent)
          foreground()
        }
      }
      settle()
    }
    // The app moved its task to the back while the activity stayed resumed, so it is paused as
    // Android would.
    if (shadowOf(activity.get()).isTaskMovedToBack && activity.get().isResumed) activity.pause()
    return others
  }

  /** Sends a notification action; "call" and "conv" are Ints, "reply" is the RemoteInput text. */
  fun tap(action: String, extras: Map<String, Any?> = emptyMap()) {
    // The explicit component delivers this only to CallActionReceiver.
    val intent = Intent(app, CallActionReceiver::class.java).setAction(action)
    // Numbers become Int because Start's parsing turns every JSON number into a Double.
    extras.forEach { (k, v) ->
      when (k) {
        "reply" -> RemoteInput.addResultsToIntent(
          arrayOf(RemoteInput.Builder("obsazo_reply").build()), intent,
          Bundle().apply { putCharSequence("obsazo_reply", v.toString()) },
        )
        else -> if (v is Number) intent.putExtra(k, v.toInt()) else intent.putExtra(k, v?.toString())
      }
    }
    // Delivered when settle() idles the main looper.
    app.sendBroadcast(intent)
    settle()
  }

  /** Runs the main looper, the app's worker threads and its services until [done] or 60 s. */
  fun settle(done: () -> Boolean = { true }) {
    // After 60 s this returns even if done() is still false, without throwing.
    val deadline = System.currentTimeMillis() + 60_000
    // Threads alive now are never waited on, only those started during this settle.
    val known = Thread.getAllStackTraces().keys
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      runServices()
      // "Thread-" matches the default names of unnamed threads, such as those from thread {}. The
      // named "obsazo-apk" thread is not waited on.
      val workers = Thread.getAllStackTraces().keys.filter { it !in known && it.name.startsWith("Thread-") && it.isAlive }
      if (workers.isEmpty() && done()) {
        // Runs what the last workers posted before returning.
        shadowOf(Looper.getMainLooper()).idle()
        return
      }
      // A bounded join, so the main looper is idled again between waits.
      workers.forEach { it.join(100) }
      if (workers.isEmpty()) Thread.sleep(10)
    }
  }

  private fun runServices() {
    val shadow = shadowOf(app)
    while (true) {
      val started = shadow.nextStartedService ?: break
      // Only CallService is run, and any other started service is dropped.
      if (started.component?.className != CallService::class.java.name) continue
      // A running service gets the new intent on the same instance, as Android delivers
      // onStartCommand to it.
      val controller = callService?.withIntent(started)
        ?: Robolectric.buildService(CallService::class.java, started).create()
      callService = controller
      controller.startCommand(0, ++startId)
    }
    while (true) {
      val stopped = shadow.nextStoppedService ?: break
      if (stopped.component?.className == CallService::class.java.name) stopCallService()
    }
    // Covers a service that stopped itself with stopSelf.
    callService?.let { if (shadowOf(it.get()).isStoppedBySelf) stopCallService() }
  }

  private fun stopCallService() {
    callService?.destroy()
    callService = null
  }
}
