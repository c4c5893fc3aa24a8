/*
 * Runs a field sampling session: readings from a BLE pasture-height stick become forage dry-matter
 * estimates, which are stored per session and summed over a lot polygon drawn on an offline
 * osmdroid map. onCreate reads the session and polygon extras, restores the calibration profile
 * and earlier points from the database, and wires the buttons. onResume starts GPS, the
 * rotation-vector compass and BLE scanning, and onPause stops all three. Each BLE measurement
 * updates the shared counters measurementCount and totalKgMs, which the HUD, the stay calculator
 * and the offer toast all average the same way. GPS fixes move the user arrow and add to the
 * walked distance, and the compass turns both the dial and the arrow.
 */
package com.peltetra.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.peltetra.app.R
import com.peltetra.app.ble.BleGrilloManager
import com.peltetra.app.data.db.GrilloDatabase
import com.peltetra.app.data.db.storeSessionAverages
import com.peltetra.app.data.models.PointMeasurement
import com.peltetra.app.databinding.ActivityPolygonFreeSamplingBinding
import com.peltetra.app.geo.KmzParser
import com.peltetra.app.math.BiomassCalculator
import com.peltetra.app.ui.dialogs.AnimalStayCalculatorDialog

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polygon

/**
 * Acts as the BLE stick listener and the compass sensor listener, and holds a separate GPS
 * listener object, so all three input streams feed the same counters and map overlays.
 */
