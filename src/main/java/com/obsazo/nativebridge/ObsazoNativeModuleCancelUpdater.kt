/*
 * Bridge call that cancels ObsazoUpdater and ignores the arguments it is given.
 */
package com.obsazo.nativebridge

class ObsazoNativeModuleCancelUpdater : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    ObsazoUpdater.cancel()
  }
}
