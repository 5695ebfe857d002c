/*
 * Launches the app in Robolectric and checks start-up wiring. The native module answers calls, and
 * ObsazoState.inForeground follows activity pause and resume. Events reach JS until the React host
 * is destroyed. A crash recorder stores crashes and then passes them on, and call launches raise
 * the lock-screen flags. ObsazoState is a shared singleton, so its state carries over between
 * tests even though each test builds its own Host.
 */
package com.obsazo

import android.content.Intent
import android.net.Uri
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import com.facebook.react.ReactApplication
import com.obsazo.app.MainActivity
import com.obsazo.app.MainApplication
import com.obsazo.nativebridge.ObsazoCrashRecorder
import com.obsazo.nativebridge.ObsazoState
import com.obsazo.start.Host
import expo.modules.ApplicationLifecycleDispatcher
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test fun appStartsWithModuleAndFollowsLifecycle() {
    // Reset first because ObsazoState outlives earlier tests, so the later true can only come from
    // this launch.
    ObsazoState.inForeground = false
    val host = Host()
    val a = host.launch()
    assertTrue(host.app is MainApplication)
    assertEquals(true, host.call("canPostNotifications").value)
    assertTrue(ObsazoState.inForeground)
    // emit returns whether a JS listener took the event, which is why it turns false once the
    // React host is destroyed below.
    assertTrue(ObsazoState.emit("onPush", mapOf("x" to "1")))
    assertEquals("onPush" to mapOf("x" to "1"), host.events.last())
    host.activity.pause()
    assertFalse(ObsazoState.inForeground)
    host.activity.resume()
    assertTrue(ObsazoState.inForeground)
    // Back press must finish the activity rather than move the task to the back, so
    // isTaskMovedToBack stays false.
    a.onBackPressed()
    assertTrue(a.isFinishing)
    assertFalse(shadowOf(a).isTaskMovedToBack)
    (host.app as ReactApplication).reactHost!!.destroy("test", null)
    assertFalse(ObsazoState.emit("onPush", mapOf("x" to "2")))
  }

  @Test fun crashIsRecordedThenChained() {
    val original = Thread.getDefaultUncaughtExceptionHandler()
    try {
      // The recorder must already be the default handler after app start; this test reads it
      // before installing anything of its own.
      assertTrue(original!!.javaClass.name.startsWith(ObsazoCrashRecorder::class.java.name))
      val host = Host()
      host.launch()
      val seen = mutableListOf<Pair<String, Throwable>>()
      // A new default handler is installed and onApplicationCreate run again, so the recorder
      // wraps this one and chains to it after recording.
      Thread.setDefaultUncaughtExceptionHandler { t, e -> seen += t.name to e }
      ApplicationLifecycleDispatcher.onApplicationCreate(host.app)
      val ex = IllegalStateException("boom")
      // The recorded text starts with "thread=" plus the thread name, then the exception's own
      // string on the next line.
      Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker-x"), ex)
      val p = ObsazoState.prefs(host.app)
      val text = p.getString("last_crash", null)!!
      assertTrue(text.startsWith("thread=worker-x\njava.lang.IllegalStateException: boom"))
      val at = p.getLong("last_crash_at", 0)
      assertTrue(at > 0)
      assertEquals(listOf("worker-x" to ex), seen)
      // lastCrash hands the timestamp back as a Double, matching how numbers cross the JS bridge.
      assertEquals(mapOf("text" to text, "at" to at.toDouble()), host.call("lastCrash").value)
    } finally {
      // Restoring the handler keeps this test's lambda from catching crashes in later tests.
      Thread.setDefaultUncaughtExceptionHandler(original)
    }
  }

  /**
   * Returns show-when-locked, turn-screen-on and keep-screen-on, in that order, so one list
   * compares all three at once.
   */
  private fun lockFlags(a: MainActivity) =
    listOf(shadowOf(a).showWhenLocked, shadowOf(a).turnScreenOn, a.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)

  @Test fun callLaunchShowsOverLockScreen() {
    val on = listOf(true, true, true)
    val off = listOf(false, false, false)
    // An obsazo_call extra or an arama deep link turns all three flags on at launch, while a
    // sohbet link leaves them off.
    assertEquals(on, lockFlags(Host().launch(Intent().putExtra("obsazo_call", "7"))))
    assertEquals(on, lockFlags(Host().launch(Intent(Intent.ACTION_VIEW, Uri.parse("obsazo://arama/7")))))
    val host = Host()
    val a = host.launch(Intent(Intent.ACTION_VIEW, Uri.parse("obsazo://sohbet/7")))
    assertEquals(off, lockFlags(a))
    // newIntent re-evaluates the flags on the running activity, so a later arama link turns them
    // on without a relaunch.
    host.activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("obsazo://sohbet/3")))
    assertEquals(off, lockFlags(a))
    host.activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("obsazo://arama/9")))
    assertEquals(on, lockFlags(a))
  }
}
