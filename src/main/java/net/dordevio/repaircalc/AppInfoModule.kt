/*
 * Exposes this app's package details and a few device traits to JavaScript through the React
 * Native bridge, plus one call that changes the navigation bar appearance. readAppInfo combines
 * getPackageInfo and getLongVersionCode into one AppInfo value. getAppInfo hands that value over
 * through a promise, and getConstants returns it in a plain map alongside the device checks.
 * setSystemTheme acts on the current activity's window and shares no state with the other methods.
 */
package net.dordevio.repaircalc

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.view.WindowInsetsController

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import modules.AppInfo

class AppInfoModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "AppInfo"

  /**
   * From Android P the long code also carries the major version in its upper 32 bits; older
   * releases only have the int versionCode, which is widened here.
   */
  private fun getLongVersionCode(info: PackageInfo): Long {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info.longVersionCode
    } else {
      @Suppress("DEPRECATION")
      info.versionCode.toLong()
    }
  }

  private fun getPackageInfo(): PackageInfo {
    // Android 13 added an overload taking PackageInfoFlags; flags of 0 request no extra sections
    // on either path.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      reactContext.packageManager.getPackageInfo(
        reactContext.packageName,
        PackageManager.PackageInfoFlags.of(0)
      )
    } else {
      @Suppress("DEPRECATION")
      reactContext.packageManager.getPackageInfo(reactContext.packageName, 0)
    }
  }

  private fun readAppInfo(): AppInfo {
    val packageInfo = getPackageInfo()
    return AppInfo(
      versionName = packageInfo.versionName ?: "0.4.1",
      versionCode = getLongVersionCode(packageInfo),
      packageName = reactContext.packageName,
    )
  }

  @ReactMethod
  fun getAppInfo(promise: Promise) {
    try {
      val info = readAppInfo()
      val result = Arguments.createMap()
      result.putString("versionName", info.versionName)
      // Bridge maps have no long type, so the code goes over as a double, which stays exact for
      // integers up to 2^53.
      result.putDouble("versionCode", info.versionCode.toDouble())
      result.putString("packageName", info.packageName)
      promise.resolve(result)
    } catch (error: Exception) {
      promise.reject("APP_INFO_UNAVAILABLE", "Unable to read app package information.", error)
    }
  }

  override fun getConstants(): MutableMap<String, Any> {
    // There is no catch here, so a failing package lookup is thrown out of getConstants rather
    // than turned into a rejection as in getAppInfo.
    val info = readAppInfo()
    return mutableMapOf(
      "versionName" to info.versionName,
      "versionCode" to info.versionCode.toDouble(),
      "packageName" to info.packageName,
      "locale" to reactContext.resources.configuration.locales[0].toLanguageTag(),
      "isTablet" to (reactContext.resources.configuration.smallestScreenWidthDp >= 600),
      "isFoldable" to (
        reactContext.packageManager.hasSystemFeature("android.hardware.sensor.hinge_angle") ||
          Build.MODEL.contains("Fold", ignoreCase = true)
        ),
      // Heuristic based on typical emulator build properties.
      "isEmulator" to (
        Build.FINGERPRINT.startsWith("generic") ||
          Build.MODEL.contains("sdk_gphone") ||
          Build.MODEL.contains("Emulator") ||
          Build.HARDWARE.contains("ranchu") ||
          Build.HARDWARE.contains("goldfish")
        ),
    )
  }

  @ReactMethod
  fun setSystemTheme(lightAppearance: Boolean) {
    // With no current activity the call returns without doing anything.
    val activity = reactContext.currentActivity ?: return
    activity.runOnUiThread {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val insetsController = activity.window.insetsController
        if (insetsController != null) {
          val appearance =
            if (lightAppearance) {
              WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            } else {
              0
            }
          // The mask covers only the light-navigation-bar flag, so true sets it and false clears
          // it while other bar appearance flags stay as they were; below Android R nothing
          // changes.
          insetsController.setSystemBarsAppearance(
            appearance,
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
          )
        }
      }
    }
  }
}
