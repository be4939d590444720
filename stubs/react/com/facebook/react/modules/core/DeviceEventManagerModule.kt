// Stand-in for React Native's DeviceEventManagerModule: only the emitter interface that
// ReactContext.getJSModule hands out, whose events reach the JavaScript side.
package com.facebook.react.modules.core

object DeviceEventManagerModule {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
