/*
 * Draws a photo journey on an osmdroid MapView and, separately, frames the camera on it.
 * renderTravelTrail rebuilds all overlays on each call, in drawing order: a pale casing, a blue
 * line over the part of the path that progress reveals, the green full route, one labelled marker
 * per photo, then optional highlight rings for a selected photo and a selected trail point.
 * journeyMarker paints every marker icon as a bitmap circle with a centred label. fitTravelTrail
 * only moves the camera, so it is called independently of rendering.
 */
package com.galvania.travel_log.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

fun MapView.renderTravelTrail(
    photoPoints: List<GeoPoint>,
    routedPoints: List<GeoPoint>,
    context: Context,
    progress: Float = 1f,
    selectedPhotoIndex: Int? = null,
    selectedTrailPoint: GeoPoint? = null,
    onPhotoSelected: ((Int) -> Unit)? = null
) {
    // Clearing first makes each call a full replacement of every overlay, and an empty photo list
    // leaves the map blank.
    overlays.clear()
    if (photoPoints.isEmpty()) return

    // Routed points draw the line when given; otherwise the photos are joined directly in list
    // order.
    val pathPoints = routedPoints.ifEmpty { photoPoints }
    if (pathPoints.size > 1) {
        val casing = Polyline().apply {
            setPoints(pathPoints)
            outlinePaint.color = Color.argb(70, 255, 255, 255)
            outlinePaint.strokeWidth = 18f
        }
        overlays.add(casing)

        // With 5 points and progress 0.5, 4 * 0.5 = 2, so 3 points show; progress 0 gives 1 point,
        // which is skipped below because a line needs two.
        val visibleCount = (((pathPoints.lastIndex) * progress.coerceIn(0f, 1f)).toInt() + 1)
            .coerceIn(1, pathPoints.size)
        if (visibleCount > 1) {
            val progressPath = Polyline().apply {
                setPoints(pathPoints.take(visibleCount))
                outlinePaint.color = Color.rgb(20, 108, 148)
                outlinePaint.strokeWidth = 11f
            }
            overlays.add(progressPath)
        }

        // Added after the 11px blue line, this 9px green route covers it, leaving a 1px blue rim
        // on each side of the revealed stretch.
        val route = Polyline().apply {
            setPoints(pathPoints)
            outlinePaint.color = Color.rgb(31, 112, 92)
            outlinePaint.strokeWidth = 9f
        }
        overlays.add(route)
    }

    photoPoints.forEachIndexed { index, point ->
        val marker = Marker(this).apply {
            position = point
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            // Labels are 1-based, so index 2 shows "3"; with a single photo, index 0 takes the
            // first branch and shows "S".
            val label = when (index) {
                0 -> "S"
                photoPoints.lastIndex -> "F"
                else -> (index + 1).toString()
            }
            val color = when (index) {
                0 -> Color.rgb(25, 118, 210)
                photoPoints.lastIndex -> Color.rgb(217, 83, 79)
                else -> Color.rgb(245, 158, 11)
            }
            icon = journeyMarker(context, label, color)
            title = when (index) {
                0 -> "여행 시작"
                photoPoints.lastIndex -> "여행 마침"
                else -> "${index + 1}번째 추억"
            }
            // Photos after the selected one are dimmed; with no selection, all are fully opaque.
            alpha = if (selectedPhotoIndex == null || index <= selectedPhotoIndex) 1f else 0.38f
            setOnMarkerClickListener { _, _ ->
                onPhotoSelected?.invoke(index)
                true
            }
        }
        overlays.add(marker)
    }

    // getOrNull skips the ring for an out-of-range index, though dimming above still uses that
    // index.
    selectedPhotoIndex?.let { selected ->
        photoPoints.getOrNull(selected)?.let { point ->
            overlays.add(
                Marker(this).apply {
                    position = point
                    // A centre anchor puts the ring on the point itself, unlike the photo pins
                    // anchored at their bottom.
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    icon = journeyMarker(context, "●", Color.rgb(20, 108, 148), size = 78)
                }
            )
        }
    }

    selectedTrailPoint?.let { point ->
        overlays.add(
            Marker(this).apply {
                position = point
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                icon = journeyMarker(context, "●", Color.rgb(20, 108, 148), size = 78)
            }
        )
    }

    invalidate()
}

fun MapView.fitTravelTrail(points: List<GeoPoint>) {
    // Posting defers the move to the view's message queue, so it can run once the view has been
    // sized; an empty list leaves the camera unchanged.
    post {
        when {
            points.size > 1 -> {
                // The 96 is border padding in pixels, and false skips animation.
                zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false, 96)
            }
            points.size == 1 -> {
                controller.setCenter(points.first())
                // A single point has no box extent, so a fixed zoom is used.
                controller.setZoom(14.5)
            }
        }
    }
}

private fun journeyMarker(
    context: Context,
    label: String,
    color: Int,
    size: Int = 64
): BitmapDrawable {
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.WHITE
        // Multi-character labels such as "12" get smaller text to fit the circle.
        textSize = if (label.length > 1) 22f else 26f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }

    // At size 64 the radius is 26.88, so the circle and its 4px stroke stay inside the 32px
    // half-width.
    val radius = size * 0.42f
    canvas.drawCircle(size / 2f, size / 2f, radius, fill)
    canvas.drawCircle(size / 2f, size / 2f, radius, stroke)
    // ascent is negative, so subtracting half of descent plus ascent moves the baseline down until
    // the glyphs are centred vertically.
    val textY = (size / 2f) - ((text.descent() + text.ascent()) / 2f)
    canvas.drawText(label, size / 2f, textY, text)
    return BitmapDrawable(context.resources, bitmap)
}
