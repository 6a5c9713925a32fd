/*
 * Stand-in for the platform's PDF renderer, which Robolectric lacks (PdfDocument.startPage throws
 * "document is closed" there). A Robolectric shadow of android.graphics.pdf.PdfDocument, registered
 * for every run and test in src/test/resources/robolectric.properties: each page is a Canvas over a
 * bitmap, and writeTo writes a real PDF of those pages, one image a page, through Apache PDFBox.
 */
package com.galvania.travel_log.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Bitmap>()

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        pages += bitmap
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo)
        )
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    fun writeTo(out: OutputStream) {
        PDDocument().use { document ->
            for (bitmap in pages) {
                val width = bitmap.width
                val height = bitmap.height
                val pixels = IntArray(width * height)
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
                val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
                image.setRGB(0, 0, width, height, pixels, 0, width)
                val page = PDPage(PDRectangle(width.toFloat(), height.toFloat()))
                document.addPage(page)
                PDPageContentStream(document, page).use {
                    it.drawImage(LosslessFactory.createFromImage(document, image), 0f, 0f, width.toFloat(), height.toFloat())
                }
            }
            document.save(out)
        }
    }
}
