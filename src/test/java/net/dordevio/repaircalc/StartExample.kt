package net.dordevio.repaircalc

import com.facebook.react.bridge.ReactContextBaseJavaModule
import org.junit.Test

/**
 * Starts the app under Robolectric and talks to it as the JavaScript side would:
 * mvn test -Dtest=StartExample
 */
class StartExample : StartedAppTest() {
    @Test
    fun start() {
        for (name in listOf("AppInfo", "RepairExport", "RepairNotes")) {
            println("$name constants: ${module<ReactContextBaseJavaModule>(name).getConstants()}")
        }
        val promise = call { module<AppInfoModule>("AppInfo").getAppInfo(it) }
        println("AppInfo.getAppInfo: ${promise.map()}")
    }
}
