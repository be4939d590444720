/*
 * Checks AppInfoModule through the started app. It covers module registration and the window setup
 * done at start, the package data from getAppInfo and getConstants, and the device flags under a
 * tablet-width configuration. It also covers the light navigation bar bit from setSystemTheme and
 * the note ids that openNotes intents send to JavaScript.
 */
package net.dordevio.repaircalc

import android.content.Intent
import android.graphics.Color
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

class AppInfoModuleTest : StartedAppTest() {
    private val appInfo: AppInfoModule get() = module("AppInfo")

    @Test
    fun startedAppRegistersTheModulesAndSetsUpTheWindow() {
        val names = listOf("AppInfo", "RepairExport", "RepairNotes")
        // Mapping each name through getNativeModule and getName checks both that the module is
        // registered and that it reports that same name.
        assertEquals(names, names.map { react.getNativeModule(it)?.getName() })
        assertSame(activity, react.currentActivity)
        assertEquals(Color.TRANSPARENT, activity.window.navigationBarColor)
        assertFalse(activity.window.isNavigationBarContrastEnforced)
    }

    @Test
    fun getAppInfoReadsTheInstalledPackage() {
        // The version code is compared as 1.0, the Double form in which the returned map holds it.
        val expected = mapOf("versionName" to "1.0.0", "versionCode" to 1.0, "packageName" to "net.dordevio.repaircalc")
        assertEquals(expected, call { appInfo.getAppInfo(it) }.map())
    }

    @Test
    fun constantsDescribeThePackageAndAPlainPhone() {
        val constants = appInfo.getConstants()
        assertEquals(listOf("1.0.0", 1.0, "net.dordevio.repaircalc", "en-US", false, false, false),
            listOf("versionName", "versionCode", "packageName", "locale", "isTablet", "isFoldable", "isEmulator").map { constants[it] })
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun constantsRecognizeTabletsFoldablesAndEmulators() {
        // sw600dp makes the screen tablet-wide, and the model and hardware strings set here are
        // the ones the module must classify as a foldable and an emulator.
        ShadowBuild.setModel("Galaxy Z Fold5")
        ShadowBuild.setHardware("ranchu")
        assertEquals(listOf(true, true, true), listOf("isTablet", "isFoldable", "isEmulator").map { appInfo.getConstants()[it] })
    }

    @Test
    fun setSystemThemeSetsAndClearsTheLightNavigationBar() {
        val bars = activity.window.insetsController!!
        appInfo.setSystemTheme(true)
        // Masking limits the check to the navigation bar bit, whatever other appearance bits are
        // set.
        assertEquals(APPEARANCE_LIGHT_NAVIGATION_BARS, bars.systemBarsAppearance and APPEARANCE_LIGHT_NAVIGATION_BARS)
        appInfo.setSystemTheme(false)
        assertEquals(0, bars.systemBarsAppearance and APPEARANCE_LIGHT_NAVIGATION_BARS)
    }

    @Test
    fun openNotesIntentEmitsTheNoteIdToJavaScript() {
        // Only intents with openNotes emit an event. A missing noteId goes out as an empty string,
        // and a noteId without openNotes emits nothing.
        controller.newIntent(Intent().putExtra("openNotes", true).putExtra("noteId", "n-1"))
        controller.newIntent(Intent().putExtra("openNotes", true))
        controller.newIntent(Intent().putExtra("noteId", "n-2"))
        assertEquals(listOf("repairOpenNote" to "n-1", "repairOpenNote" to ""), react.jsEvents)
    }
}
