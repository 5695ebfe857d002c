/*
 * On entering the foreground, sets ObsazoState.inForeground to true and does nothing else.
 */
package com.obsazo.nativebridge

class ObsazoNativeModuleOnEnterForeground : () -> Unit {
  override fun invoke() {
    ObsazoState.inForeground = true
  }
}
