/*
 * On destroy, first passes null to ObsazoState.attach, then stops any sound preview.
 */
package com.obsazo.nativebridge

class ObsazoNativeModuleOnDestroy : () -> Unit {
  override fun invoke() {
    ObsazoState.attach(null)
    ObsazoSounds.stopPreview()
  }
}
