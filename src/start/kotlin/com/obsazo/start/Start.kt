package com.obsazo.start

import android.app.Notification
import android.media.MediaPlayer
import android.os.VibratorManager
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import com.obsazo.apiserver.ApiServer
import com.obsazo.nativebridge.ObsazoSounds
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: runs the app in its Android host (Robolectric) beside the API server stand-in, then
 * reads one line at a time from standard input and prints what happens:
 *   <function> <JSON array>       calls an ObsazoNative function as JS would
 *   push <JSON object>            delivers a push as FCM would
 *   tap <action> <JSON object>    sends a notification action as a tap would
 *   token <value>                 hands the app a new push token as FCM would
 *   crash <message>               throws an uncaught exception on a new thread of the app
 *   open <id> [action title]      taps a posted notification, or one of its actions
 *   back                          presses back
 *   background | foreground       sends the app to the background or brings it back
 *   close | swipe                 ends the React instance, or swipes the task away from recents
 *   wait <seconds>                lets that much time pass
 * "$API" in a line stands for the API server's base; its token is "dev-token".
 */
fun main(args: Array<String>) {
  // Runs as JUnit so Robolectric's runner sets up Android. The exit code is 1 when the session
  // fails.
  val result = JUnitCore.runClasses(StartSession::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartSession {
  /**
   * Last printed text per notification id, so only new or changed notifications are printed.
   */
  private val shown = HashMap<Int, String>()
  /**
   * Last state line per first word.
   */
  private val states = HashMap<String, String>()
  /**
   * Every MediaPlayer created, pruned once released.
   */
  private val players = mutableListOf<MediaPlayer>()

  @Test
  fun run() {
    // The avatar and update directories are optional, and null when their variable is unset.
    val api = ApiServer("dev-token", System.getenv("OBSAZO_AVATARS")?.let(::File), System.getenv("OBSAZO_UPDATES")?.let(::File)).start()
    println("API server at ${api.base} (token dev-token)")
    // Robolectric's media player plays only sources it has a media info for: every one gets one.
    ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(2000, 0) }
    // Players are kept so report() can tell which ones are playing.
    ShadowMediaPlayer.setCreateListener { mp, _ -> players += mp }
    val host = Host()
    host.launch()
    println("started: MainApplication, MainActivity (component main), module ObsazoNative")
    report(host)
    while (true) {
      // Ends the session at end of input.
      val line = readLine()?.trim() ?: break
      if (line.isEmpty()) continue
      println("> $line")
      // $API is replaced before splitting, so it works in any argument.
      val (cmd, rest) = firstWord(line.replace("\$API", api.base)).let { it.first to it.second.orEmpty() }
      try {
        when (cmd) {
          "push" -> host.push(plain(JSONObject(rest)).mapValues { it.value.toString() })
          "tap" -> firstWord(rest).let { (action, extras) -> host.tap(action, plain(JSONObject(extras ?: "{}"))) }
          "token" -> host.newToken(rest)
          "crash" -> host.crash(rest)
          "open" -> firstWord(rest).let { (id, title) -> host.open(id.toInt(), title) }
          "back" -> host.back()
          "background" -> host.background()
          "foreground" -> host.foreground()
          "close" -> host.close()
          "swipe" -> host.swipe()
          "wait" -> host.wait(rest.toInt())
          else -> {
            // Any other first word is taken as a module function, and missing arguments become [].
            val p = host.call(cmd, *plain(JSONArray(rest.ifEmpty { "[]" })).toTypedArray())
            println(p.error?.let { "rejected ${it.code}: ${it.message}" } ?: "resolved ${p.value}")
          }
        }
      } catch (e: Exception) {
        // The error is printed and the session goes on. Errors that are not Exceptions end the
        // run.
        println("error: $e")
      }
      // Lets posted work finish before activities and state are read.
      host.settle()
      // Only activities other than MainActivity are printed, since MainActivity intents are
      // delivered to it.
      host.startedActivities().forEach { println("activity started ${it.action} ${it.data} ${it.type}") }
      report(host)
    }
    api.stop()
  }

  private fun report(host: Host) {
    host.events.forEach { (name, body) -> println("event $name $body") }
    // Cleared so each event prints once.
    host.events.clear()
    val now = host.notifications.activeNotifications.associate { sbn ->
      val n = sbn.notification
      val x = n.extras
      val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
      // One comparable text per notification id: channel, title, text, action titles and the
      // newest message.
      sbn.id to "[${n.channelId}] \"${x.getCharSequence(Notification.EXTRA_TITLE)}\" \"${x.getCharSequence(Notification.EXTRA_TEXT)}\"" +
        (n.actions?.joinToString(", ", " actions: ") { it.title } ?: "") +
        (style?.messages?.lastOrNull()?.let { " newest: \"${(it.person ?: style.user).name}: ${it.text}\"" } ?: "")
    }
    // Prints only notifications that are new or changed since the last report.
    now.forEach { (id, text) -> if (shown[id] != text) println("notification $id $text") }
    (shown.keys - now.keys).forEach { println("notification $it removed") }
    shown.clear()
    shown.putAll(now)
    // Only the latest wake lock is checked.
    val wake = ShadowPowerManager.getLatestWakeLock()?.isHeld == true
    state("call service ${if (host.callService != null) "running" else "stopped"}, wake lock ${if (wake) "held" else "free"}" +
      ", keep-alive task ${if (host.keepAliveRunning) "running" else "stopped"}")
    val a = host.activity.get()
    state(listOfNotNull(
      "shown over the lock screen".takeIf { shadowOf(a).showWhenLocked },
      "turns the screen on".takeIf { shadowOf(a).turnScreenOn },
      "keeps the screen on".takeIf { a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 },
      "orientation ${a.requestedOrientation}",
      "system bars hidden".takeIf { a.window.decorView.rootWindowInsets?.isVisible(WindowInsets.Type.statusBars()) == false },
      "task moved to back".takeIf { shadowOf(a).isTaskMovedToBack },
      "finishing".takeIf { a.isFinishing },
    ).joinToString(", ", "activity: "))
    // Every known sound URI, used to name what plays. A source not among them prints as null.
    val uris = ObsazoSounds.Cat.entries.flatMap { c -> ObsazoSounds.CHOICES.mapNotNull { ObsazoSounds.soundUri(a, c, it) } }
    // Released players are dropped for good.
    players.removeAll { shadowOf(it).state == ShadowMediaPlayer.State.END }
    val playing = players.filter { shadowOf(it).state == ShadowMediaPlayer.State.STARTED }.joinToString(", ") { mp ->
      "${uris.firstOrNull { DataSource.toDataSource(a, it) == shadowOf(mp).dataSource }} ${if (mp.isLooping) "looping" else "once"}"
    }
    val vibrating = shadowOf(a.getSystemService(VibratorManager::class.java)!!.defaultVibrator).isVibrating
    state("sound: ${playing.ifEmpty { "none" }}, ${if (vibrating) "vibrating" else "not vibrating"}")
  }

  // Prints a state line when it changed since the last report; the first report only notes it.
  private fun state(line: String) {
    // The first word is the key, so "call service running, …" is tracked under "call".
    val key = line.substringBefore(' ')
    // The first put returns null, so a state's first line is stored but not printed.
    if (states.put(key, line).let { it != null && it != line }) println(line)
  }

  // The first word of a line, and the rest if any.
  private fun firstWord(s: String) = s.split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrNull(1) }

  /**
   * Nested objects and arrays are converted recursively through unwrap.
   */
  private fun plain(o: JSONObject): Map<String, Any?> = o.keys().asSequence().associateWith { unwrap(o.get(it)) }

  private fun plain(a: JSONArray): List<Any?> = (0 until a.length()).map { unwrap(a.get(it)) }

  // JS numbers are doubles; JSON null is null.
  private fun unwrap(v: Any?): Any? = when (v) {
    JSONObject.NULL -> null
    is JSONObject -> plain(v)
    is JSONArray -> plain(v)
    is Number -> v.toDouble()
    else -> v
  }
}
