/*
 * Draws a rounded card showing a geographic polygon, a walked trail, measurement dots and the
 * user's position, all projected into the view's pixels. Callers push data through setPolygon,
 * updateUserLocation and addMeasurementPoint, and each stores into a list and calls invalidate. On
 * every draw, onDraw rebuilds a bounding box over the polygon and the user location. It then maps
 * latitude and longitude linearly to pixels with one shared scale. Only the card background is
 * drawn until the polygon has at least three points.
 */
package com.peltetra.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.location.Location
import android.util.AttributeSet
import android.view.View
import kotlin.math.max
import kotlin.math.min
import org.osmdroid.util.GeoPoint

class PolygonTrackingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val polygonGeoPoints = mutableListOf<GeoPoint>()
    /**
     * Every location update is appended here in arrival order, and updateUserLocation caps the
     * list at 500 entries.
     */
    private val walkedTrail = mutableListOf<GeoPoint>()
    private val measurementPoints = mutableListOf<GeoPoint>()
    private var currentUserLocation: Location? = null

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E6081012") // Translucent deep graphite
        style = Paint.Style.FILL
    }

    private val cardBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#33FFFFFF") // Soft glowing border outline
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }

    private val polygonFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#2600E5FF") // Turquoise field tint
        style = Paint.Style.FILL
    }

    private val polygonStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#00E5FF") // Cyan boundary line
        style = Paint.Style.STROKE
        strokeWidth = 5f
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    private val vertexPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFD600") // Gold vertices
        style = Paint.Style.FILL
    }

    private val trailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#80FFFFFF") // Translucent white footprint trail
        style = Paint.Style.STROKE
        strokeWidth = 4f
        pathEffect = DashPathEffect(floatArrayOf(10f, 10f), 0f)
    }

    private val userGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4D38FF75") // Neon emerald glow
        style = Paint.Style.FILL
    }

    private val userDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#38FF75") // Emerald user dot
        style = Paint.Style.FILL
    }

    private val userBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }

    private val measurementPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF8C00") // Orange measurement markers
        style = Paint.Style.FILL
    }

    /**
     * Replaces the whole polygon rather than appending to it. A list with fewer than three points
     * makes onDraw stop after the card background.
     */
    fun setPolygon(points: List<GeoPoint>) {
        polygonGeoPoints.clear()
        polygonGeoPoints.addAll(points)
        invalidate()
    }

    /**
     * Stores the latest position and also appends it to the trail, so a repeated position still
     * counts toward the 500-point cap.
     */
    fun updateUserLocation(location: Location) {
        currentUserLocation = location
        walkedTrail.add(GeoPoint(location.latitude, location.longitude))
        
        // Cap the trail at 500 points, dropping the oldest
        if (walkedTrail.size > 500) {
            // Only one point is removed per call, but each call adds exactly one, so the list
            // never grows past 500. removeAt(0) shifts every remaining element down.
            walkedTrail.removeAt(0)
        }
        invalidate()
    }

    /**
     * Measurement points are only ever added by this class, never trimmed or cleared.
     */
    fun addMeasurementPoint(lat: Double, lng: Double) {
        measurementPoints.add(GeoPoint(lat, lng))
        invalidate()
    }

    private val cardBounds = RectF()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The card fills the whole view, and onDraw reads these bounds, so any draw before the
        // first size change paints an empty rect.
        cardBounds.set(0f, 0f, w.toFloat(), h.toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cornerRadius = 24f
        canvas.drawRoundRect(cardBounds, cornerRadius, cornerRadius, backgroundPaint)
        canvas.drawRoundRect(cardBounds, cornerRadius, cornerRadius, cardBorderPaint)

        // With fewer than three points there is no area to fill. This check also stops the minOf
        // and maxOf calls below from throwing on an empty list.
        if (polygonGeoPoints.size < 3) return

        val padding = 36f
        val viewWidth = width.toFloat() - padding * 2
        val viewHeight = height.toFloat() - padding * 2
        // Uses 36 pixels of padding on every side, so a view narrower or shorter than 72 pixels
        // skips all map drawing.
        if (viewWidth <= 0 || viewHeight <= 0) return

        // 1. Determine Bounding Box (including the user's position)
        val minLat = polygonGeoPoints.minOf { it.latitude }.let { min(it, currentUserLocation?.latitude ?: it) }
        // The user location widens the box so the marker stays in view. Trail and measurement
        // points are not included, so they can land outside the card.
        val maxLat = polygonGeoPoints.maxOf { it.latitude }.let { max(it, currentUserLocation?.latitude ?: it) }
        val minLng = polygonGeoPoints.minOf { it.longitude }.let { min(it, currentUserLocation?.longitude ?: it) }
        val maxLng = polygonGeoPoints.maxOf { it.longitude }.let { max(it, currentUserLocation?.longitude ?: it) }

        // The floor of 0.00001 degrees avoids dividing by zero when every point shares one
        // latitude or longitude.
        val latSpan = max(maxLat - minLat, 0.00001)
        val lngSpan = max(maxLng - minLng, 0.00001)

        val scaleX = viewWidth / lngSpan
        val scaleY = viewHeight / latSpan
        // Taking the smaller scale keeps both axes at the same pixels per degree, with no
        // per-latitude correction. Example: lngSpan 0.002 and latSpan 0.001 in a 600 by 400 area
        // give scaleX 300000 and scaleY 400000, so the scale is 300000 and the scaled spans are
        // 600 by 300.
        val scale = min(scaleX, scaleY)

        val scaledLatSpan = latSpan * scale
        val scaledLngSpan = lngSpan * scale

        // Centers the scaled box within the spare space on the axis that did not set the scale. In
        // the example above, offsetX is 36 and offsetY is 36 + (400 - 300) / 2 = 86.
        val offsetX = padding + (viewWidth - scaledLngSpan) / 2f
        val offsetY = padding + (viewHeight - scaledLatSpan) / 2f

        fun toScreenX(lng: Double): Float = (offsetX + (lng - minLng) * scale).toFloat()
        // Latitude is subtracted from maxLat because screen y grows downward while latitude grows
        // northward.
        fun toScreenY(lat: Double): Float = (offsetY + (maxLat - lat) * scale).toFloat()

        // 2. Draw Boundary Polygon
        val boundaryPath = Path()
        polygonGeoPoints.forEachIndexed { index, pt ->
            val x = toScreenX(pt.longitude)
            val y = toScreenY(pt.latitude)
            if (index == 0) {
                boundaryPath.moveTo(x, y)
            } else {
                boundaryPath.lineTo(x, y)
            }
        }
        // close() joins the last vertex back to the first, so the input list need not repeat its
        // first point.
        boundaryPath.close()
        canvas.drawPath(boundaryPath, polygonFillPaint)
        canvas.drawPath(boundaryPath, polygonStrokePaint)

        // Draw Vertices
        polygonGeoPoints.forEach { pt ->
            canvas.drawCircle(toScreenX(pt.longitude), toScreenY(pt.latitude), 6f, vertexPaint)
        }

        // 3. Draw Walked/Recording Trail
        if (walkedTrail.size > 1) {
            val trailPath = Path()
            walkedTrail.forEachIndexed { idx, pt ->
                val x = toScreenX(pt.longitude)
                val y = toScreenY(pt.latitude)
                if (idx == 0) {
                    trailPath.moveTo(x, y)
                } else {
                    trailPath.lineTo(x, y)
                }
            }
            canvas.drawPath(trailPath, trailPaint)
        }

        // 4. Draw Measurement Dots
        measurementPoints.forEach { pt ->
            canvas.drawCircle(toScreenX(pt.longitude), toScreenY(pt.latitude), 8f, measurementPaint)
        }

        // 5. Render User Position Marker
        currentUserLocation?.let { loc ->
            val ux = toScreenX(loc.longitude)
            val uy = toScreenY(loc.latitude)
            
            // Draw order sets the layering: glow first, then the filled dot, then the white ring
            // on top at the same radius.
            canvas.drawCircle(ux, uy, 20f, userGlowPaint)
            canvas.drawCircle(ux, uy, 10f, userDotPaint)
            canvas.drawCircle(ux, uy, 10f, userBorderPaint)
        }
    }
}
