/*
 * On entering the background, sets ObsazoState.inForeground to false and does nothing else.
 */
package com.obsazo.nativebridge

class ObsazoNativeModuleOnEnterBackground : () -> Unit {
  override fun invoke() {
    ObsazoState.inForeground = false
  }
}
