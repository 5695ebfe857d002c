/*
 * Bridge call that enables the projection service via ObsazoScreenShare.prepare and returns its
 * success flag.
 */
package com.obsazo.nativebridge

class ObsazoNativeModulePrepareScreenShare : (Array<Any?>) -> Boolean {
  override fun invoke(args: Array<Any?>): Boolean {
    return ObsazoScreenShare.prepare()
  }
}
