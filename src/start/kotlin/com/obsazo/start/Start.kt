package com.obsazo.start

import android.app.Notification
import android.os.PowerManager
import com.obsazo.apiserver.ApiServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPowerManager
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: runs the app in its Android host (Robolectric) beside the API server stand-in, then
 * reads one line at a time from standard input and prints what happens:
 *   <function> <JSON array>       calls an ObsazoNative function as JS would
 *   push <JSON object>            delivers a push as FCM would
 *   tap <action> <JSON object>    sends a notification action as a tap would
 *   background | foreground       sends the app to the background or brings it back
 * "$API" in a line stands for the API server's base; its token is "dev-token".
 */
fun main(args: Array<String>) {
  val result = JUnitCore.runClasses(StartSession::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartSession {
  private val shown = HashMap<Int, String>()
  private var serviceState = ""

  @Test
  fun run() {
    val api = ApiServer("dev-token", System.getenv("OBSAZO_AVATARS")?.let(::File), System.getenv("OBSAZO_UPDATES")?.let(::File)).start()
    println("API server at ${api.base} (token dev-token)")
    val host = Host()
    host.launch()
    println("started: MainApplication, MainActivity (component main), module ObsazoNative")
    report(host)
    while (true) {
      val line = readLine()?.trim() ?: break
      if (line.isEmpty()) continue
      println("> $line")
      val (cmd, rest) = line.replace("\$API", api.base).split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
      try {
        when (cmd) {
          "push" -> host.push(plain(JSONObject(rest)).mapValues { it.value.toString() })
          "tap" -> rest.split(Regex("\\s+"), limit = 2).let { host.tap(it[0], plain(JSONObject(it.getOrElse(1) { "{}" }))) }
          "background" -> host.activity.pause()
          "foreground" -> host.activity.resume()
          else -> {
            val p = host.call(cmd, *plain(JSONArray(rest.ifEmpty { "[]" })).toTypedArray())
            println(p.error?.let { "rejected ${it.code}: ${it.message}" } ?: "resolved ${p.value}")
          }
        }
      } catch (e: Exception) {
        println("error: $e")
      }
      host.settle()
      report(host)
    }
    api.stop()
  }

  private fun report(host: Host) {
    host.events.forEach { (name, body) -> println("event $name $body") }
    host.events.clear()
    val now = host.notifications.activeNotifications.associate { sbn ->
      val n = sbn.notification
      val x = n.extras
      sbn.id to "[${n.channelId}] \"${x.getCharSequence(Notification.EXTRA_TITLE)}\" \"${x.getCharSequence(Notification.EXTRA_TEXT)}\"" +
        (n.actions?.joinToString(", ", " actions: ") { it.title } ?: "")
    }
    now.forEach { (id, text) -> if (shown[id] != text) println("notification $id $text") }
    (shown.keys - now.keys).forEach { println("notification $it removed") }
    shown.clear()
    shown.putAll(now)
    val wake = ShadowPowerManager.getLatestWakeLock()?.isHeld == true
    val state = "call service ${if (host.callService != null) "running" else "stopped"}, wake lock ${if (wake) "held" else "free"}"
    if (state != serviceState && (serviceState.isNotEmpty() || host.callService != null)) println(state)
    serviceState = state
  }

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
