/*
 * Writes text or a generated PDF into a cache subfolder and offers it through the system share
 * sheet, and opens a document picker for choosing a backup file. shareFile and sharePdf both go
 * through exportFile for the target path and share for the FileProvider URI and chooser; any
 * exception in that chain rejects the caller's promise. The picker keeps its promise in
 * backupPromise. The listener built with this module is registered at construction and removed in
 * invalidate.
 */
package net.dordevio.repaircalc

import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.io.FileOutputStream
import java.util.regex.Pattern

import modules.BackupActivityEventListener

class RepairExportModule(val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Request code given to startActivityForResult; it and backupPromise are public, so code outside
   * this class can reach them.
   */
  val backupRequestCode = 7301
  var backupPromise: Promise? = null
  private val activityEventListener =
    BackupActivityEventListener(this)

  init {
    reactContext.addActivityEventListener(activityEventListener)
  }

  override fun getName(): String = "RepairExport"

  /**
   * Drops any pending picker promise and unregisters the listener before the base teardown runs.
   */
  override fun invalidate() {
    backupPromise = null
    reactContext.removeActivityEventListener(activityEventListener)
    super.invalidate()
  }

  @ReactMethod
  fun pickBackupFile(promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("REPAIR_BACKUP_NO_ACTIVITY", "Current Android activity is unavailable.")
      return
    }
    // A second call while a picker promise is held is rejected at once, and the first request
    // stays pending.
    if (backupPromise != null) {
      promise.reject("REPAIR_BACKUP_PICKER_BUSY", "A backup file picker is already open.")
      return
    }
    backupPromise = promise

    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "application/json"
      putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/json", "text/plain", "*/*"))
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    try {
      activity.startActivityForResult(intent, backupRequestCode)
    } catch (error: Exception) {
      // Clearing the slot on launch failure keeps later calls from being rejected as busy.
      backupPromise = null
      promise.reject("REPAIR_BACKUP_PICKER_FAILED", "Unable to open backup file picker.", error)
    }
  }

  @ReactMethod
  fun shareFile(fileName: String, mimeType: String, content: String, promise: Promise) {
    try {
      val file = exportFile(fileName)
      // Writing replaces any earlier export with the same name.
      file.writeText(content, Charsets.UTF_8)
      share(file, mimeType, promise)
    } catch (error: Exception) {
      promise.reject("REPAIR_EXPORT_FAILED", "Unable to share export file.", error)
    }
  }

  @ReactMethod
  fun sharePdf(fileName: String, title: String, content: String, promise: Promise) {
    try {
      val file = exportFile(fileName)
      writePdf(file, title, content)
      share(file, "application/pdf", promise)
    } catch (error: Exception) {
      promise.reject("REPAIR_EXPORT_PDF_FAILED", "Unable to share PDF file.", error)
    }
  }

  private fun exportFile(fileName: String): File {
    val exportsDir = File(reactContext.cacheDir, "repair-exports")
    if (!exportsDir.exists()) {
      exportsDir.mkdirs()
    }
    // Replace characters that are not allowed in file names.
    val safeFileName = Pattern.compile("[\\\\/:*?\"<>|]+").matcher(fileName).replaceAll("-")
    // Each run of reserved characters becomes one hyphen: "a//b:c.json" turns into "a-b-c.json".
    return File(exportsDir, safeFileName)
  }

  private fun share(file: File, mimeType: String, promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("REPAIR_EXPORT_NO_ACTIVITY", "Current Android activity is unavailable.")
      return
    }

    // Throws when no provider with this authority is declared or the file lies outside its
    // configured paths; the callers' catch blocks turn that into a rejection.
    val uri = FileProvider.getUriForFile(
      reactContext,
      "${reactContext.packageName}.fileprovider",
      file,
    )

    val shareIntent = Intent(Intent.ACTION_SEND).apply {
      type = mimeType
      putExtra(Intent.EXTRA_STREAM, uri)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    activity.startActivity(
      Intent.createChooser(shareIntent, "Поделиться расчетом")
    )
    // The promise resolves with the path as soon as the chooser starts, not after the user picks a
    // target.
    promise.resolve(file.absolutePath)
  }

  private fun writePdf(file: File, title: String, content: String) {
    val document = PdfDocument()
    val pageWidth = 595
    val pageHeight = 842
    val marginX = 42f
    val marginTop = 48f
    val marginBottom = 54f
    // 595 - 2 × 42 = 511 units of usable line width.
    val textWidth = pageWidth - marginX * 2

    val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = 0xFF111827.toInt()
      textSize = 18f
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = 0xFF1F2937.toInt()
      textSize = 11f
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }
    val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = 0xFF6B7280.toInt()
      textSize = 9f
    }

    var pageNumber = 1
    var page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
    var canvas = page.canvas
    var y = marginTop

    // The footer goes onto the page before it is finished, and the next page restarts y at the top
    // margin.
    fun newPage() {
      canvas.drawText("Калькулятор ремонта", marginX, pageHeight - 24f, footerPaint)
      document.finishPage(page)
      pageNumber += 1
      page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
      canvas = page.canvas
      y = marginTop
    }

    fun drawLine(line: String) {
      // A page break happens once y passes 842 - 54 = 788. Without blank lines, the first page
      // body starts at 72 and holds 48 lines up to 777. Later pages run from 48 to 783, which is
      // 50 lines.
      if (y > pageHeight - marginBottom) newPage()
      canvas.drawText(line, marginX, y, bodyPaint)
      y += 15f
    }

    fun wrapLine(line: String): List<String> {
      // Greedy wrap on single spaces; a word wider than 511 units on its own still becomes one
      // overflowing line.
      if (bodyPaint.measureText(line) <= textWidth) return listOf(line)
      val words = line.split(" ")
      val lines = mutableListOf<String>()
      var current = ""
      for (word in words) {
        val candidate = if (current.isEmpty()) word else "$current $word"
        if (bodyPaint.measureText(candidate) <= textWidth) {
          current = candidate
        } else {
          if (current.isNotEmpty()) lines.add(current)
          current = word
        }
      }
      if (current.isNotEmpty()) lines.add(current)
      return lines
    }

    // The title is cut to 80 characters and drawn without wrapping.
    canvas.drawText(title.take(80), marginX, y, titlePaint)
    y += 24f

    for (line in content.split("\n")) {
      if (line.isBlank()) {
        // A blank line adds only an 8-unit gap and may start a new page.
        y += 8f
        if (y > pageHeight - marginBottom) newPage()
        continue
      }
      wrapLine(line).forEach { drawLine(it) }
    }

    // The last page gets its footer here, since newPage only labels the pages it closes.
    canvas.drawText("Калькулятор ремонта", marginX, pageHeight - 24f, footerPaint)
    document.finishPage(page)
    try {
      FileOutputStream(file).use { output ->
        document.writeTo(output)
      }
    } finally {
      // close runs even when writing fails, so the document is always released.
      document.close()
    }
  }
}
