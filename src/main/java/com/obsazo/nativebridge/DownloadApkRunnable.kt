/*
 * Downloads an APK through ObsazoUpdater, reporting progress via ApkProgressCallback, then
 * resolves the promise with the inspection result plus the file's path and size.
 */
package com.obsazo.nativebridge

import android.content.Context
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.Promise

internal class DownloadApkRunnable(
  private val app: Context,
  private val url: String,
  private val sha256: String?,
  private val size: Double,
  private val promise: Promise,
  private val module: ObsazoNativeModule
) : Runnable {
  override fun run() {
    try {
      val file = ObsazoUpdater.download(
        app, url, sha256.orEmpty(), size.toLong(),
        ApkProgressCallback(module)
      )
      // Map addition lets path and size override any same-named keys returned by inspect.
      promise.resolve(ObsazoUpdater.inspect(app, file) + mapOf(
        "path" to file.absolutePath, "size" to file.length().toDouble()
      ))
    } catch (e: ObsazoUpdater.UpdateException) {
      // Updater failures keep their own error code; any other throwable is rejected as
      // DOWNLOAD_FAILED.
      promise.reject(CodedException(e.code, e.message ?: "İndirilemedi", e))
    } catch (e: Throwable) {
      promise.reject(CodedException("DOWNLOAD_FAILED", e.message ?: "İndirilemedi", e))
    }
  }
}
