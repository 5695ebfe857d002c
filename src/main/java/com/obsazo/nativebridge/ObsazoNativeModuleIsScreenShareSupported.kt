/*
 * Bridge call that returns the ObsazoScreenShare.supported result and ignores its arguments.
 */
package com.obsazo.nativebridge

class ObsazoNativeModuleIsScreenShareSupported : (Array<Any?>) -> Boolean {
  override fun invoke(args: Array<Any?>): Boolean {
    return ObsazoScreenShare.supported()
  }
}
