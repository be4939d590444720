package net.dordevio.repaircalc

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost

/**
 * The app's entry point from the manifest. Its React host runs the app's one package.
 */
class MainApplication : Application(), ReactApplication {
  override val reactHost: ReactHost by lazy { ReactHost(this, listOf(RepairPackage())) }
}
