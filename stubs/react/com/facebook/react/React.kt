// Stand-in for React Native's host classes (com.facebook.react): the package, host, application
// and activity that start the bridge and hand it the activity's life. Not React Native's code.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

/** Creates the React context and the modules of its packages when started. */
class ReactHost(private val application: Application, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactContext? = null
    private set

  fun start() {
    if (currentReactContext != null) return
    val context = ReactApplicationContext(application)
    packages.flatMap { it.createNativeModules(context) }.forEach { context.nativeModules[it.getName()] = it }
    currentReactContext = context
  }
}

interface ReactApplication {
  val reactHost: ReactHost?
}

/** Starts the host when created and hands it the activity's resume, pause, destroy and results. */
open class ReactActivity : Activity() {
  private val reactContext: ReactContext?
    get() = (application as ReactApplication).reactHost?.currentReactContext

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    (application as ReactApplication).reactHost?.start()
    // The root view that the JavaScript UI renders into.
    setContentView(FrameLayout(this))
  }

  override fun onResume() {
    super.onResume()
    reactContext?.onHostResume(this)
  }

  override fun onPause() {
    reactContext?.onHostPause()
    super.onPause()
  }

  override fun onDestroy() {
    reactContext?.onHostDestroy()
    super.onDestroy()
  }

  @Deprecated("Deprecated in Android")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
    reactContext?.onActivityResult(this, requestCode, resultCode, data)
  }
}
