package modules

/**
 * Version data of the installed package, as AppInfoModule hands it to JavaScript.
 */
data class AppInfo(val versionName: String, val versionCode: Long, val packageName: String)
