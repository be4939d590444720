package net.dordevio.repaircalc

import android.os.Looper
import androidx.core.content.FileProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app as Android starts it (MainApplication from the manifest, then MainActivity), reached the
 * way the JavaScript side reaches it: modules by name, calls settling promises.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StartedAppTest {
    init {
        // FileProvider keeps each authority's roots in a static cache, and every test gets a new
        // data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val react: ReactContext get() = (activity.application as ReactApplication).reactHost!!.currentReactContext!!

    @Suppress("UNCHECKED_CAST")
    fun <T> module(name: String): T = react.getNativeModule(name) as T

    fun call(method: (PromiseImpl) -> Unit) = PromiseImpl().also(method)

    fun PromiseImpl.map() = (value as WritableMap).toHashMap()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
