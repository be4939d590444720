/*
 * Settles the backup picker's promise when the activity result for RepairExportModule's request
 * code arrives. It takes the module's pending promise and clears it, then rejects on a cancel or a
 * missing URI. Otherwise it resolves with the whole picked document decoded as UTF-8.
 */
package modules

import android.app.Activity
import android.content.Intent

import com.facebook.react.bridge.BaseActivityEventListener

import net.dordevio.repaircalc.RepairExportModule

/**
 * Completes RepairExportModule's pending backup picker request with the picked document's text.
 */
class BackupActivityEventListener(private val module: RepairExportModule) :
  BaseActivityEventListener() {

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != module.backupRequestCode) return
    val promise = module.backupPromise ?: return
    // The promise is cleared before it is settled, so a later result for the same request code
    // finds no promise and returns.
    module.backupPromise = null

    val uri = data?.data
    if (resultCode != Activity.RESULT_OK || uri == null) {
      promise.reject("REPAIR_BACKUP_CANCELLED", "Backup file selection was cancelled.")
      return
    }
    try {
      // A null stream throws here, and the catch below turns that into the READ_FAILED rejection.
      val stream = requireNotNull(activity.contentResolver.openInputStream(uri))
      promise.resolve(stream.use { it.readBytes().toString(Charsets.UTF_8) })
    } catch (error: Exception) {
      promise.reject("REPAIR_BACKUP_READ_FAILED", "Unable to read backup file.", error)
    }
  }
}
