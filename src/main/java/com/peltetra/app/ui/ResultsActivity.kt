/*
 * Shows the results of one measurement session. It reads the session's point measurements from the
 * database, computes average height and average and total dry-matter offer, and draws them on an
 * offline osmdroid map. onCreate reads the Intent extras and sets up the views, then
 * loadSessionData works on the IO dispatcher, filling the shared fields pointMeasurements and
 * polygonGeoPoints. It then switches to Main to update the text and call renderMapOverlays. With
 * at least 20 points, the values are clustered by KMeansClustering and, when a polygon with three
 * or more vertices is found, turned into a heatmap bitmap; otherwise single points are drawn as
 * dots. The CSV export reuses the same pointMeasurements list.
 */
package com.peltetra.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.peltetra.app.data.db.GrilloDatabase
import com.peltetra.app.data.models.PointMeasurement
import com.peltetra.app.databinding.ActivityResultsBinding
import com.peltetra.app.geo.HeatmapGenerator
import com.peltetra.app.geo.HeatmapOverlay
import com.peltetra.app.geo.HeatmapResult
import com.peltetra.app.geo.KmzParser
import com.peltetra.app.math.KMeansClustering
import java.io.OutputStream
import java.text.DecimalFormat
import java.text.NumberFormat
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

/**
 * All background work runs in lifecycleScope, so the loading and export coroutines are cancelled
 * when the activity is destroyed.
 */
class ResultsActivity : AppCompatActivity() {

    lateinit var binding: ActivityResultsBinding
    private lateinit var database: GrilloDatabase
    
    /**
     * Stays 0 when the Intent has no SESSION_ID extra, and the DAO is then queried with 0.
     */
    private var sessionId: Long = 0
    private var establishmentName: String = ""
    private var lotName: String = ""
    /**
     * The area in hectares multiplies the average kg MS/ha into the total offer, both on screen
     * and in the CSV; without the extra it stays 0.0, so the total is zero.
     */
    var hectares: Double = 0.0
    private var polygonUriStr: String? = null
    /**
     * Vertices filled by loadPolygonCoordinates, which clears and refills the list only when a
     * source yields points; renderMapOverlays reads it for the outline and the camera bounds.
     */
    private val polygonGeoPoints = mutableListOf<GeoPoint>()
    /**
     * Sorted by sequenceOrder and empty until loadSessionData assigns it, which is why the export
     * button checks it first.
     */
    private var pointMeasurements: List<PointMeasurement> = emptyList()

