// Stand-in for the app's API server (the product's backend, which is not to be had here).
// It serves only the endpoints the app's native code calls, over plain HTTP on 127.0.0.1,
// and keeps all its state in memory, public so that tests and the start launcher can
// set it up and inspect it. It also serves the update packages that the in-app updater
// downloads (GET /api/updates/{name}, no token, with Range requests).
package com.obsazo.apiserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

class ApiServer(
  private val token: String,
  private val avatarDir: File? = null,
  private val updatesDir: File? = null,
) {
  data class Message(val conv: Int, val body: String, val clientId: String)

  /** Call id -> status ("ringing", "accepted", "declined", "ended"). */
  val calls = ConcurrentHashMap<Int, String>()
  /** Table-call ids acknowledged, in order. */
  val acked = CopyOnWriteArrayList<Int>()
  /** Chat messages posted, in order. */
  val messages = CopyOnWriteArrayList<Message>()

  private class Reply(val status: Int, val body: ByteArray, val type: String = JSON)
  private class Route(val method: String, val path: Regex, val handle: (HttpExchange, String) -> Reply)

  private val routes = listOf(
    Route("POST", Regex("/api/calls/(\\d+)/decline")) { _, id -> calls[id.toInt()] = "declined"; ok() },
    Route("GET", Regex("/api/calls/(\\d+)")) { _, id ->
      val status = calls[id.toInt()] ?: return@Route notFound()
      json(200, JSONObject().put("call", JSONObject().put("id", id.toInt()).put("status", status)))
    },
    Route("POST", Regex("/api/table-calls/(\\d+)/ack")) { _, id -> acked.add(id.toInt()); ok() },
    Route("POST", Regex("/api/chat/conversations/(\\d+)/messages")) { ex, id -> postMessage(ex, id.toInt()) },
    Route("GET", Regex("/api/chat/avatars/([^/]+)")) { _, key -> avatar(key) },
  )

  private var server: HttpServer? = null
  private var pool: ExecutorService? = null

  /** "http://127.0.0.1:<port>/api"; valid after [start]. */
  val base: String
    get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}/api"

  fun start(port: Int = 0): ApiServer {
    val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val p = Executors.newFixedThreadPool(4)
    s.executor = p
    s.createContext("/") { ex -> try { send(ex, handle(ex)) } finally { ex.close() } }
    s.start()
    server = s
    pool = p
    return this
  }

  fun stop() {
    server?.stop(0)
    pool?.shutdownNow()
    server = null
    pool = null
  }

  private fun handle(ex: HttpExchange): Reply {
    Regex("/api/updates/([^/]+)").matchEntire(ex.requestURI.path)?.let { return update(ex, it.groupValues[1]) }
    if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") {
      return json(401, JSONObject().put("error", "unauthorized"))
    }
    val path = ex.requestURI.path
    val matching = routes.mapNotNull { r -> r.path.matchEntire(path)?.let { r to it.groupValues[1] } }
    val (route, arg) = matching.firstOrNull { it.first.method == ex.requestMethod }
      ?: return if (matching.isEmpty()) notFound() else json(405, JSONObject().put("error", "method not allowed"))
    return try { route.handle(ex, arg) } catch (e: NumberFormatException) { notFound() } // id too large
  }

  private fun postMessage(ex: HttpExchange, conv: Int): Reply {
    val o = try { JSONObject(String(ex.requestBody.readBytes(), Charsets.UTF_8)) } catch (e: JSONException) { null }
    val body = o?.opt("body") as? String
    if (o == null || body.isNullOrBlank()) return json(422, JSONObject().put("error", "body required"))
    val msg = Message(conv, body, o.opt("client_id") as? String ?: "")
    messages.add(msg)
    return json(201, JSONObject().put("message",
      JSONObject().put("conversation_id", conv).put("body", msg.body).put("client_id", msg.clientId)))
  }

  private fun avatar(key: String): Reply {
    val file = avatarDir?.listFiles()?.firstOrNull { it.isFile && (it.name == key || it.name.startsWith("$key.")) }
      ?: return notFound()
    val jpeg = file.extension.lowercase() in setOf("jpg", "jpeg")
    return Reply(200, file.readBytes(), if (jpeg) "image/jpeg" else "image/png")
  }

  /** The file's bytes, or from a "bytes=N-" Range on: 206 with Content-Range, 416 past the end. */
  private fun update(ex: HttpExchange, name: String): Reply {
    val file = updatesDir?.let { File(it, name) }?.takeIf { it.isFile } ?: return notFound()
    val bytes = file.readBytes()
    val from = Regex("bytes=(\\d+)-").matchEntire(ex.requestHeaders.getFirst("Range") ?: "")
      ?.groupValues?.get(1)?.toInt() ?: return Reply(200, bytes, APK)
    if (from >= bytes.size) return Reply(416, ByteArray(0), APK)
    ex.responseHeaders.set("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
    return Reply(206, bytes.copyOfRange(from, bytes.size), APK)
  }

  private fun send(ex: HttpExchange, reply: Reply) {
    ex.responseHeaders.set("Content-Type", reply.type)
    ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
    if (reply.body.isNotEmpty()) ex.responseBody.write(reply.body)
  }

  private companion object {
    const val JSON = "application/json; charset=utf-8"
    const val APK = "application/vnd.android.package-archive"
    fun json(status: Int, o: JSONObject) = Reply(status, o.toString().toByteArray(Charsets.UTF_8))
    fun ok() = json(200, JSONObject().put("ok", true))
    fun notFound() = json(404, JSONObject().put("error", "not found"))
  }
}

/** Usage: ApiServerKt [token=dev-token] [port=0] [avatarDir] [updatesDir]; prints the base URL and runs until killed. */
fun main(args: Array<String>) {
  val server = ApiServer(args.getOrElse(0) { "dev-token" }, args.getOrNull(2)?.let(::File), args.getOrNull(3)?.let(::File))
    .start(args.getOrNull(1)?.toInt() ?: 0)
  println(server.base)
  System.out.flush()
  Thread.currentThread().join() // the server's own threads do the work
}
