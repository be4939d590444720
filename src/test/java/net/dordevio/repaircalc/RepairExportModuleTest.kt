/*
 * Checks RepairExportModule's backup picker and its two share paths through the started app. The
 * backup tests answer the document request with a registered content stream, a cancel, or a file
 * URI that does not exist, then ask again with no activity. The share tests read back the written
 * file and the share intent that sharedIntent pulls out of the chooser.
 */
package net.dordevio.repaircalc

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class RepairExportModuleTest : StartedAppTest() {
    private val export: RepairExportModule get() = module("RepairExport")

    private fun sharedIntent(): Intent {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share intent travels inside the chooser as its EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun pickBackupFileReturnsThePickedDocumentText() {
        val promise = call { export.pickBackupFile(it) }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT, "application/json"), listOf(request.action, request.type))
        val uri = Uri.parse("content://documents/backup.json")
        // The non-ASCII text checks that the picked bytes are decoded as UTF-8.
        shadowOf(activity.contentResolver).registerInputStream(uri, "{\"rooms\":[\"кухня\"]}".byteInputStream())
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("{\"rooms\":[\"кухня\"]}", promise.value)
    }

    @Test
    fun pickBackupFileRejectsWhenBusyCancelledUnreadableOrWithoutActivity() {
        val cancelled = call { export.pickBackupFile(it) }
        // A second request made while the first is still pending is refused at once.
        assertEquals("REPAIR_BACKUP_PICKER_BUSY", call { export.pickBackupFile(it) }.code)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("REPAIR_BACKUP_CANCELLED", cancelled.code)

        val unreadable = call { export.pickBackupFile(it) }
        val result = Intent().setData(Uri.fromFile(File(activity.cacheDir, "missing.json")))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        assertEquals("REPAIR_BACKUP_READ_FAILED", unreadable.code)

        // Destroying the activity leaves the module no current activity to start the picker from.
        controller.pause().stop().destroy()
        assertEquals("REPAIR_BACKUP_NO_ACTIVITY", call { export.pickBackupFile(it) }.code)
    }

    @Test
    fun shareFileWritesASafelyNamedExportAndSharesItsContentUri() {
        val promise = call { export.shareFile("Смета: кухня/ванная?.csv", "text/csv", "плитка;1200", it) }
        // Each of ':', '/' and '?' in the requested name becomes '-', while spaces are kept, and
        // the file is written under the cache's repair-exports directory.
        val file = File(activity.cacheDir, "repair-exports/Смета- кухня-ванная-.csv")
        assertEquals(file.absolutePath, promise.value)
        assertEquals("плитка;1200", file.readText())
        val send = sharedIntent()
        assertEquals("text/csv", send.type)
        // The file name is percent-encoded in the FileProvider URI, under the repair-exports path.
        assertEquals("content://net.dordevio.repaircalc.fileprovider/repair-exports/" + Uri.encode(file.name),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
    }

    @Test
    fun sharePdfWritesWrappedLinesOnA4PagesWithFooters() {
        // word0 to word9 are 5 characters and word10 to word79 are 6, so with 79 spaces the line
        // is 549 characters. That exceeds the 511 allowed per printed line and must wrap into
        // exactly two pieces.
        val long = List(80) { "word$it" }.joinToString(" ")
        val content = (listOf(long, "", "after gap") + List(60) { "line $it" }).joinToString("\n")
        val promise = call { export.sharePdf("report.pdf", "Kitchen", content, it) }
        val pdf = File(promise.value as String).readText()
        // 595 by 842 points is A4 in PDF units.
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("/MediaBox [0 0 595 842]"))
        // Each page's text as (x, y from the bottom, text).
        val pages = Regex("stream\n(.*?)\nendstream", RegexOption.DOT_MATCHES_ALL).findAll(pdf).map { page ->
            Regex("([\\d.]+) ([\\d.]+) Td \\((.*)\\) Tj").findAll(page.groupValues[1])
                .map { Triple(it.groupValues[1].toFloat(), it.groupValues[2].toFloat(), it.groupValues[3]) }.toList()
        }.toList()
        assertEquals(2, pages.size)
        val first = pages[0]
        // Text starts 42 points from the left edge, and the title sits at 794, 48 points below the
        // top of the 842-point page.
        assertEquals(Triple(42f, 794f, "Kitchen"), first[0])
        assertEquals(long, first[1].third + " " + first[2].third)
        assertTrue(first[1].third.length <= 511 && first[2].third.length <= 511)
        // The blank line draws no text, so the fourth item is 'after gap', 62 points below the
        // title.
        assertEquals(Triple(42f, 732f, "after gap"), first[3])
        // The last item on each page is the footer, so the last content line is second to last.
        assertEquals("line 44", first[first.size - 2].third)
        assertEquals(Triple(42f, 794f, "line 45"), pages[1][0])
        // Every page ends with the same footer text at y 24.
        pages.forEach { assertEquals(Triple(42f, 24f, "Калькулятор ремонта"), it.last()) }
        assertEquals("application/pdf", sharedIntent().type)
    }
}