class PolygonFreeSamplingActivity : AppCompatActivity(),
    BleGrilloManager.BleListener, SensorEventListener {

    private lateinit var binding: ActivityPolygonFreeSamplingBinding
    private lateinit var database: GrilloDatabase

    /**
     * Stays 0 only when the intent carries no valid id, and onCreate then finishes the activity,
     * so every stored point has a positive session id.
     */
    private var sessionId: Long = 0L
    private var establishmentName: String = ""
    private var lotName: String = ""
    private var hectares: Double = 0.0
    private var polygonUriStr: String? = null
    /**
     * Also serves as the next sequenceOrder: it resumes from the highest stored order, so points
     * recorded after a restart continue the numbering instead of starting again at 1.
     */
    private var measurementCount = 0
    /**
     * Running sum of per-point kg MS/ha values, not a total mass; dividing it by measurementCount
     * gives the average density shown everywhere.
     */
    private var totalKgMs = 0.0

    /**
     * es-AR uses a dot for grouping and a comma for decimals, so 1234.56 prints as "1.234,6".
     */
    private val arDecimalFormat = (NumberFormat.getNumberInstance(Locale("es", "AR")) as DecimalFormat).apply {
        applyPattern("#,##0.0")
    }
    private val arIntegerFormat = (NumberFormat.getNumberInstance(Locale("es", "AR")) as DecimalFormat).apply {
        applyPattern("#,##0")
    }

    // Current active parameters
    private var activeInterceptA = 500.0
    /**
     * Defaults used until the default profile loads on the IO coroutine; a reading that arrives
     * before that load finishes is computed with these values.
     */
    private var activeSlopeB = 280.0
    private var activeProfileName = "Pasturas Consociadas (Festuca / Trébol)"
    private var activeDiscDiameterCm = BiomassCalculator.DISC_DIAMETER_35_5_CM
    /**
     * Reference height in cm passed with each raw laser reading to derive the compressed pasture
     * height, and edited through the zero-calibration dialog.
     */
    private var alturaBastonReal = BiomassCalculator.ALTURA_BASTON_CM

    // Reference coordinates and tracking
    private var lastLocation: Location? = null
    /**
     * Grows only when a fix passes both the accuracy filter and the movement threshold in
     * gpsLocationListener.
     */
    private var totalDistanceMeters = 0.0
    private val polygonGeoPoints: MutableList<GeoPoint> = mutableListOf()

    private var bleManager: BleGrilloManager? = null

    // UI live bindings
    private var userLocationMarker: org.osmdroid.views.overlay.Marker? = null
    private var navigationArrowDrawable: Drawable? = null
    private var lastCapturedHeightCm: Double = 0.0
    private var lastCalculatedKgMsHa: Double = 0.0

    // SensorManager to compute Azimuth
    private var sensorManager: SensorManager? = null
    private var rotationVectorSensor: Sensor? = null

    // Dialog reference to avoid showing duplicates
    private var activeBtDialog: AlertDialog? = null

    /**
     * Writes the CSV once the user has picked a destination; a null Uri means the picker was
     * cancelled, so nothing is written.
     */
    private val createDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri: Uri? ->
        if (uri != null) {
            writeCsvToUri(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Configure OSMDroid
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", Context.MODE_PRIVATE))

        binding = ActivityPolygonFreeSamplingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        database = GrilloDatabase.getDatabase(this, lifecycleScope)

        // Read Intents
        sessionId = intent.getLongExtra("SESSION_ID", 0L)
        establishmentName = intent.getStringExtra("ESTABLISHMENT_NAME") ?: ""
        lotName = intent.getStringExtra("LOT_NAME") ?: ""
        hectares = intent.getDoubleExtra("HECTARES", 0.0)
        polygonUriStr = intent.getStringExtra("POLYGON_URI")
        
        // Leaves before any listener, map or database work is set up, so the rest of the activity
        // can assume a valid session.
        if (sessionId <= 0) {
            Toast.makeText(this, "Sesión inválida.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Basic HUD Bindings
        binding.tvEstablishmentName.text = "Establecimiento: $establishmentName"
        binding.tvLotName.text = "Lote: $lotName"
        binding.tvLotPolygonHectares.text = "Polígono: ${arDecimalFormat.format(hectares)} ha"

        // Read active parameters and stick calibration
        val prefs = getSharedPreferences("grillo_prefs", Context.MODE_PRIVATE)
        // Reads the stored disc and reference height first; a default profile found on the IO
        // coroutine later overrides the disc and writes it back to the same key.
        activeDiscDiameterCm = prefs.getFloat("active_disc_cm", 35.5f).toDouble()
        alturaBastonReal = prefs.getFloat("altura_baston_real", 60f).toDouble()
        
        // Setup sensor manager for compass rotation vector
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        rotationVectorSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        setupMapView()
        loadPolygon()

        // Load prior samples from the session so stat counters are preserved
        lifecycleScope.launch(Dispatchers.IO) {
            // The DAO is queried on Dispatchers.IO, and the HUD refresh is switched back to Main
            // because views may only be touched there.
            val defaultProfile = database.grilloDao().getDefaultProfile()
            if (defaultProfile != null) {
                activeInterceptA = defaultProfile.interceptA
                activeSlopeB = defaultProfile.slopeB
                activeProfileName = defaultProfile.name
                activeDiscDiameterCm = defaultProfile.discDiameterCm
                prefs.edit().putFloat("active_disc_cm", activeDiscDiameterCm.toFloat()).apply()
            }

            val existingPoints = database.grilloDao().getPointsBySession(sessionId)
            if (existingPoints.isNotEmpty()) {
                // The count is the number of stored points, the same values totalKgMs sums, so the
                // HUD average divides by the right count.
                measurementCount = existingPoints.size
                totalKgMs = existingPoints.sumOf { it.calculatedKgMsHa }
                withContext(Dispatchers.Main) {
                    updateMetricsUI()
                }
            }
        }

        // Center Lot button
        binding.btnCenterLot.setOnClickListener {
            centerMapOnPolygon()
        }

        // Calculate Stay Button
        binding.btnAnimalStay.setOnClickListener {
            // Uses the same average as updateMetricsUI, so 0 points give 0.0 instead of dividing
            // by zero.
            val avgKgMsHa = if (measurementCount > 0) totalKgMs / measurementCount else 0.0
            val stayDialog = AnimalStayCalculatorDialog(this, hectares, avgKgMsHa, activeInterceptA, activeSlopeB)
            stayDialog.show()
        }

        // Export Excel Button
        binding.btnExportExcel.setOnClickListener {
            // Refuses to open the results screen until this activity has counted at least one
            // reading.
            if (measurementCount == 0) {
                Toast.makeText(this, "Debe registrar al menos una medición.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Redirigir la exportación a ResultsActivity
            val intentResults = Intent(this@PolygonFreeSamplingActivity, ResultsActivity::class.java).apply {
                putExtra("SESSION_ID", sessionId)
                putExtra("ESTABLISHMENT_NAME", establishmentName)
                putExtra("LOT_NAME", lotName)
                putExtra("HECTARES", hectares)
                putExtra("POLYGON_URI", polygonUriStr)
                // Latitudes and longitudes go as two parallel arrays of equal length; loadPolygon
                // reads the same pair of keys as its fallback.
                putExtra("POLYGON_POINTS_LAT", polygonGeoPoints.map { it.latitude }.toDoubleArray())
                putExtra("POLYGON_POINTS_LNG", polygonGeoPoints.map { it.longitude }.toDoubleArray())
            }
            startActivity(intentResults)
        }

        // FORRAJE360 Remote Action
        binding.btnForraje360.setOnClickListener {
            val avgKgMsHa = if (measurementCount > 0) totalKgMs / measurementCount else 0.0
            // Total offer is average density times area, e.g. 2,000 kg MS/ha over 12.5 ha gives
            // 25,000 kg MS; Locale.US formatting prints it with a dot decimal, "25000.0".
            val totalOffer = avgKgMsHa * hectares
            val offerFmt = String.format(Locale.US, "%.1f", totalOffer)
            Toast.makeText(this, "FORRAJE360: Oferta Total = $offerFmt kg MS.", Toast.LENGTH_LONG).show()
        }

        // Bluetooth Status Button
        binding.btnBtStatus.setOnClickListener {
            showBluetoothStatusDialog()
        }

        // Auto-show modal if not connected after a small delay
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs 2.5 s after creation, after onResume has created the manager and started a
            // scan; the dialog shows unless the stick is already connected or the activity is
            // closing or already destroyed, as after a rotation.
            if (!isFinishing && !isDestroyed && bleManager?.isConnected() != true) {
                showBluetoothStatusDialog()
            }
        }, 2500)

        // Overflow settings
        binding.btnMenu.setOnClickListener { view ->
            val popup = PopupMenu(this@PolygonFreeSamplingActivity, view)
            // Item 100 only shows the active profile and coefficients, so it is disabled and never
            // reaches the click handler.
            popup.menu.add(0, 100, 0, "Perfil: $activeProfileName (a: $activeInterceptA, b: $activeSlopeB)").isEnabled = false
            popup.menu.add(0, 107, 0, "⚙ Configurar Bastón (Tara / Plato)")
            popup.menu.add(0, 101, 0, "Perfiles de calibración")
            popup.menu.add(0, 102, 0, "Histórico de muestreos")
            popup.menu.add(0, 105, 0, "Plato activo: ${String.format(Locale.US, "%.1f", activeDiscDiameterCm)} cm")
            popup.menu.add(0, 106, 0, "Calibrar Cero (Tara) [Ref: ${String.format(Locale.US, "%.1f", alturaBastonReal)} cm]")

            // Items 105 and 106 open the same dialogs that item 107 offers through its chooser;
            // returning true marks the click as handled, and any other id returns false.
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    101 -> {
                        startActivity(Intent(this@PolygonFreeSamplingActivity, ProfilesActivity::class.java))
                    }
                    102 -> {
                        startActivity(Intent(this@PolygonFreeSamplingActivity, HistoryActivity::class.java))
                    }
                    107 -> {
                        showConfigurarBastonDialog(prefs)
                    }
                    105 -> {
                        showDiscSelectionDialog(prefs)
                    }
                    106 -> {
                        showCalibrateZeroDialog(prefs)
                    }
                    else -> return@setOnMenuItemClickListener false
                }
                true
            }
            popup.show()
        }
    }

    private fun setupMapView() {
        // With the data connection and tile layer both off, no tiles are downloaded or drawn, so
        // the map shows only the polygon and the position marker.
        binding.mapView.setUseDataConnection(false)
        binding.mapView.overlayManager.tilesOverlay.isEnabled = false
        binding.mapView.setMultiTouchControls(true)
        binding.mapView.controller.setZoom(16.0)

        // Ajustar la flecha de navegación según el zoom
        binding.mapView.addMapListener(object : org.osmdroid.events.MapListener {
            override fun onScroll(event: org.osmdroid.events.ScrollEvent?): Boolean = false
            // Rebuilds the arrow bitmap at the new zoom so its on-screen size follows
            // createNavigationArrowBitmap's scale; returning false lets other map listeners still
            // see the event.
            override fun onZoom(event: org.osmdroid.events.ZoomEvent?): Boolean {
                userLocationMarker?.let { marker ->
                    marker.icon = getNavigationArrowDrawable(binding.mapView.zoomLevelDouble)
                    binding.mapView.invalidate()
                }
                return false
            }
        })
    }

    /**
     * Picks polygon points from the KMZ Uri first and falls back to the coordinate arrays in the
     * intent only when that gives nothing, then draws and centres on the result.
     */
    private fun loadPolygon() {
        var points: List<GeoPoint> = emptyList()

        // 1. Try parsing the polygon URI first
        if (!polygonUriStr.isNullOrBlank()) {
            val uri = Uri.parse(polygonUriStr)
            // A parse that yields no points leaves polygonGeoPoints untouched, so the intent
            // arrays still get their chance below.
            points = KmzParser.parseKmzPolygon(this, uri)
        }

        if (points.isNotEmpty()) {
            polygonGeoPoints.clear()
            polygonGeoPoints.addAll(points)
        }

        // 2. Fallback to coordinate list extras
        if (polygonGeoPoints.isEmpty()) {
            val latArray = intent.getDoubleArrayExtra("POLYGON_POINTS_LAT")
            val lngArray = intent.getDoubleArrayExtra("POLYGON_POINTS_LNG")
            // Both arrays must be present, equally long and non-empty; otherwise no polygon is
            // drawn and the map keeps its default view.
            if (latArray != null && lngArray != null && latArray.size == lngArray.size && latArray.isNotEmpty()) {
                polygonGeoPoints.clear()
                for (i in latArray.indices) {
                    polygonGeoPoints.add(GeoPoint(latArray[i], lngArray[i]))
                }
            }
        }

        if (polygonGeoPoints.isNotEmpty()) {
            val polygonOverlay = Polygon(binding.mapView).apply {
                setPoints(polygonGeoPoints)
                fillPaint.color = 0x40FFD600 // Semi-transparent yellow
                outlinePaint.color = 0xFFFF8C00.toInt() // Dark orange outline
                outlinePaint.strokeWidth = 6.0f
            }
            binding.mapView.overlays.add(polygonOverlay)

            // Immediately center on the polygon
            centerMapOnPolygon()
        }

        binding.mapView.invalidate()
    }

    /**
     * Frames the polygon's bounding box; with no points it does nothing and shows no toast.
     */
    private fun centerMapOnPolygon() {
        if (polygonGeoPoints.isNotEmpty()) {
            val minLat = polygonGeoPoints.minOf { it.latitude }
            val maxLat = polygonGeoPoints.maxOf { it.latitude }
            val minLon = polygonGeoPoints.minOf { it.longitude }
            val maxLon = polygonGeoPoints.maxOf { it.longitude }

            // osmdroid's BoundingBox takes north, east, south, west, which is why the maxima come
            // before the minima.
            val box = org.osmdroid.util.BoundingBox(maxLat, maxLon, minLat, minLon)
            // Posting to the view queue runs the zoom after pending layout work; if
            // zoomToBoundingBox throws, the map is only centred on the box midpoint and keeps its
            // zoom, and the 100 px border keeps the outline off the screen edges.
            binding.mapView.post {
                try {
                    binding.mapView.zoomToBoundingBox(box, true, 100)
                } catch (e: Exception) {
                    val center = GeoPoint((minLat + maxLat) / 2.0, (minLon + maxLon) / 2.0)
                    binding.mapView.controller.setCenter(center)
                }
            }
            Toast.makeText(this, "Mapa centrado en el lote.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Creates the marker on the first fix and only moves it afterwards, so at most one position
     * marker ever exists on the map.
     */
    private fun updateUserLocationOnMap(userPos: GeoPoint) {
        if (userLocationMarker == null) {
            val marker = org.osmdroid.views.overlay.Marker(binding.mapView).apply {
                position = userPos
                setAnchor(org.osmdroid.views.overlay.Marker.ANCHOR_CENTER, org.osmdroid.views.overlay.Marker.ANCHOR_CENTER)
                title = "Mi Ubicación"
                icon = getNavigationArrowDrawable(binding.mapView.zoomLevelDouble)
            }
            userLocationMarker = marker
            binding.mapView.overlays.add(marker)
        } else {
            userLocationMarker?.let { marker ->
                marker.position = userPos
                // Removing and re-adding moves the marker to the end of the overlay list, so it is
                // drawn after the polygon and stays on top.
                if (binding.mapView.overlays.contains(marker)) {
                    binding.mapView.overlays.remove(marker)
                    binding.mapView.overlays.add(marker)
                }
            }
        }
        binding.mapView.invalidate()
    }

    private fun getNavigationArrowDrawable(zoomLevel: Double = 16.0): Drawable {
        val bitmap = createNavigationArrowBitmap(zoomLevel)
        return BitmapDrawable(resources, bitmap)
    }

    /**
     * Draws a filled, outlined arrowhead pointing up whose size follows the zoom: scale = 1 -
     * (zoom - 15) * 0.1, so zoom 16 gives 0.9, zoom 20 gives 0.5, zoom 22 gives 0.3 and is raised
     * to 0.45, and zoom 10 gives 1.5 and is capped at 1.25.
     */
    private fun createNavigationArrowBitmap(zoomLevel: Double = 16.0): android.graphics.Bitmap {
        val density = resources.displayMetrics.density
        // Escalar proporcionalmente el tamaño de la flecha GPS a medida que te alejas del mapa
        // Se ancla al nivel 15.0; la escala queda acotada entre 45% y 125%
        val scale = (1.0 - (zoomLevel - 15.0) * 0.10).coerceIn(0.45, 1.25)

        val widthDp = 38
        val heightDp = 38
        // At density 2 and scale 0.9 the width is 38 * 2 * 0.9 = 68.4, truncated to 68 px, which
        // lies inside the 32 to 96 px bounds (16 to 48 dp).
        val widthPx = (widthDp * density * scale).toInt().coerceIn((16 * density).toInt(), (48 * density).toInt())
        val heightPx = (heightDp * density * scale).toInt().coerceIn((16 * density).toInt(), (48 * density).toInt())

        val bitmap = android.graphics.Bitmap.createBitmap(widthPx, heightPx, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)

        val path = android.graphics.Path().apply {
            // The tip is at the top centre, the two back corners are near the bottom sides, and
            // the notch rises 10 scaled dp from the bottom; drawing up means a rotation of 0
            // points the arrow north.
            moveTo(widthPx / 2f, 3f * density * scale.toFloat())
            lineTo(widthPx - 5f * density * scale.toFloat(), heightPx - 4f * density * scale.toFloat())
            lineTo(widthPx / 2f, heightPx - 10f * density * scale.toFloat())
            lineTo(5f * density * scale.toFloat(), heightPx - 4f * density * scale.toFloat())
            close()
        }

        val fillPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#00E5FF")
            style = android.graphics.Paint.Style.FILL
        }

        val strokePaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            style = android.graphics.Paint.Style.STROKE
            // The stroke grows with scale but stays between 1.5 px and 3 dp, so the outline never
            // vanishes or becomes heavy.
            strokeWidth = (2.2f * density * scale.toFloat()).coerceIn(1.5f, 3f * density)
        }

        canvas.drawPath(path, fillPaint)
        canvas.drawPath(path, strokePaint)

        return bitmap
    }

    /**
     * Shows metres below 1 km and switches to kilometres at 1,000 m; 850.7 m truncates to "850 m",
     * and 1,534 m shows as "1,5 km".
     */
    private fun updateDistanceUI() {
        val distStr = if (totalDistanceMeters >= 1000.0) {
            "Distancia: ${arDecimalFormat.format(totalDistanceMeters / 1000.0)} km"
        } else {
            "Distancia: ${arIntegerFormat.format(totalDistanceMeters.toInt())} m"
        }
        binding.tvWalkedDistance.text = distStr
    }

    private fun updateMetricsUI() {
        binding.tvMeasurementCounter.text = measurementCount.toString()
        
        // Guards the division for an empty session; the total offer is truncated to whole
        // kilograms for display.
        val avgKgMsHa = if (measurementCount > 0) totalKgMs / measurementCount else 0.0
        val totalOffer = avgKgMsHa * hectares

        binding.tvAvailabilityKgMsHa.text = "${arDecimalFormat.format(avgKgMsHa)} kg MS/ha"
        binding.tvTotalOfferKgMs.text = "${arIntegerFormat.format(totalOffer.toInt())} kg MS"
    }

    /**
     * Produces only a 100 ms one-shot vibration; API 31 and above reach the vibrator through
     * VibratorManager, and any failure is ignored so a reading is never lost to a haptics error.
     */
    private fun vibrate() {
        try {
            // Short vibration
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vm?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            vibrator?.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (e: Exception) {
            // Ignore hardware silent errors
        }
    }

    private fun writeCsvToUri(uri: Uri) {
        // Reads every stored point for the session on the IO dispatcher and builds the whole file
        // in memory before opening the output stream.
        lifecycleScope.launch(Dispatchers.IO) {
            val points = database.grilloDao().getPointsBySession(sessionId)
            // Points store no time of their own, so each row takes its session's date and time.
            val sessionDate = database.grilloDao().getSessionById(sessionId)?.dateTimeFormatted ?: ""
            val sb = StringBuilder()
            sb.append("Orden,Fecha_Hora,Altura_cm,Kg_MS_ha,Latitud,Longitud,Establecimiento,Lote,Perfil,Plato_cm\n")

            // Establishment, lot and profile names are wrapped in double quotes so commas inside
            // them do not split the columns; the profile and disc columns take the current values
            // for every row.
            points.forEach { pt ->
                sb.append("${pt.sequenceOrder},$sessionDate,${pt.compressedHeightCm},${pt.calculatedKgMsHa},${pt.latitude},${pt.longitude},\"$establishmentName\",\"$lotName\",\"$activeProfileName\",$activeDiscDiameterCm\n")
            }

            try {
                // use closes the stream even when write throws, and the catch turns any failure
                // into an error toast on the main thread.
                contentResolver.openOutputStream(uri)?.use { out ->
                    out.write(sb.toString().toByteArray(Charsets.UTF_8))
                }

                withContext(Dispatchers.Main) {
                    Toast.makeText(this@PolygonFreeSamplingActivity, "CSV exportado exitosamente.", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@PolygonFreeSamplingActivity, "Error al exportar: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Offers the zero calibration and the disc selection as one chooser; each choice opens its own
     * dialog, which saves straight to prefs.
     */
    private fun showConfigurarBastonDialog(prefs: android.content.SharedPreferences) {
        val items = arrayOf(
            "📐 Calibrar Cero (Tara) [Ref: ${String.format(Locale.US, "%.1f", alturaBastonReal)} cm]",
            "🔘 Seleccionar Plato [Actual: ${String.format(Locale.US, "%.1f", activeDiscDiameterCm)} cm]"
        )
        AlertDialog.Builder(this)
            .setTitle("⚙ Configurar Bastón Pasturómetro")
            .setItems(items) { dialog, which ->
                when (which) {
                    0 -> showCalibrateZeroDialog(prefs)
                    1 -> showDiscSelectionDialog(prefs)
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    private fun showCalibrateZeroDialog(prefs: android.content.SharedPreferences) {
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(String.format(Locale.US, "%.1f", alturaBastonReal))
        }
        AlertDialog.Builder(this)
            .setTitle("Ingresar Cero (Tara) en cm")
            .setView(input)
            .setPositiveButton("Guardar") { _, _ ->
                val value = input.text.toString().toDoubleOrNull()
                // Input that is not a number, or is zero or negative, is silently dropped and the
                // dialog still closes with the old reference kept.
                if (value != null && value > 0) {
                    alturaBastonReal = value
                    prefs.edit().putFloat("altura_baston_real", value.toFloat()).apply()
                    Toast.makeText(this, "Cero fijado en ${String.format(Locale.US, "%.1f", value)} cm", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun showDiscSelectionDialog(prefs: android.content.SharedPreferences) {
        val discSizes = arrayOf("35.5 cm (plato actual)", "30.0 cm (plato anterior)")
        val values = BiomassCalculator.AVAILABLE_DISC_DIAMETERS
        // Only an exact 30.0 preselects the second option; any other stored diameter, such as one
        // loaded from a profile, shows 35.5 as checked.
        val selectedIndex = if (activeDiscDiameterCm == BiomassCalculator.DISC_DIAMETER_30_CM) 1 else 0

        AlertDialog.Builder(this)
            .setTitle("Seleccionar plato de medición")
            .setSingleChoiceItems(discSizes, selectedIndex) { dialog, which ->
                activeDiscDiameterCm = values[which]
                prefs.edit().putFloat("active_disc_cm", activeDiscDiameterCm.toFloat()).apply()
                Toast.makeText(this, "Plato activo: ${String.format(Locale.US, "%.1f", activeDiscDiameterCm)} cm", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // BLE Manager Interface overrides
    override fun onConnected() {
        // The UI work is wrapped in runOnUiThread so it runs on the main thread whichever thread
        // delivers the callback; it also closes any open status dialog, since that dialog is out
        // of date once connected.
        runOnUiThread {
            binding.btnBtStatus.setColorFilter(getColor(R.color.primary_neon))
            activeBtDialog?.dismiss()
            activeBtDialog = null
            Toast.makeText(this, "✓ Bastón conectado.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDisconnected() {
        runOnUiThread {
            binding.btnBtStatus.setColorFilter(getColor(R.color.on_surface_variant_muted))
            Toast.makeText(this, "Bastón desconectado. Buscando...", Toast.LENGTH_SHORT).show()
            // Starts scanning again straight after a disconnect so the stick can reconnect without
            // the user opening the status dialog.
            bleManager?.startScan()
        }
    }

    override fun onPingTimeout() {
    }

    /**
     * Turns one stick reading into a stored point: compressed height h from the raw laser value,
     * then kg MS/ha = a + b * h, e.g. with the defaults 500 + 280 * 10 cm = 3,300.
     */
    override fun onMeasurementReceived(rawLaserCm: Double, lat: Double, lon: Double, timestamp: Long, battery: Int) {
        // Incremented before the insert so the new point's sequenceOrder equals the updated count
        // shown in the toast.
        measurementCount++
        val compressedHeight = BiomassCalculator.calculateAlturaPasto(rawLaserCm, alturaBastonReal)
        val kgMsHa = activeInterceptA + (activeSlopeB * compressedHeight)
        totalKgMs += kgMsHa
        
        lastCapturedHeightCm = compressedHeight
        lastCalculatedKgMsHa = kgMsHa
        
        vibrate()

        runOnUiThread {
            Toast.makeText(this, "Medición #$measurementCount: ${String.format(Locale.US, "%.1f", compressedHeight)} cm pasto", Toast.LENGTH_SHORT).show()
            updateMetricsUI()
        }

        // A coordinate of exactly 0.0 from the stick counts as missing and is replaced by the last
        // accepted GPS fix, or stays 0.0 when no fix has been accepted yet.
        val sampleLat = if (lat != 0.0) lat else (lastLocation?.latitude ?: 0.0)
        val sampleLon = if (lon != 0.0) lon else (lastLocation?.longitude ?: 0.0)
        val sequenceOrder = measurementCount

        // The insert runs on the IO dispatcher after the counters and HUD have already changed, so
        // the screen updates without waiting for the database.
        lifecycleScope.launch(Dispatchers.IO) {
            val pointEntity = PointMeasurement(
                sessionId = sessionId,
                sequenceOrder = sequenceOrder,
                latitude = sampleLat,
                longitude = sampleLon,
                rawLaserReadingCm = rawLaserCm,
                compressedHeightCm = compressedHeight,
                calculatedKgMsHa = kgMsHa
            )
            database.grilloDao().insertPoint(pointEntity)
            database.grilloDao().storeSessionAverages(sessionId, hectares)
        }
    }

    override fun onBatteryUpdated(batteryPct: Int) {
    }

    override fun onError(message: String) {
        runOnUiThread {
            Toast.makeText(this, "BLE: $message", Toast.LENGTH_SHORT).show()
        }
    }

    // Compass rotating listener
    override fun onSensorChanged(event: SensorEvent?) {
        // Builds a rotation matrix from the rotation vector and reads the azimuth from
        // orientation[0], in radians between -π and π, then converts it to degrees.
        event?.let {
            if (it.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
                val rotationMatrix = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(rotationMatrix, it.values)
                val orientation = FloatArray(3)
                SensorManager.getOrientation(rotationMatrix, orientation)
                val azimuthRad = orientation[0]
                val azimuthDeg = Math.toDegrees(azimuthRad.toDouble()).toFloat()
                
                // Rotate the compass background ring to reflect real-world orientation
                binding.layoutCompassDial.rotation = -azimuthDeg
                
                // Rotate the position user arrow marker on the map
                userLocationMarker?.rotation = -azimuthDeg
                binding.mapView.invalidate()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Filters GPS fixes before they count toward the walked distance, and always moves the map
     * marker for any fix that passes the accuracy check.
     */
    private val gpsLocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Resistencia a la deriva y ruido en pastoreos: Validar exactitud espacial GPS
            if (location.hasAccuracy() && location.accuracy > 25.0f) {
                // Se descarta la ubicación si el error estimado es mayor a 25 metros
                return
            }

            val newPos = GeoPoint(location.latitude, location.longitude)
            // Distance is measured from the last accepted fix rather than the previous raw one, so
            // small drifts are ignored but slow steady walking still counts once its sum passes
            // the threshold.
            lastLocation?.let { last ->
                val dist = last.distanceTo(location).toDouble()
                
                // Umbral dinámico: el 40% de la exactitud reportada, acotado entre 1.5 y 5 metros (2 metros sin exactitud)
                val minDistanceThreshold = if (location.hasAccuracy()) {
                    (location.accuracy * 0.4f).coerceIn(1.5f, 5.0f)
                } else 2.0f
                
                if (dist >= minDistanceThreshold) {
                    totalDistanceMeters += dist
                    lastLocation = location
                    updateDistanceUI()
                }
            } ?: run {
                // The first accepted fix only sets the anchor and adds no distance.
                lastLocation = location
            }
            updateUserLocationOnMap(newPos)
        }
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    override fun onResume() {
        super.onResume()
        binding.mapView.onResume()

        val locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        try {
            // Asks for GPS fixes at most once a second and after at least 1 m of movement; a
            // missing location permission throws SecurityException, which is swallowed so the map
            // and stick still work without tracking.
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 
                1000L, 
                1.0f, 
                gpsLocationListener
            )
        } catch (e: SecurityException) {
            // Do nothing
        }

        // Compass manager register
        rotationVectorSensor?.let { sensor ->
            sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        }

        // The manager is created once and reused across resumes, and each resume starts a new scan
        // after onPause has disconnected.
        if (bleManager == null) {
            bleManager = BleGrilloManager(this, this)
        }
        bleManager?.startScan()
    }

    /**
     * Stops the compass, GPS and BLE while the activity is not in front; onResume starts all three
     * again.
     */
    override fun onPause() {
        super.onPause()
        binding.mapView.onPause()
        
        // Compass manager unregister
        sensorManager?.unregisterListener(this)
        
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        locationManager?.removeUpdates(gpsLocationListener)
        
        bleManager?.disconnect()
    }

    override fun onDestroy() {
        super.onDestroy()
        bleManager?.disconnect()
    }

    /**
     * Closes any earlier status dialog first so repeated taps or the delayed auto-show never stack
     * two dialogs, and keeps a reference so onConnected can close it.
     */
    private fun showBluetoothStatusDialog() {
        if (isFinishing) return
        activeBtDialog?.dismiss()

        val isConnected = bleManager?.isConnected() == true
        
        val title = if (isConnected) "📡 Bastón Conectado" else "⚠️ Bastón Desconectado"
        val message = if (isConnected) {
            "✓ El pasturómetro Grillo360 está conectado y listo para registrar mediciones."
        } else {
            "El bastón pasturómetro no está conectado.\n\n" +
            "1. Encienda el bastón Grillo360.\n" +
            "2. Presione 'Reintentar Conexión' para sincronizarlo."
        }

        val builder = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)

        // Only the disconnected state offers a retry, which starts a new scan; the connected state
        // only shows an acknowledge button.
        if (!isConnected) {
            builder.setPositiveButton("🔄 Reintentar Conexión") { dialog, _ ->
                Toast.makeText(this, "Buscando bastón Bluetooth...", Toast.LENGTH_SHORT).show()
                bleManager?.startScan()
                dialog.dismiss()
            }
            builder.setNegativeButton("Continuar", null)
        } else {
            builder.setPositiveButton("Aceptar", null)
        }

        activeBtDialog = builder.create()
        activeBtDialog?.show()

        // Set verde neon para el botón positivo
        activeBtDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(getColor(R.color.primary_neon))
    }
}
