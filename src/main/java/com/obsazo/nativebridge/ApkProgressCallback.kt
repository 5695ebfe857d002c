/*
 * Reports download progress through the module as an onApkProgress event, carrying received and
 * total as Double values.
 */
package com.obsazo.nativebridge

internal class ApkProgressCallback(
  private val module: ObsazoNativeModule
) : (Long, Long) -> Unit {
  override fun invoke(received: Long, total: Long) {
    module.emit("onApkProgress", mapOf(
      "received" to received.toDouble(),
      "total" to total.toDouble()
    ))
  }
}
