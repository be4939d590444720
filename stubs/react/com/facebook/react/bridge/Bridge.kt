// Stand-in for React Native's bridge (com.facebook.react.bridge), which Maven Central does not
// serve and which needs Android-only native libraries. It holds only what this app's modules call,
// plus the host's side: a context that keeps the modules, hands them activity and lifecycle events,
// and records what reaches the JavaScript side.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

/** The JavaScript side's end of a promise: it settles once and keeps what it got. */
class PromiseImpl : Promise {
  @Volatile var settled = false
    private set
  @Volatile var value: Any? = null
    private set
  @Volatile var code: String? = null
    private set

  @Synchronized override fun resolve(value: Any?) {
    if (!settled) { settled = true; this.value = value }
  }

  override fun reject(code: String, message: String?) = reject(code, message, null)

  @Synchronized override fun reject(code: String, message: String?, throwable: Throwable?) {
    if (!settled) { settled = true; this.code = code }
  }
}

interface WritableMap {
  fun putString(key: String, value: String?)
  fun putDouble(key: String, value: Double)
  /** The map as the JavaScript side reads it. */
  fun toHashMap(): HashMap<String, Any?>
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = object : WritableMap {
    private val values = HashMap<String, Any?>()
    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun toHashMap() = HashMap(values)
  }
}

interface NativeModule {
  fun getName(): String
  fun invalidate()
}

abstract class ReactContextBaseJavaModule(
  @Suppress("UNUSED_PARAMETER") context: ReactApplicationContext,
) : NativeModule {
  open fun getConstants(): MutableMap<String, Any>? = null
  override fun invalidate() {}
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

open class BaseActivityEventListener : ActivityEventListener {
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val activityListeners = CopyOnWriteArrayList<ActivityEventListener>()
  private val lifecycleListeners = CopyOnWriteArrayList<LifecycleEventListener>()
  internal val nativeModules = LinkedHashMap<String, NativeModule>()
  /** Each event emitted to JavaScript, in order, as (name, data). */
  val jsEvents = CopyOnWriteArrayList<Pair<String, Any?>>()
  private val eventEmitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) { jsEvents.add(eventName to data) }
  }

  var currentActivity: Activity? = null
    private set

  fun addActivityEventListener(listener: ActivityEventListener) { activityListeners.add(listener) }
  fun removeActivityEventListener(listener: ActivityEventListener) { activityListeners.remove(listener) }
  fun addLifecycleEventListener(listener: LifecycleEventListener) { lifecycleListeners.add(listener) }
  fun removeLifecycleEventListener(listener: LifecycleEventListener) { lifecycleListeners.remove(listener) }

  /** How the JavaScript side finds a module: by its getName(). */
  fun getNativeModule(name: String): NativeModule? = nativeModules[name]

  @Suppress("UNCHECKED_CAST")
  fun <T> getJSModule(type: Class<T>): T? = if (type.isInstance(eventEmitter)) eventEmitter as T else null

  fun onHostResume(activity: Activity) {
    currentActivity = activity
    lifecycleListeners.forEach { it.onHostResume() }
  }

  fun onHostPause() = lifecycleListeners.forEach { it.onHostPause() }

  fun onHostDestroy() {
    lifecycleListeners.forEach { it.onHostDestroy() }
    currentActivity = null
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    activityListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)
