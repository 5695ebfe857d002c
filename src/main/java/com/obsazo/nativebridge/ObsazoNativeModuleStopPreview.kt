/*
 * Bridge call that stops the ObsazoSounds preview and ignores the arguments passed in.
 */
package com.obsazo.nativebridge

class ObsazoNativeModuleStopPreview : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    ObsazoSounds.stopPreview()
  }
}
