// Stand-in for react-native-webrtc's WebRTCModuleOptions: the options read when capture starts.
package com.oney.WebRTCModule

class WebRTCModuleOptions private constructor() {
  @JvmField var enableMediaProjectionService: Boolean = false

  companion object {
    private val instance = WebRTCModuleOptions()

    @JvmStatic
    fun getInstance(): WebRTCModuleOptions = instance
  }
}
