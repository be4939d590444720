/*
 * Hosts the React Native UI and applies window setup on Android Q and later. When a note-opening
 * intent reaches the already running activity, it forwards that intent to JavaScript as an event.
 */
package net.dordevio.repaircalc

import android.content.Intent
import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactApplication
import com.facebook.react.modules.core.DeviceEventManagerModule

import windowsetup.WindowSetup

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      WindowSetup.configure(window)
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the stored intent makes later getIntent calls return this one.
    setIntent(intent)
    if (intent.getBooleanExtra("openNotes", false)) {
      // A missing id is sent as an empty string; with no React host or context yet, the event is
      // dropped.
      val noteId = intent.getStringExtra("noteId") ?: ""
      val app = application as ReactApplication
      val reactHost = app.reactHost
      if (reactHost != null) {
        val ctx = reactHost.currentReactContext
        if (ctx != null) {
          ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit("repairOpenNote", noteId)
        }
      }
    }
  }
}
