/*
 * Renders an album into a multi-page PDF in the app cache and returns the file, or null if writing
 * fails. One PdfDocument, the current page's canvas and a running currentY carry state through a
 * centered title, an optional full-width map and a grid of photos decoded from content URIs. Pages
 * are added when a row would overflow.
 */
package com.galvania.travel_log.util.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import com.galvania.travel_log.data.local.model.Album
import com.galvania.travel_log.data.local.model.Photo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 앨범 내보내기용 PDF 생성기.
 * 지도 스냅샷과 여행 사진 격자, 제목을 포함하는 PDF를 생성합니다.
 */
object PdfGenerator {

    fun generateTravelLogPdf(
        context: Context,
        album: Album,
        photos: List<Photo>,
        mapSnapshot: Bitmap?
    ): File? {
        val pdfDocument = PdfDocument()
        val pageWidth = 792
        val pageHeight = 1120
        var pageNumber = 1
        val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
        var page = pdfDocument.startPage(pageInfo)
        var canvas: Canvas = page.canvas

        val paint = Paint()
        val margin = 40f
        var currentY = margin

        // 제목
        paint.textSize = 32f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(album.title, pageWidth / 2f, currentY, paint)
        currentY += 60f

        // 지도 스냅샷
        if (mapSnapshot != null) {
            val mapWidth = pageWidth - (margin * 2).toInt()
            // Height keeps the snapshot's aspect ratio: a 1000x500 map at the 712-pixel content
            // width (792 minus two 40 margins) becomes 712x356.
            val mapHeight = mapWidth * mapSnapshot.height / mapSnapshot.width
            
            // 지도 크기 조절 (비율 유지)
            val scaledMap = Bitmap.createScaledBitmap(mapSnapshot, mapWidth, mapHeight, true)
            canvas.drawBitmap(scaledMap, margin, currentY, null)
            currentY += scaledMap.height + margin
        }

        // 사진 그리드 (최대 3열)
        val photoSize = 180
        val spacing = 20
        var currentX = margin

        photos.forEach { photo ->
            // A row that would run past the bottom margin starts a new page.
            if (currentY + photoSize > pageHeight - margin) {
                pdfDocument.finishPage(page)
                page = pdfDocument.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, ++pageNumber).create())
                canvas = page.canvas
                // currentX needs no reset, since currentY only grows after a row wraps and
                // currentX is back at the margin.
                currentY = margin
            }
            // A photo whose stream throws IOException is skipped before currentX advances, so the
            // next photo takes its slot.
            try {
                context.contentResolver.openInputStream(Uri.parse(photo.uri))?.use { inputStream ->
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    if (bitmap != null) {
                        val scaledPhoto = Bitmap.createScaledBitmap(bitmap, photoSize, photoSize, true)
                        canvas.drawBitmap(scaledPhoto, currentX, currentY, null)
                        
                        // createScaledBitmap can return the source itself when sizes match, and
                        // recycling both would recycle one bitmap twice.
                        if (scaledPhoto != bitmap) {
                            scaledPhoto.recycle()
                        }
                        bitmap.recycle()
                    }
                }
            } catch (e: IOException) {
                // 이미지 읽기 실패 시 건너뜀
                return@forEach
            }

            currentX += photoSize + spacing
            // With x starting at 40 and stepping 200, photos at 40, 240 and 440 fit, but
            // 640+180=820 exceeds 792, so rows hold three.
            if (currentX + photoSize > pageWidth) {
                currentX = margin
                currentY += photoSize + spacing
            }
        }

        // The last page must be finished before writeTo.
        pdfDocument.finishPage(page)

        val outputDir = File(context.cacheDir, "exports")
        outputDir.mkdirs()
        // Characters other than Hangul syllables, ASCII letters, digits, dot, underscore, space
        // and hyphen become underscores, so "Paris/Rome" yields "Paris_Rome.pdf". A blank result
        // falls back to a fixed name.
        val fileName = "${album.title.replace(Regex("[^가-힣a-zA-Z0-9._ -]"), "_").trim().ifEmpty { "여행기록" }}.pdf"
        val outputFile = File(outputDir, fileName)

        return try {
            FileOutputStream(outputFile).use { pdfDocument.writeTo(it) }
            pdfDocument.close()
            outputFile
        } catch (e: IOException) {
            pdfDocument.close()
            null
        }
    }
}
