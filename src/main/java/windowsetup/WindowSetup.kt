package windowsetup

import android.graphics.Color
import android.view.Window

/**
 * Lets the app's own background show through the navigation bar, so that the light or dark bar
 * icons chosen by AppInfoModule.setSystemTheme stand against it. Needs API 29.
 */
object WindowSetup {
  @Suppress("DEPRECATION")
  fun configure(window: Window) {
    window.navigationBarColor = Color.TRANSPARENT
    window.isNavigationBarContrastEnforced = false
  }
}
