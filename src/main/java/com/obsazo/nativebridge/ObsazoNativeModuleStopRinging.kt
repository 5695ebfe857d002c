/*
 * Bridge call that stops ObsazoSounds ringing and ignores the arguments passed in.
 */
package com.obsazo.nativebridge

class ObsazoNativeModuleStopRinging : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    ObsazoSounds.stopRinging()
  }
}
