// Stand-in for the device's PDF renderer behind android.graphics.pdf.PdfDocument, which has no
// Robolectric shadow (its native document is 0 there). A Robolectric shadow, registered in
// robolectric.properties: pages are started and finished, the text drawn on each page's canvas is
// kept, and writeTo writes a small valid PDF with one page per finished page holding that text.
package stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Text(val x: Float, val y: Float, val size: Float, val text: String)

    private class TextCanvas : Canvas() {
        val texts = mutableListOf<Text>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts.add(Text(x, y, paint.textSize, text))
        }
    }

    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, List<Text>>>()

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val constructor = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        constructor.isAccessible = true
        return constructor.newInstance(TextCanvas(), pageInfo)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages.add(page.info to (page.canvas as TextCanvas).texts)
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        // Objects 1 to 3 are the catalog, the page tree and the font; then a page and its content
        // stream for each finished page. Text is kept as UTF-8 bytes in PDF string literals.
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        pages.forEachIndexed { index, (info, texts) ->
            val content = texts.joinToString("\n") {
                val literal = it.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                "BT /F1 ${it.size} Tf ${it.x} ${info.pageHeight - it.y} Td ($literal) Tj ET"
            }
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}]" +
                " /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * index} 0 R >>"
            objects += "<< /Length ${content.toByteArray().size} >>\nstream\n$content\nendstream"
        }
        val pdf = ByteArrayOutputStream()
        pdf.write("%PDF-1.4\n".toByteArray())
        val offsets = objects.mapIndexed { index, body ->
            pdf.size().also { pdf.write("${index + 1} 0 obj\n$body\nendobj\n".toByteArray()) }
        }
        val xref = pdf.size()
        pdf.write(("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n" +
            offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        pdf.writeTo(out)
    }

    @Implementation
    fun close() {}
}