    // Formateadores en español argentino (coma decimal)
    val arDecimalFormat = NumberFormat.getInstance(Locale("es", "AR")) as DecimalFormat
    /**
     * Both formatters use the es-AR locale, so grouping uses a dot and decimals use a comma: with
     * the patterns set in init, 1234.56 shows as 1.234,6 and 2200 as 2.200.
     */
    val arIntegerFormat = NumberFormat.getInstance(Locale("es", "AR")) as DecimalFormat

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started; a null uri means the file picker was cancelled, and nothing is written.
     */
    private val createDocumentLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri -> if (uri != null) writeCsvToUri(uri) }

    /**
     * Runs after the property initializers above, so both formatters already exist; the patterns
     * give one decimal for heights and hectares and none for kg values.
     */
    init {
        arDecimalFormat.applyPattern("#,##0.0")
        arIntegerFormat.applyPattern("#,##0")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The osmdroid settings are loaded before inflation so that the map view created by the
        // layout sees them.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))

        binding = ActivityResultsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        database = GrilloDatabase.getDatabase(this, lifecycleScope)

        // Recibir datos del Intent
        sessionId = intent.getLongExtra("SESSION_ID", 0)
        establishmentName = intent.getStringExtra("ESTABLISHMENT_NAME") ?: "Establecimiento"
        lotName = intent.getStringExtra("LOT_NAME") ?: "Lote"
        hectares = intent.getDoubleExtra("HECTARES", 0.0)
        polygonUriStr = intent.getStringExtra("POLYGON_URI")

        // Order matters: the header, map and buttons are set up before loadSessionData, whose Main
        // block writes to these bindings and to the map.
        setupHeader()
        setupMapView()
        setupButtons()
        loadSessionData()
    }

    private fun setupHeader() {
        binding.tvHeaderSubtitle.text = "$establishmentName • $lotName"
        binding.btnBack.setOnClickListener { finish() }
    }

    private fun setupMapView() {
        // Mapa sin conexión y sin capa de baldosas
        binding.mapViewResults.setUseDataConnection(false)
        binding.mapViewResults.overlayManager.tilesOverlay.isEnabled = false
        binding.mapViewResults.setMultiTouchControls(true)
        binding.mapViewResults.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
    }

    private fun setupButtons() {
        binding.btnExportCsv.setOnClickListener {
            // Blocks export while the list is still empty, either before loading has finished or
            // for a session without points.
            if (pointMeasurements.isEmpty()) {
                Toast.makeText(this, "No hay mediciones para exportar.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Spaces become underscores: establishment La Loma with lot 3 gives
            // Grillo360_La_Loma_3_MapaCalor.csv as the suggested name.
            val csvName = "Grillo360_${establishmentName.replace(" ", "_")}_${lotName.replace(" ", "_")}_MapaCalor.csv"
            createDocumentLauncher.launch(csvName)
        }

        binding.btnBackHome.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java).apply {
                // CLEAR_TOP returns to an existing MainActivity and finishes the screens above it,
                // so the results screen does not stay on the back stack.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
            finish()
        }
    }

    private fun loadSessionData() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher because it reads the database; sorting by sequenceOrder
            // fixes the order of the CSV rows and of the marker numbers.
            pointMeasurements = database.grilloDao().getPointsBySession(sessionId).sortedBy { it.sequenceOrder }
            
            // Intentar cargar el polígono de la superficie medida
            loadPolygonCoordinates()

            // Polygon loading must finish before this point, because the heatmap step below
            // depends on polygonGeoPoints. The size checks keep empty sessions at 0.0 instead of
            // the NaN that average() returns for an empty list.
            val totalPoints = pointMeasurements.size
            val avgHeight = if (totalPoints > 0) pointMeasurements.map { it.compressedHeightCm }.average() else 0.0
            val avgOffer = if (totalPoints > 0) pointMeasurements.map { it.calculatedKgMsHa }.average() else 0.0
            // The mean per-hectare value times the area: for example, 1800 kg MS/ha over 12.5 ha
            // gives 22500 kg MS.
            val totalOffer = avgOffer * hectares

            // Calcular K-Means si hay 20 o más puntos
            val kmeansResult = if (totalPoints >= 20) {
                KMeansClustering.processKMeans(pointMeasurements)
            } else {
                null
            }

            // El mapa de calor requiere además un polígono válido
            var heatmapResult: HeatmapResult? = null
            // The heatmap needs both a clustering result and a shape with at least three vertices;
            // otherwise heatmapResult stays null and renderMapOverlays draws the single points
            // instead.
            if (kmeansResult != null && polygonGeoPoints.size >= 3) {
                heatmapResult = HeatmapGenerator.generateKMeansHeatmap(polygonGeoPoints, pointMeasurements, kmeansResult)
            }

            withContext(Dispatchers.Main) {
                // Actualizar paneles numéricos de resumen
                binding.tvTotalPointsBadge.text = "$totalPoints pts"
                // toInt truncates, so an average of 1849.9 shows as 1.849.
                binding.tvAvgAvailability.text = "${arIntegerFormat.format(avgOffer.toInt())} kg MS/ha"
                binding.tvTotalOffer.text = "${arIntegerFormat.format(totalOffer.toInt())} kg MS"
                binding.tvAvgHeight.text = "Altura Media: ${arDecimalFormat.format(avgHeight)} cm"
                binding.tvHectares.text = "Superficie: ${arDecimalFormat.format(hectares)} ha"

                // Leyenda de colores
                if (kmeansResult != null) {
                    binding.cardLegend.visibility = View.VISIBLE

                    // Class limits lie halfway between adjacent centroids: with centroids of 1200,
                    // 1800 and 2600 kg/ha, the legend reads below 1.500, 1.500 - 2.200, and above
                    // 2.200.
                    val threshold1 = (kmeansResult.centroidLow + kmeansResult.centroidMid) / 2.0
                    val threshold2 = (kmeansResult.centroidMid + kmeansResult.centroidHigh) / 2.0

                    binding.tvLegendLow.text = "Baja: < ${arIntegerFormat.format(threshold1.toInt())} kg/ha"
                    binding.tvLegendMid.text = "Media: ${arIntegerFormat.format(threshold1.toInt())} - ${arIntegerFormat.format(threshold2.toInt())} kg/ha"
                    binding.tvLegendHigh.text = "Alta: > ${arIntegerFormat.format(threshold2.toInt())} kg/ha"
                } else {
                    binding.cardLegend.visibility = View.GONE
                }

                // Renderizar Mapa
                renderMapOverlays(heatmapResult)
            }
        }
    }

    /**
     * Tries three sources in order and stops at the first that yields points: the KMZ URI from the
     * Intent, then the parallel latitude and longitude arrays from the Intent, then the polygon
     * reference stored on the session's lot. Parse failures and empty results fall through to the
     * next source; if every source fails, the list keeps what it held before.
     */
    private suspend fun loadPolygonCoordinates() {
        // 1. Intentar cargar desde URI pasado por el Intent
        if (!polygonUriStr.isNullOrBlank()) {
            try {
                val uri = Uri.parse(polygonUriStr)
                val points = KmzParser.parseKmzPolygon(this, uri)
                if (points.isNotEmpty()) {
                    polygonGeoPoints.clear()
                    polygonGeoPoints.addAll(points)
                    return
                }
            } catch (e: Exception) {
                // Seguir al siguiente método
            }
        }

        // 2. Intentar cargar desde coordenadas pasadas por el Intent
        val latArray = intent.getDoubleArrayExtra("POLYGON_POINTS_LAT")
        val lngArray = intent.getDoubleArrayExtra("POLYGON_POINTS_LNG")
        // The arrays are used only when both exist, are non-empty and have equal length, so each
        // index pairs a latitude with its longitude.
        if (latArray != null && lngArray != null && latArray.size == lngArray.size && latArray.isNotEmpty()) {
            polygonGeoPoints.clear()
            for (i in latArray.indices) {
                polygonGeoPoints.add(GeoPoint(latArray[i], lngArray[i]))
            }
            return
        }

        // 3. Intentar recuperar de la base de datos a través de la sesión y el lote
        val session = database.grilloDao().getSessionById(sessionId)
        if (session != null) {
            val lot = database.grilloDao().getLotById(session.lotId)
            if (lot?.geoJsonPolygon != null) {
                try {
                    // The stored geoJsonPolygon value is parsed as a URI and read with the same
                    // KMZ parser as the Intent URI.
                    val uri = Uri.parse(lot.geoJsonPolygon)
                    val points = KmzParser.parseKmzPolygon(this, uri)
                    if (points.isNotEmpty()) {
                        polygonGeoPoints.clear()
                        polygonGeoPoints.addAll(points)
                    }
                } catch (e: Exception) {
                    // Falló parsear
                }
            }
        }
    }

    fun renderMapOverlays(heatmapResult: HeatmapResult?) {
        // Clearing first means that a repeated call replaces the overlays instead of stacking
        // them.
        binding.mapViewResults.overlays.clear()

        // 1. Superponer Heatmap Overlay de K-Means si se generó
        if (heatmapResult != null) {
            // Added first so that the polygon outline and any markers added later are drawn on top
            // of the heatmap bitmap.
            val heatmapOverlay = HeatmapOverlay(heatmapResult.bitmap, heatmapResult.boundingBox)
            binding.mapViewResults.overlays.add(heatmapOverlay)
        }

        // 2. Añadir la superficie medida (polígono)
        if (polygonGeoPoints.isNotEmpty()) {
            val polygon = Polygon(binding.mapViewResults)
            polygon.points = polygonGeoPoints
            
            // Si hay mapa de calor superpuesto, dejamos el relleno transparente para ver el degradado
            // Si no hay mapa de calor, lo pintamos de verde semitransparente
            if (heatmapResult != null) {
                polygon.fillPaint.color = Color.TRANSPARENT
            } else {
                // An ARGB value with alpha byte 0x40, about a quarter opacity, so the area under
                // the green fill stays visible.
                polygon.fillPaint.color = 0x402E7D32
            }
            
            polygon.outlinePaint.color = Color.parseColor("#FF8C00")
            polygon.outlinePaint.strokeWidth = 6f
            binding.mapViewResults.overlays.add(polygon)
        }

        // 3. Si no hay heatmap, graficar los puntos aislados
        if (heatmapResult == null) {
            for (m in pointMeasurements) {
                // Measurements with a latitude or longitude of exactly 0.0 get no marker.
                if (m.latitude == 0.0 || m.longitude == 0.0) continue
                
                val pointMarker = Marker(binding.mapViewResults)
                pointMarker.position = GeoPoint(m.latitude, m.longitude)
                pointMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                pointMarker.icon = createPointDotDrawable()
                // The title pairs the sequence number with the truncated value, for example #7:
                // 1.850 kg/ha.
                pointMarker.title = "#${m.sequenceOrder}: ${arIntegerFormat.format(m.calculatedKgMsHa.toInt())} kg/ha"
                binding.mapViewResults.overlays.add(pointMarker)
            }
        }

        // 4. Encuadrar la cámara del mapa sobre los límites del polígono o de los puntos
        if (polygonGeoPoints.isNotEmpty()) {
            // The camera bounds come from the polygon's extreme coordinates; osmdroid's
            // BoundingBox takes north, east, south and west in that order.
            val minLat = polygonGeoPoints.minOf { it.latitude }
            val maxLat = polygonGeoPoints.maxOf { it.latitude }
            val minLng = polygonGeoPoints.minOf { it.longitude }
            val maxLng = polygonGeoPoints.maxOf { it.longitude }

            val boundingBox = BoundingBox(maxLat, maxLng, minLat, minLng)
            // Posted to the view's queue, so the zoom runs on a later main-thread pass, after
            // layout has had the chance to size the map; 80 is the border in pixels. If zooming
            // throws, the map is centered on the first vertex instead.
            binding.mapViewResults.post {
                try {
                    binding.mapViewResults.zoomToBoundingBox(boundingBox, true, 80)
                } catch (e: Exception) {
                    binding.mapViewResults.controller.setCenter(polygonGeoPoints[0])
                }
            }
        } else if (pointMeasurements.isNotEmpty()) {
            // Without a polygon, the bounds are taken from the measurements that have a marker,
            // or from all when none has, with the same posting and fallback as above.
            val located = pointMeasurements.filter { it.latitude != 0.0 && it.longitude != 0.0 }.ifEmpty { pointMeasurements }
            val minLat = located.minOf { it.latitude }
            val maxLat = located.maxOf { it.latitude }
            val minLng = located.minOf { it.longitude }
            val maxLng = located.maxOf { it.longitude }

            val boundingBox = BoundingBox(maxLat, maxLng, minLat, minLng)
            binding.mapViewResults.post {
                try {
                    binding.mapViewResults.zoomToBoundingBox(boundingBox, true, 80)
                } catch (e: Exception) {
                    binding.mapViewResults.controller.setCenter(GeoPoint(located[0].latitude, located[0].longitude))
                }
            }
        }

        binding.mapViewResults.invalidate()
    }

    /**
     * Builds the whole file in memory on the IO dispatcher: a summary header and row, a blank
     * line, then one row per measurement in sequence order. Any exception, including a failed open
     * or write, is shown in a short Toast on the main thread.
     */
    private fun writeCsvToUri(uri: Uri) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val totalPoints = pointMeasurements.size
                val avgAvailability = if (totalPoints > 0) pointMeasurements.map { it.calculatedKgMsHa }.average() else 0.0
                val totalOffer = hectares * avgAvailability

                val builder = StringBuilder()
                // Cabecera Resumen
                builder.append("ESTABLECIMIENTO,LOTE,HECTAREAS,MEDICIONES,OFERTA_PROM_KG_MS_HA,OFERTA_TOTAL_KG_MS\n")
                // Las comillas internas se duplican para mantener el campo CSV válido
                builder.append("\"${establishmentName.replace("\"", "\"\"")}\",\"${lotName.replace("\"", "\"\"")}\",${hectares},")
                builder.append("${totalPoints},")
                // Locale.US keeps a dot as the decimal separator, so numbers never add a comma
                // inside a comma-separated field; the average keeps three decimals and the total
                // keeps one.
                builder.append("${String.format(Locale.US, "%.3f", avgAvailability)},")
                builder.append("${String.format(Locale.US, "%.1f", totalOffer)}\n")
                
                builder.append("\n")
                builder.append("NUMERO,LATITUD,LONGITUD,ALTURA_CM,KG_MS_HA\n")
                
                for (m in pointMeasurements) {
                    builder.append("${m.sequenceOrder}," )
                    builder.append("${m.latitude}," )
                    builder.append("${m.longitude}," )
                    builder.append("${m.compressedHeightCm}," )
                    builder.append("${String.format(Locale.US, "%.2f", m.calculatedKgMsHa)}\n")
                }

                // use closes the stream after writing, and toByteArray encodes the text as UTF-8.
                contentResolver.openOutputStream(uri)?.use { os: OutputStream ->
                    os.write(builder.toString().toByteArray())
                }

                withContext(Dispatchers.Main) {
                    Toast.makeText(this@ResultsActivity, "Archivo CSV guardado con éxito.", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@ResultsActivity, "Error al guardar CSV: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun createPointDotDrawable(): Drawable {
        val sizeDp = 14
        // Converts 14 dp to pixels, for example 28 px at density 2.0; coerceAtLeast keeps the size
        // at 14 px or more on screens with density below 1.0.
        val sizePx = (sizeDp * resources.displayMetrics.density).toInt().coerceAtLeast(14)
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00E5FF")
            style = Paint.Style.FILL
        }
        val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 2f * resources.displayMetrics.density
        }

        val cx = sizePx / 2f
        val cy = sizePx / 2f
        // The 2 px inset keeps the circle inside the bitmap: at 28 px the radius is 12, and with a
        // 4 px stroke at density 2.0 the outer half of the stroke reaches exactly the bitmap edge.
        val radius = (sizePx / 2f) - 2f

        // The fill is drawn before the outline so that the white ring stays on top.
        canvas.drawCircle(cx, cy, radius, fillPaint)
        canvas.drawCircle(cx, cy, radius, outlinePaint)
        return BitmapDrawable(resources, bitmap)
    }

    override fun onResume() {
        super.onResume()
        // osmdroid's MapView must receive the activity's resume and pause calls so that it can
        // start and stop its own work.
        binding.mapViewResults.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.mapViewResults.onPause()
    }
}
