/*
 * Draws a ready-made heatmap bitmap stretched over the screen rectangle that its geographic
 * bounding box projects to, recomputed on each draw so it follows panning and zooming.
 */
package com.peltetra.app.geo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * An osmdroid [Overlay] that draws a pre-rendered [Bitmap] (K-Means thermal heatmap)
 * on top of the map tiles, geo-referenced by the provided [BoundingBox].
 */
class HeatmapOverlay(
    private val bitmap: Bitmap,
    private val boundingBox: BoundingBox
) : Overlay() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // Only the non-shadow pass draws, so the bitmap is painted once per frame.
        if (shadow) return

        val projection = mapView.projection

        val topLeft = projection.toPixels(
            GeoPoint(boundingBox.latNorth, boundingBox.lonWest), null
        )
        val bottomRight = projection.toPixels(
            GeoPoint(boundingBox.latSouth, boundingBox.lonEast), null
        )

        // The whole bitmap, given by the null source rect, is scaled into this rectangle, and
        // bitmap filtering smooths the stretching.
        val destRect = Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y)
        canvas.drawBitmap(bitmap, null, destRect, paint)
    }
}
