/*
 * Tests the in-app APK updater against a local ApiServer that serves files from a temp directory
 * at /api/updates/<name>, needs no token there, and honours "bytes=N-" Range requests. downloadApk
 * takes a URL, an expected SHA-256 in hex and an expected size; the partial file sits in
 * cacheDir/guncelleme as obsazo-<first 16 hex>.apk.part, and the verified one under the same name
 * without .part. Progress reaches host.events as onApkProgress with received and total. Each test
 * checks either the result map or an error code, together with the files left behind.
 */
package com.obsazo

import android.provider.Settings
import androidx.core.content.FileProvider
import com.obsazo.apiserver.ApiServer
import com.obsazo.start.Host
import expo.modules.kotlin.jni.PromiseImpl
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
  private val host = Host()
  /**
   * A fixed seed gives the same 250,000 bytes on every run, so failures reproduce.
   */
  private val bytes = Random(9).nextBytes(250_000)
  private val hash = sha(bytes)
  private lateinit var updates: File
  private lateinit var api: ApiServer

  @Before fun setUp() {
    updates = Files.createTempDirectory("updates").toFile()
    File(updates, "a.apk").writeBytes(bytes)
    // Only the updates directory is served; the token guards the other routes, not the update
    // route.
    api = ApiServer("tok", null, updates).start()
    host.launch()
  }

  @After fun tearDown() {
    // Frees the port and pool threads so each test starts its own server.
    api.stop()
    updates.deleteRecursively()
  }

  /**
   * For a Byte, "%02x" gives two lower-case hex digits even when the byte is negative, so a digest
   * always becomes 64 characters.
   */
  private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
  /**
   * mkdirs in the getter keeps listFiles from returning null in the assertions.
   */
  private val dir get() = File(host.app.cacheDir, "guncelleme").apply { mkdirs() }
  private fun apk(h: String = hash) = File(dir, "obsazo-${h.take(16)}.apk")
  private fun part(h: String = hash) = File(dir, apk(h).name + ".part")
  private fun url(name: String = "a.apk") = "${api.base}/updates/$name"
  private fun download(name: String = "a.apk", h: String = hash, size: Double = bytes.size.toDouble()) =
    host.call("downloadApk", url(name), h, size)
  /**
   * The received count of each progress event, in order.
   */
  private fun received() = host.events.filter { it.first == "onApkProgress" }.map { it.second!!["received"] as Double }
  /**
   * Calls an ObsazoNative function with a fresh promise and returns that promise; used inside the
   * event listener below.
   */
  private fun js(fn: String, vararg args: Any?) = PromiseImpl().also { host.appContext().callFunction("ObsazoNative", fn, args.toList(), it) }

  @Test fun downloadVerifiesCachesAndClears() {
    // A cached apk with another hash prefix; after a good download it is gone.
    val stale = File(dir, "obsazo-0123456789abcdef.apk").apply { writeBytes(byteArrayOf(1)) }
    val m = download().value as Map<*, *>
    assertEquals(apk().path, m["path"])
    assertEquals(bytes.size.toDouble(), m["size"])
    assertEquals(false, m["sameSigner"])
    assertTrue(m.keys.containsAll(listOf("packageName", "versionName", "versionCode", "installedCode")))
    assertArrayEquals(bytes, apk().readBytes())
    assertFalse(stale.exists())
    val last = host.events.last { it.first == "onApkProgress" }.second!!
    assertEquals(bytes.size.toDouble(), last["received"])
    assertEquals(bytes.size.toDouble(), last["total"])
    // the installer gets the file through the app's FileProvider
    assertEquals("content://com.obsazo.app.zetuyafiles/guncelleme/${apk().name}",
      FileProvider.getUriForFile(host.app, "com.obsazo.app.zetuyafiles", apk()).toString())
    File(updates, "a.apk").delete()
    // The server file is deleted, yet the path comes back, so a cached apk matching the hash is
    // reused; the upper-case hash finds the same lower-case name.
    assertEquals(apk().path, (download(h = hash.uppercase()).value as Map<*, *>)["path"])
    host.call("clearApkCache")
    // clearApkCache leaves the directory empty.
    assertEquals(0, dir.listFiles()!!.size)
  }

  @Test fun badArgumentsRejectBeforeAnyRequest() {
    // The ftp scheme, a 63-character hash and a non-hex 'g' are each refused before any file or
    // progress event appears.
    assertEquals("BAD_URL", host.call("downloadApk", "ftp://127.0.0.1/a.apk", hash, 1.0).error?.code)
    assertEquals("BAD_HASH", download(h = hash.take(63)).error?.code)
    assertEquals("BAD_HASH", download(h = "g" + hash.drop(1)).error?.code)
    assertEquals(0, dir.listFiles()!!.size)
    assertTrue(received().isEmpty())
  }

  @Test fun resumesPartFileWithRange() {
    part().writeBytes(bytes.copyOf(100_000))
    assertEquals(apk().path, (download().value as Map<*, *>)["path"])
    assertArrayEquals(bytes, apk().readBytes())
    // The first progress report is the part's 100,000 bytes, so the download resumed from it
    // rather than starting over.
    assertEquals(100_000.0, received().first(), 0.0)
    // a part longer than the server's file gets 416, is dropped and fetched again from zero
    apk().delete()
    // 500,000 bytes is past the 250,000 on the server, so the server's update route answers 416;
    // an expected size of 0.0 still succeeds.
    part().writeBytes(bytes + bytes)
    assertEquals(apk().path, (download(size = 0.0).value as Map<*, *>)["path"])
    assertArrayEquals(bytes, apk().readBytes())
  }

  @Test fun badDownloadsRejectWithTheirCodes() {
    val other = sha(bytes.copyOf(10))
    // The digest of the first 10 bytes cannot match the served file, and neither its part nor its
    // apk is left behind.
    assertEquals("HASH_MISMATCH", download(h = other).error?.code)
    assertFalse(part(other).exists())
    assertFalse(apk(other).exists())
    // A missing file gets a 404 from the server, reported as HTTP_404.
    assertEquals("HTTP_404", download("missing.apk").error?.code)
  }

  @Test fun secondDownloadIsBusyAndCancelStopsTheRunningOne() {
    val busy = PromiseImpl()
    var partKept = false
    host.appContext().addEventListener { _, name, _ ->
      if (name == "onApkProgress" && !busy.isSettled) {
        host.appContext().callFunction("ObsazoNative", "downloadApk", listOf(url(), hash, 1.0), busy)
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds for the second call to settle, so BUSY is known before the cache
        // is cleared.
        while (!busy.isSettled && System.currentTimeMillis() < end) Thread.sleep(5)
        js("clearApkCache")
        // Clearing the cache mid-download keeps the running download's part file.
        partKept = part().exists()
        js("cancelApkDownload")
      }
    }
    assertEquals("CANCELLED", download().error?.code)
    assertEquals("BUSY", busy.error?.code)
    assertTrue(partKept)
    // The cancelled download rejects with CANCELLED and never produces an apk.
    assertFalse(apk().exists())
  }

  // Robolectric can't verify APK signatures on JDK 17 without --add-opens java.base/java.io: WRONG_PACKAGE at best.
  @Test fun installRefusesMissingUnpermittedAndForeignFiles() {
    val pm = shadowOf(host.app.packageManager)
    val f = File(dir, "x.apk").apply { writeBytes(bytes) }
    // canInstallApks follows the package manager's canRequestPackageInstalls flag.
    pm.setCanRequestPackageInstalls(false)
    assertEquals(false, host.call("canInstallApks").value)
    // A missing file is reported as NO_FILE, ahead of the permission check.
    assertEquals("NO_FILE", host.call("installApk", File(dir, "none.apk").path).error?.code)
    assertEquals("NEEDS_PERMISSION", host.call("installApk", f.path).error?.code)
    pm.setCanRequestPackageInstalls(true)
    assertEquals(true, host.call("canInstallApks").value)
    assertEquals("WRONG_PACKAGE", host.call("installApk", f.path).error?.code)
    val activity = shadowOf(host.activity.get())
    // None of the refused installs started an activity.
    assertNull(activity.nextStartedActivity)
    host.call("openInstallPermission")
    val i = activity.nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.action)
    // openInstallPermission opens the unknown-sources settings screen for this app's own package.
    assertEquals("package:com.obsazo.app", i.dataString)
  }
}
