/*
 * Lets the user trace a sampling route with a finger over an osmdroid map of a lot, then creates a
 * sampling session from that route. Touch events on an overlay view collect screen pixels, which
 * are converted through the map projection into a live polyline while drawing. When the finger
 * lifts, the pixel path is resampled into equally spaced geographic points, which are shown as
 * numbered markers. Confirming writes the establishment, lot, session and points to the Room
 * database on a background coroutine, then opens GridSamplingActivity for the new session.
 */
package com.peltetra.app.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.peltetra.app.data.db.GrilloDatabase
import com.peltetra.app.data.models.Establishment
import com.peltetra.app.data.models.Lot
import com.peltetra.app.data.models.PointMeasurement
import com.peltetra.app.data.models.SamplingMode
import com.peltetra.app.data.models.SamplingSession
import com.peltetra.app.databinding.ActivityFingerPathDrawBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.config.Configuration
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import kotlin.math.hypot

class FingerPathDrawActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFingerPathDrawBinding
    private lateinit var database: GrilloDatabase

    private var establishmentName: String = ""
    private var lotName: String = ""
    private var hectares: Double = 0.0
    /**
     * Number of equally spaced points the traced line is split into; it also picks the sampling
     * mode when the session is saved.
     */
    private var targetPoints: Int = 20

    // Puntos geográficos del perímetro base para centrar el mapa
    private val polygonGeoPoints = mutableListOf<GeoPoint>()

    // Pixeles capturados por el dedo en pantalla sobre el MapView
    private val fingerPixelPoints = mutableListOf<Pair<Float, Float>>()

    // Puntos geográficos equidistantes calculados al soltar el dedo
    private val generatedGeoPoints = mutableListOf<GeoPoint>()

    /**
     * Markers currently on the map, kept so they can be removed without touching the lot polygon
     * or the drawn polyline.
     */
    private val generatedMarkers = mutableListOf<Marker>()
    /**
     * The polyline for the stroke in progress; it is replaced on every move, so at most one is on
     * the map at a time.
     */
    private var currentPolyline: Polyline? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid configuration is loaded before the layout is inflated, so the MapView is
        // created with these settings.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        binding = ActivityFingerPathDrawBinding.inflate(layoutInflater)
        setContentView(binding.root)

        database = GrilloDatabase.getDatabase(this, lifecycleScope)

        parseIntentExtras()
        setupMapView()
        setupTouchListener()

        binding.btnClose.setOnClickListener {
            finish()
        }

        binding.btnRedraw.setOnClickListener {
            resetFingerPath()
        }

        binding.btnConfirmPath.setOnClickListener {
            saveAndStartSampling()
        }
    }

    /**
     * The lot outline is read only when both coordinate arrays are present and the same length.
     * Otherwise the polygon list stays empty, the map falls back to a fixed center, and the saved
     * KML has no coordinates.
     */
    private fun parseIntentExtras() {
        establishmentName = intent.getStringExtra("ESTABLISHMENT_NAME") ?: "Establecimiento"
        lotName = intent.getStringExtra("LOT_NAME") ?: "Lote"
        hectares = intent.getDoubleExtra("HECTARES", 10.0)
        targetPoints = intent.getIntExtra("TARGET_POINTS", 20)

        val ptsLat = intent.getDoubleArrayExtra("POLYGON_POINTS_LAT")
        val ptsLng = intent.getDoubleArrayExtra("POLYGON_POINTS_LNG")
        if (ptsLat != null && ptsLng != null && ptsLat.size == ptsLng.size) {
            for (i in ptsLat.indices) {
                polygonGeoPoints.add(GeoPoint(ptsLat[i], ptsLng[i]))
            }
        }
    }

    private fun setupMapView() {
        val map = binding.mapView
        map.setMultiTouchControls(true)
        map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)

        // At least three vertices are needed to draw an area; with fewer, no outline is drawn and
        // no bounding box is computed.
        if (polygonGeoPoints.size >= 3) {
            // Pintar el contorno semitransparente del lote para referencia visual al fondo
            val polygon = Polygon(map).apply {
                points = polygonGeoPoints
                fillPaint.color = Color.parseColor("#3300FF00") // Verde sutil
                outlinePaint.color = Color.parseColor("#FF00FF00")
                outlinePaint.strokeWidth = 4f
            }
            map.overlays.add(polygon)

            // Centrar la cámara
            val bounds = BoundingBox.fromGeoPoints(polygonGeoPoints)
            // The zoom is posted so it runs after the map has been laid out and has a size to fit
            // the box into. It uses an 80 px margin and animates.
            map.post {
                map.zoomToBoundingBox(bounds, true, 80)
            }
        } else {
            // Punto genérico por defecto
            val start = GeoPoint(-34.6037, -58.3816)
            map.controller.setZoom(16.0)
            map.controller.setCenter(start)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupTouchListener() {
        // Touch coordinates come from the overlay view but are passed straight to the map's
        // projection, so the two views are treated as sharing the same pixel space.
        binding.drawOverlayView.setOnTouchListener { _, event ->
            when (event.action) {
                // A new touch discards the previous stroke and markers and disables confirmation
                // until a fresh route is generated on lift. The old polyline stays until the first
                // move replaces it.
                MotionEvent.ACTION_DOWN -> {
                    // Iniciar nuevo trazo
                    fingerPixelPoints.clear()
                    fingerPixelPoints.add(Pair(event.x, event.y))

                    // Limpiar marcadores viejos
                    clearGeneratedMarkers()
                    binding.btnConfirmPath.isEnabled = false
                    binding.tvStatus.text = "✍️ Trazando recorrido..."
                }
                MotionEvent.ACTION_MOVE -> {
                    // Guardar coordenadas de pantalla mientras se arrastra el dedo
                    fingerPixelPoints.add(Pair(event.x, event.y))
                    renderFingerPolylineOnMap()
                }
                MotionEvent.ACTION_UP -> {
                    // Guardar último punto
                    fingerPixelPoints.add(Pair(event.x, event.y))
                    renderFingerPolylineOnMap()
                    distributeEquidistantPoints()
                }
                else -> return@setOnTouchListener false
            }
            true
        }
    }

    /**
     * Every stored pixel is reprojected on each call, so the line stays in the right place on the
     * map even when the stroke is long.
     */
    private fun renderFingerPolylineOnMap() {
        val geoList = fingerPixelPoints.map { px ->
            binding.mapView.projection.fromPixels(px.first.toInt(), px.second.toInt()) as GeoPoint
        }

        // Quitar polilínea viva vieja para redibujar el trazo actual
        currentPolyline?.let {
            binding.mapView.overlays.remove(it)
        }

        val polyline = Polyline(binding.mapView).apply {
            setPoints(geoList)
            outlinePaint.color = Color.parseColor("#00E5FF") // Cian brillante
            outlinePaint.strokeWidth = 8f
        }
        currentPolyline = polyline
        binding.mapView.overlays.add(polyline)
        binding.mapView.invalidate()
    }

    /**
     * Resamples the traced pixel path by arc length. Segment lengths are summed, and point k is
     * placed at distance k·step along the path, with step = total/(targetPoints−1), so the first
     * and last points fall on the stroke's ends. Example: segments [80, 120] and 5 points give a
     * step of 50 px. Distance 50 lands in segment 0 at fraction 0.625, distance 100 lands in
     * segment 1 at 20/120, and distance 200 lands at fraction 1.0, the last pixel.
     */
    private fun distributeEquidistantPoints() {
        if (fingerPixelPoints.size < 2 || targetPoints <= 0) return

        // 1. Calcular la longitud total de la línea dibujada (en píxeles de pantalla)
        var totalLineLength = 0.0
        val segmentLengths = mutableListOf<Double>()

        for (i in 0 until fingerPixelPoints.size - 1) {
            val p1 = fingerPixelPoints[i]
            val p2 = fingerPixelPoints[i + 1]
            val dx = (p2.first - p1.first).toDouble()
            val dy = (p2.second - p1.second).toDouble()
            val len = hypot(dx, dy)
            segmentLengths.add(len)
            totalLineLength += len
        }

        // A tap with no movement, where every pixel is the same, has zero length and produces no
        // points.
        if (totalLineLength <= 0) return

        // 2. Longitud ideal entre cada uno de los N-1 saltos
        // A single point has no step and is placed at the stroke's start.
        val idealStep = if (targetPoints > 1) totalLineLength / (targetPoints - 1) else 0.0

        generatedGeoPoints.clear()

        // The segment index and accumulated length only move forward, because the target distances
        // increase with k. The whole resampling is therefore a single pass over the segments.
        var currentSegmentIdx = 0
        var currentLenAccum = 0.0
        var distanceToPlace = 0.0

        for (k in 0 until targetPoints) {
            distanceToPlace = k * idealStep

            // Avanzar por los segmentos hasta encontrar el que contenga la distancia buscada
            while (currentSegmentIdx < segmentLengths.size &&
                currentLenAccum + segmentLengths[currentSegmentIdx] < distanceToPlace) {
                currentLenAccum += segmentLengths[currentSegmentIdx]
                currentSegmentIdx++
            }

            // Floating-point rounding can make the final distance slightly larger than the summed
            // length, which walks past every segment. In that case the stroke's last pixel is
            // used.
            if (currentSegmentIdx >= segmentLengths.size) {
                // Borde exacto del final de la línea
                val lastPixel = fingerPixelPoints.last()
                val gp = binding.mapView.projection.fromPixels(lastPixel.first.toInt(), lastPixel.second.toInt()) as GeoPoint
                generatedGeoPoints.add(gp)
            } else {
                // Interpolar en pixeles dentro del segmento actual
                val segLen = segmentLengths[currentSegmentIdx]
                val residual = distanceToPlace - currentLenAccum
                // A zero-length segment, from a repeated touch sample, gives fraction 0 instead of
                // a division by zero.
                val fraction = if (segLen > 0) residual / segLen else 0.0

                val p1 = fingerPixelPoints[currentSegmentIdx]
                val p2 = fingerPixelPoints[currentSegmentIdx + 1]

                val interpolatedPixelX = p1.first + (p2.first - p1.first) * fraction
                val interpolatedPixelY = p1.second + (p2.second - p1.second) * fraction

                // Interpolated pixels are truncated to whole pixels before projecting, so each
                // point can be off by up to one pixel.
                val gp = binding.mapView.projection.fromPixels(interpolatedPixelX.toInt(), interpolatedPixelY.toInt()) as GeoPoint
                generatedGeoPoints.add(gp)
            }
        }

        renderGeneratedMarkers()
        binding.tvStatus.text = "✅ RUTA GENERADA: ${generatedGeoPoints.size} PUNTOS EQUIDISTANTES"
        binding.btnConfirmPath.isEnabled = true
    }

    /**
     * Existing markers are cleared first, so calling this again never leaves duplicate markers on
     * the map. Markers are numbered from 1 in path order.
     */
    private fun renderGeneratedMarkers() {
        clearGeneratedMarkers()

        generatedGeoPoints.forEachIndexed { index, geo ->
            val idx = index + 1
            val marker = Marker(binding.mapView).apply {
                position = geo
                title = "Punto #$idx"
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                icon = createNumberedPointDrawable(idx)
            }
            binding.mapView.overlays.add(marker)
            generatedMarkers.add(marker)
        }
        binding.mapView.invalidate()
    }

    /**
     * Builds a 48×48 bitmap icon: a filled circle, a white ring inset by 2 px so the stroke is not
     * clipped at the edge, and the number centered in the middle.
     */
    private fun createNumberedPointDrawable(number: Int): Drawable {
        val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Círculo Cián
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00E5FF")
            style = Paint.Style.FILL
        }
        canvas.drawCircle(24f, 24f, 24f, bgPaint)

        // Borde blanco
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 3f
        }
        canvas.drawCircle(24f, 24f, 22f, strokePaint)

        val txtPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#121D1E")
            textSize = 20f
            isFakeBoldText = true
            textAlign = Paint.Align.CENTER
        }
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline below
        // center by half the glyph height. For example, ascent −18.5 and descent 4.9 place the
        // baseline at 30.8.
        val textYOffset = 24f - ((txtPaint.descent() + txtPaint.ascent()) / 2)
        canvas.drawText(number.toString(), 24f, textYOffset, txtPaint)

        return BitmapDrawable(resources, bitmap)
    }

    private fun clearGeneratedMarkers() {
        generatedMarkers.forEach { binding.mapView.overlays.remove(it) }
        generatedMarkers.clear()
        binding.mapView.invalidate()
    }

    /**
     * Returns the screen to its initial state. The lot polygon overlay is kept, and only the
     * stroke, the generated points and their markers are removed.
     */
    private fun resetFingerPath() {
        fingerPixelPoints.clear()
        generatedGeoPoints.clear()
        clearGeneratedMarkers()
        currentPolyline?.let {
            binding.mapView.overlays.remove(it)
        }
        currentPolyline = null
        binding.btnConfirmPath.isEnabled = false
        binding.tvStatus.text = "Traza una línea con el dedo de principio a fin"
        binding.mapView.invalidate()
    }

    private fun saveAndStartSampling() {
        // Nothing is saved until a route has been generated. The button is disabled in that state,
        // and this check guards against a click anyway.
        if (generatedGeoPoints.isEmpty()) return
        // Disabled while saving, so a second tap adds no second lot; the save reads its own copy of
        // the points, which a new stroke may clear meanwhile.
        binding.btnConfirmPath.isEnabled = false
        val routePoints = generatedGeoPoints.toList()

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        val dateStr = sdf.format(Date())
        val estNoSpaces = establishmentName.replace(" ", "")
        val lotNoSpaces = lotName.replace(" ", "")
        // Spaces are removed from both names. The date's space becomes an underscore and its
        // colons are dropped, giving a name of the form establishment_lot_yyyy-MM-dd_HHmm.
        val sessionName = "${estNoSpaces}_${lotNoSpaces}_${dateStr.replace(" ", "_").replace(":", "")}"

        val kmlData = buildKmlString(polygonGeoPoints)
        val defaultProfileId = 1L

        lifecycleScope.launch(Dispatchers.IO) {
            val dao = database.grilloDao()
            val establishments = dao.getAllEstablishments()
            // An existing establishment is reused when its name matches case-insensitively;
            // otherwise a new one is inserted. A new lot row is inserted on every save.
            var estId = establishments.find { it.name.equals(establishmentName, ignoreCase = true) }?.id

            if (estId == null) {
                estId = dao.insertEstablishment(Establishment(name = establishmentName))
            }

            val lotId = dao.insertLot(
                Lot(
                    establishmentId = estId,
                    name = lotName,
                    geoJsonPolygon = kmlData,
                    areaHectares = hectares
                )
            )

            // The mode depends on the requested target count, not on how many points were actually
            // generated.
            val mode = if (targetPoints >= 20) SamplingMode.KMEANS else SamplingMode.SIMPLIFICADO
            val sessionId = dao.insertSession(
                SamplingSession(
                    lotId = lotId,
                    // The active profile, which may no longer be the first one stored.
                    calibrationProfileId = dao.getDefaultProfile()?.id ?: defaultProfileId,
                    dateTimeFormatted = dateStr,
                    autogeneratedName = sessionName,
                    targetPointCount = routePoints.size,
                    samplingMode = mode
                )
            )

            // Insertar todos los puntos calculados a mano
            val pointsList = routePoints.mapIndexed { idx, geo ->
                PointMeasurement(
                    sessionId = sessionId,
                    sequenceOrder = idx + 1,
                    latitude = geo.latitude,
                    longitude = geo.longitude
                )
            }
            dao.insertPoints(pointsList)

            // UI work and navigation go back to the main thread. This activity finishes after
            // launching, so going back does not return to the drawing screen.
            withContext(Dispatchers.Main) {
                Toast.makeText(this@FingerPathDrawActivity, "Muestreo Creado Exitosamente", Toast.LENGTH_SHORT).show()
                // Iniciar el mapa dinámico
                val intent = Intent(this@FingerPathDrawActivity, GridSamplingActivity::class.java).apply {
                    putExtra("SESSION_ID", sessionId)
                    putExtra("ESTABLISHMENT_NAME", establishmentName)
                    putExtra("LOT_NAME", lotName)
                    putExtra("HECTARES", hectares)
                    putExtra("TARGET_POINTS", routePoints.size)
                    putExtra("POLYGON_POINTS_LAT", polygonGeoPoints.map { it.latitude }.toDoubleArray())
                    putExtra("POLYGON_POINTS_LNG", polygonGeoPoints.map { it.longitude }.toDoubleArray())
                }
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Writes the lot outline as a KML 2.2 Polygon. Each coordinate is written as longitude,
     * latitude, altitude, the order KML expects. The first vertex is repeated at the end because a
     * LinearRing must be closed.
     */
    private fun buildKmlString(pointsList: List<GeoPoint>): String {
        val coordsBuilder = StringBuilder()
        pointsList.forEach { pt ->
            coordsBuilder.append("${pt.longitude},${pt.latitude},0\n")
        }
        if (pointsList.isNotEmpty()) {
            val first = pointsList.first()
            coordsBuilder.append("${first.longitude},${first.latitude},0\n")
        }
        val coordinatesText = coordsBuilder.toString()

        return """<?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2">
  <Document>
    <name>PoligonoSinGrilla</name>
    <Placemark>
      <name>Lote</name>
      <Polygon>
        <outerBoundaryIs>
          <LinearRing>
            <coordinates>
$coordinatesText            </coordinates>
          </LinearRing>
        </outerBoundaryIs>
      </Polygon>
    </Placemark>
  </Document>
</kml>"""
    }

}
