package net.dordevio.repaircalc

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Registers the app's native modules with the React host.
 */
class RepairPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(AppInfoModule(reactContext), RepairExportModule(reactContext), RepairNotesModule(reactContext))
}
