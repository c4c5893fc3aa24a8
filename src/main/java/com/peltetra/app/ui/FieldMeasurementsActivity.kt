/*
 * Runs a field sampling session for one pasture lot. Laser readings from a Bluetooth stick become
 * a compressed grass height and a kg MS/ha value through a linear equation, and each point is
 * stored in Room under the session id from the intent. GPS fixes extend a dashed walked trail and
 * count down the distance to the next suggested sample, while heading sensors rotate the offline
 * OSMDroid map and the compass dial. The running totals measurementCount and totalKgMs feed the
 * metrics panel, the action buttons and the CSV export. Dialogs change the zero (tare) reference
 * and the disc diameter, and both are kept in shared preferences.
 */
package com.peltetra.app.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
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

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.peltetra.app.R
import com.peltetra.app.ble.BleGrilloManager
import com.peltetra.app.data.db.GrilloDatabase
import com.peltetra.app.data.db.storeSessionAverages
import com.peltetra.app.data.models.PointMeasurement
import com.peltetra.app.databinding.ActivityFieldMeasurementsBinding
import com.peltetra.app.geo.KmzParser
import com.peltetra.app.math.BiomassCalculator
import com.peltetra.app.ui.dialogs.AnimalStayCalculatorDialog

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

import kotlin.math.roundToLong
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.osmdroid.config.Configuration
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Acts as its own BLE listener and sensor listener, so the stick callbacks and the heading updates
 * all read and write the same session fields.
 */
class FieldMeasurementsActivity : AppCompatActivity(), BleGrilloManager.BleListener, SensorEventListener {

    /**
     * Inflated in onCreate. Every map, sensor and BLE callback touches it, so none of them may run
     * before onCreate has set it.
     */
    private lateinit var binding: ActivityFieldMeasurementsBinding
    /**
     * Created after the intent is checked; onResume, onDestroy and the delayed status check all
     * call into it.
     */
    private lateinit var bleManager: BleGrilloManager
    private lateinit var database: GrilloDatabase

    /**
     * Stays null when the system service is missing, and every sensor call is made through a safe
     * call.
     */
    private var sensorManager: SensorManager? = null
    /**
     * A rotation vector sensor, or the legacy orientation sensor if that is absent. When both are
     * missing, onResume falls back to the accelerometer and magnetometer pair.
     */
    private var orientationSensor: Sensor? = null
    private var accelerometerSensor: Sensor? = null
    private var magnetometerSensor: Sensor? = null
    /**
     * Latest accelerometer reading. It is combined with geomagneticValues into a rotation matrix
     * once both flags below are true.
     */
    private val gravityValues = FloatArray(3)
    private val geomagneticValues = FloatArray(3)
    private var hasGravity = false
    private var hasGeomagnetic = false
    /**
     * Smoothed heading in degrees within [0, 360). The map and the compass dial are only rotated
     * to this value, never to the raw reading.
     */
    private var lastAzimuth = 0f

    /**
     * One-decimal number with the es-AR separators, rounding half up. For example 1449.95 is shown
     * as 1.450,0 with a dot for grouping and a comma for decimals.
     */
    private val arDecimalFormat = (NumberFormat.getInstance(Locale("es", "AR")) as DecimalFormat).apply {
        applyPattern("#,##0.0")
        roundingMode = RoundingMode.HALF_UP
    }
    /**
     * Whole number with es-AR grouping, used for counts and total kg, e.g. 14500 becomes 14.500.
     */
    private val arIntegerFormat = (NumberFormat.getInstance(Locale("es", "AR")) as DecimalFormat).apply {
        applyPattern("#,##0")
        roundingMode = RoundingMode.HALF_UP
    }

    /**
     * Must be positive; onCreate finishes the activity otherwise. It keys every point insert,
     * lookup and session update.
     */
    private var sessionId: Long = 0L
    private var establishmentName: String = ""
    private var lotName: String = ""
    /**
     * Lot area. It scales the per-hectare average into total offer and sets the sample spacing.
     * When it is zero, the total offer is always 0.
     */
    private var hectares: Double = 0.0
    /**
     * Highest sequence number taken so far. On reopen it comes from the stored points, and each
     * reading increments it before it is saved as the new point's order.
     */
    private var measurementCount: Int = 0
    /**
     * Sum of per-point kg MS/ha. The average is always derived as totalKgMs / measurementCount,
     * and it is guarded against a zero count.
     */
    private var totalKgMs: Double = 0.0

    // Calibration parameters loaded dynamically from Room database
    private var activeInterceptA: Double = 150.0
    /**
     * Availability = activeInterceptA + activeSlopeB × height. With the defaults, a 10 cm height
     * gives 150 + 130 × 10 = 1450 kg MS/ha.
     */
    private var activeSlopeB: Double = 130.0
    private var activeProfileName: String = "General"

    // ---- Disc configuration state ----
    private var activeDiscDiameterCm: Double = BiomassCalculator.DISC_DIAMETER_35_5_CM
    /**
     * Laser distance, in cm, from the sensor to the disc resting on bare ground. It is passed with
     * each raw reading to BiomassCalculator to get the grass height.
     */
    private var alturaBastonReal: Double = BiomassCalculator.ALTURA_BASTON_CM
    /**
     * When true, the next stick reading is taken as the new zero reference and is not recorded as
     * a sample.
     */
    private var isCapturingZeroTare: Boolean = false
    /**
     * Holds at most one status dialog. The dialog is dismissed before a new one is shown and when
     * the stick connects.
     */
    private var activeBtDialog: AlertDialog? = null

    private var locationManager: LocationManager? = null

    /**
     * Asks the system for a new CSV document. A cancelled picker yields a null uri, and nothing is
     * written in that case.
     */
    private val createDocumentLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri: Uri? ->
        if (uri != null) {
            writeCsvToUri(uri)
        }
    }
    /**
     * Last accepted GPS fix. Walked distance is measured from it, and stick readings that have no
     * coordinates take their position from it.
     */
    private var lastGpsLocation: Location? = null
    private var lastArrivalBeepTimestamp: Long = 0L

    // Target points loaded dynamically from intent
    private var targetPointsCount: Int = 20
    // Suggested spacing between sampling points
    private var suggestedSpacingMeters: Double = 50.0
    /**
     * Reset to zero on each recorded sample and grown by accepted GPS steps. It drives the
     * countdown toward suggestedSpacingMeters.
     */
    private var distanceSinceLastMeasurementMeters: Double = 0.0
    private var totalDistanceWalkedMeters: Double = 0.0
    private var walkPolyline: Polyline? = null
    /**
     * Polygon vertices, filled from the intent arrays or from a parsed KMZ file.
     */
    internal val polygonGeoPoints: MutableList<GeoPoint> = mutableListOf()
    private var myLocationOverlay: MyLocationNewOverlay? = null
    private var compassOverlay: CompassOverlay? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // OSMDroid settings must be loaded before the map view is inflated, so this call comes
        // ahead of setContentView.
        super.onCreate(savedInstanceState)
        // Load OSMDroid configuration
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))

        binding = ActivityFieldMeasurementsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        database = GrilloDatabase.getDatabase(this, lifecycleScope)

        // Retrieve intent extras
        sessionId = intent.getLongExtra("SESSION_ID", 0L)
        establishmentName = intent.getStringExtra("ESTABLISHMENT_NAME") ?: ""
        lotName = intent.getStringExtra("LOT_NAME") ?: ""
        hectares = intent.getDoubleExtra("HECTARES", 0.0)
        // Clamped to at least 1, so the spacing division below never divides by zero.
        targetPointsCount = intent.getIntExtra("TARGET_POINTS", 20).coerceAtLeast(1)

        // A missing or zero session id would attach points to no session, so the screen closes
        // before any sensor, GPS or BLE setup starts.
        if (sessionId <= 0L) {
            Toast.makeText(this, "Sesión inválida. Vuelva a registrar el lote.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Calculate dynamic sampling distance interval (Spacing)
        val areaM2 = if (hectares > 0) hectares * 10000.0 else 100000.0
        suggestedSpacingMeters = sqrt(areaM2 / targetPointsCount.toDouble())

        binding.tvEstablishmentName.text = "Establecimiento: $establishmentName"
        binding.tvLotName.text = "Lote: $lotName"
        binding.tvTargetPointsLabel.text = "$targetPointsCount mediciones"
        binding.tvDistanceCountdown.text = "Faltan ${suggestedSpacingMeters.toInt()} m para prox. muestra"

        updateMetricsUI()

        // Set up the real map with native lightweight OSMDroid rendering
        setupMapView()
        // The polygon is loaded after setupMapView, so it can be inserted beneath the location
        // arrow and the trail.
        loadPolygonPoints()

        // Initialize sensors (Motion) for dynamic Compass needle rotation
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        // The elvis operator takes the legacy orientation sensor only when no rotation vector
        // sensor exists.
        orientationSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: sensorManager?.getDefaultSensor(Sensor.TYPE_ORIENTATION)

        accelerometerSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        magnetometerSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

        // Subscribing to location updates with minDistance = 1.0m in GPS-only mode for maximum precision
        try {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1000L,
                1.0f,
                gpsLocationListener
            )
        } catch (e: SecurityException) {
            // Without location permission the walk tracking stays disabled
        }

        // Preferences give the stored disc and zero values immediately, before the database
        // profile load below can replace the disc diameter.
        val prefs = getSharedPreferences("grillo_prefs", MODE_PRIVATE)
        activeDiscDiameterCm = prefs.getFloat("active_disc_cm", 35.5f).toDouble()
        alturaBastonReal = prefs.getFloat("altura_baston_real", 60.0f).toDouble()

        // Loads the default calibration profile and any points already saved for this session off
        // the main thread. Markers and metrics are then drawn back on the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val defaultProfile = database.grilloDao().getDefaultProfile()
            if (defaultProfile != null) {
                activeInterceptA = defaultProfile.interceptA
                activeSlopeB = defaultProfile.slopeB
                activeProfileName = defaultProfile.name
                activeDiscDiameterCm = defaultProfile.discDiameterCm
                prefs.edit().putFloat("active_disc_cm", activeDiscDiameterCm.toFloat()).apply()
            }

            // Load previous saved measurements for this session if resuming or reopening
            val savedPoints = database.grilloDao().getPointsBySession(sessionId)
            if (savedPoints.isNotEmpty()) {
                // The count resumes from the number of stored points, the count their total is
                // averaged over; for example, stored orders 1 to 5 make the next reading number 6.
                measurementCount = savedPoints.size
                totalKgMs = savedPoints.sumOf { it.calculatedKgMsHa }
                withContext(Dispatchers.Main) {
                    for (point in savedPoints) {
                        // Points saved with a zero coordinate have no usable position and get no
                        // marker, but they still count in the totals.
                        if (point.latitude != 0.0 && point.longitude != 0.0) {
                            addMeasurementMarkerOnMap(point.latitude, point.longitude, point.sequenceOrder, point.compressedHeightCm)
                        }
                    }
                    updateMetricsUI()
                }
            }
        }

        // The menu is rebuilt on every tap, so its labels show the current profile, disc and zero
        // values. Item 100 is a disabled header and is never clicked.
        binding.btnMenu.setOnClickListener { view ->
            val popupMenu = PopupMenu(this, view)
            popupMenu.menu.add(0, 100, 0, "Perfil: $activeProfileName (a: $activeInterceptA, b: $activeSlopeB)").isEnabled = false
            popupMenu.menu.add(0, 107, 0, "⚙ Configurar Bastón (Tara / Plato)")
            popupMenu.menu.add(0, 101, 0, "Perfiles de calibración")
            popupMenu.menu.add(0, 102, 0, "Histórico de muestreos")
            popupMenu.menu.add(0, 105, 0, "Plato activo: ${String.format(Locale.US, "%.1f", activeDiscDiameterCm)} cm")
            popupMenu.menu.add(0, 106, 0, "Calibrar Cero (Tara) [Ref: ${String.format(Locale.US, "%.1f", alturaBastonReal)} cm]")

            popupMenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    101 -> {
                        startActivity(Intent(this, ProfilesActivity::class.java))
                        true
                    }
                    102 -> {
                        startActivity(Intent(this, HistoryActivity::class.java))
                        true
                    }
                    105 -> {
                        showDiscSelectionDialog(prefs)
                        true
                    }
                    106 -> {
                        showCalibrateZeroDialog(prefs)
                        true
                    }
                    107 -> {
                        showConfigurarBastonDialog(prefs)
                        true
                    }
                    else -> false
                }
            }
            popupMenu.show()
        }

        // Initialize BLE with dynamic callback
        bleManager = BleGrilloManager(this, this)
        // Scanning starts here, and results come back through the BleListener callbacks
        // implemented below.
        bleManager.startScan()

        binding.btnBtStatus.setOnClickListener {
            showBluetoothStatusDialog()
        }

        // Gives the scan 2.5 seconds. If the stick still has not connected and the screen is not
        // closing, the status dialog prompts the user.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing && !isDestroyed && !bleManager.isConnected()) {
                showBluetoothStatusDialog()
            }
        }, 2500)

        // Export / Results screen
        binding.btnExportExcel.setOnClickListener {
            // The results screen is only opened once at least one sample exists.
            if (measurementCount == 0) {
                Toast.makeText(this, "Debe registrar al menos una medición.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val intentResults = Intent(this, ResultsActivity::class.java).apply {
                putExtra("SESSION_ID", sessionId)
                putExtra("ESTABLISHMENT_NAME", establishmentName)
                putExtra("LOT_NAME", lotName)
                putExtra("HECTARES", hectares)
            }
            startActivity(intentResults)
        }

        // Forraje360 Feature & Animal Stay Calculator
        binding.btnForraje360.setOnClickListener {
            // Total offer is the average kg MS/ha times the lot area; for example, an average of
            // 1450 over 10 ha gives 14500.0 kg MS.
            val avgKg = if (measurementCount > 0) totalKgMs / measurementCount else 0.0
            val totalKg = avgKg * hectares
            val totalKgStr = String.format(Locale.US, "%.1f", totalKg)
            Toast.makeText(this, "FORRAJE360: Oferta Total = $totalKgStr kg MS.", Toast.LENGTH_LONG).show()
        }

        binding.btnAnimalStay.setOnClickListener {
            val avgKg = if (measurementCount > 0) totalKgMs / measurementCount else 0.0
            // The dialog receives the area, the current average availability and the active
            // calibration coefficients.
            AnimalStayCalculatorDialog(
                this,
                hectares,
                avgKg,
                activeInterceptA,
                activeSlopeB
            ).show()
        }
    }

    /**
     * Configures an offline map that draws only the app's overlays: the polygon, the walked trail,
     * the sample markers and a custom heading arrow.
     */
    private fun setupMapView() {
        // 1) Enforce NO internet tile downloading for free offline use
        binding.mapView.setUseDataConnection(false)
        // 1B) Hide the tile layer background
        binding.mapView.overlayManager.tilesOverlay.setEnabled(false)

        binding.mapView.setMultiTouchControls(true)
        binding.mapView.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        // Start zoom of 17 matches the default used by createNavigationArrowBitmap, so the first
        // arrow size fits.
        binding.mapView.controller.setZoom(17.0)

        // Initialize living native navigation arrow overlay
        val locationProvider = GpsMyLocationProvider(this)
        val arrowIcon = createNavigationArrowBitmap()
        // One arrow bitmap serves as both the static person icon and the moving direction icon,
        // anchored at its center so it turns in place.
        myLocationOverlay = FieldMeasurementsLocationOverlay(locationProvider, binding.mapView).apply {
            enableMyLocation()
            enableFollowLocation() // Recenters dynamically in real walking time
            setDrawAccuracyEnabled(false) // Disables the background geo accuracy circle
            setPersonIcon(arrowIcon)
            setDirectionIcon(arrowIcon)
            setPersonHotspot(0.5f, 0.5f) // Center anchor for 360-degree rotations
        }
        binding.mapView.overlays.add(myLocationOverlay)

        // Initialize the walked trail Polyline in dashed styling
        walkPolyline = Polyline().apply {
            outlinePaint.color = Color.WHITE
            outlinePaint.strokeWidth = 4f
            outlinePaint.pathEffect = DashPathEffect(floatArrayOf(12f, 8f), 0f)
        }
        binding.mapView.overlays.add(walkPolyline)

        // Register ZoomListener to resize/scale the arrow dynamically
        binding.mapView.addMapListener(object : MapListener {
            override fun onScroll(event: ScrollEvent?): Boolean = false
            override fun onZoom(event: ZoomEvent?): Boolean {
                val newZoom = binding.mapView.zoomLevelDouble
                updateNavigationArrowIcon(newZoom)
                return false
            }
        })
    }

    /**
     * Polygon arrays in the intent take priority when they exist, have equal lengths and hold at
     * least 3 vertices. Otherwise a KMZ uri, if given, is parsed in the background, and an empty
     * result leaves the map without a polygon.
     */
    private fun loadPolygonPoints() {
        val latsArr = intent.getDoubleArrayExtra("POLYGON_POINTS_LAT")
        val lngsArr = intent.getDoubleArrayExtra("POLYGON_POINTS_LNG")

        if (latsArr != null && lngsArr != null && latsArr.size == lngsArr.size && latsArr.size >= 3) {
            polygonGeoPoints.clear()
            for (index in latsArr.indices) {
                polygonGeoPoints.add(GeoPoint(latsArr[index], lngsArr[index]))
            }
            displayPolygonOnMap(polygonGeoPoints)
        } else {
            val kmzUriStr = intent.getStringExtra("POLYGON_URI")
            if (!kmzUriStr.isNullOrBlank()) {
                lifecycleScope.launch(Dispatchers.IO) {
                    val parsedVertices = KmzParser.parseKmzPolygon(this@FieldMeasurementsActivity, Uri.parse(kmzUriStr))
                    if (parsedVertices.isNotEmpty()) {
                        polygonGeoPoints.clear()
                        polygonGeoPoints.addAll(parsedVertices)
                        withContext(Dispatchers.Main) {
                            displayPolygonOnMap(polygonGeoPoints)
                        }
                    }
                }
            }
        }
    }

    internal fun displayPolygonOnMap(points: List<GeoPoint>) {
        // Fewer than 3 vertices cannot enclose an area, so nothing is drawn.
        if (points.size < 3) return
        val polygonOverlay = Polygon().apply {
            this.setPoints(points)
            fillPaint.color = Color.argb(40, 0, 230, 118) // Translucent dark neon green
            outlinePaint.color = Color.parseColor("#00E676") // Neon green outline
            outlinePaint.strokeWidth = 4f
        }
        // Inserting at index 0 keeps the polygon beneath the trail, the markers and the arrow that
        // were added earlier.
        binding.mapView.overlays.add(0, polygonOverlay) // Add at index 0 so markers render on top
        // Zooming to the bounds is posted so it runs once the map view has been laid out. It keeps
        // 80 px of border, and any failure centers the map on the first vertex instead.
        binding.mapView.post {
            try {
                val box = BoundingBox.fromGeoPoints(points)
                binding.mapView.zoomToBoundingBox(box, true, 80)
            } catch (e: Exception) {
                // Fallback to center placement
                binding.mapView.controller.setCenter(points[0])
            }
        }
    }

    /**
     * Builds an arrow whose size shrinks as zoom grows. The factor is 1 − 0.1 × (zoom − 15),
     * clamped to [0.45, 1.25], and applied to 38 dp. With density 2 at zoom 17: factor 0.8, and 76
     * × 0.8 = 60 px. At zoom 10 the factor clamps to 1.25, giving 95 px.
     */
    private fun createNavigationArrowBitmap(zoomLevel: Double = 17.0): Bitmap {
        val density = resources.displayMetrics.density
        // Base icon size adjusted by zoom level
        val baseZoom = 15.0
        val factor = 1.0 - 0.10 * (zoomLevel - baseZoom)
        val clamped = factor.coerceIn(0.45, 1.25)
        
        val baseSizeDp = 38 * density
        // The final size is kept between 16 dp and 48 dp, so the arrow stays visible when zoomed
        // in and never exceeds 48 dp when zoomed out.
        val scaledSize = (baseSizeDp * clamped).toInt().coerceIn((16 * density).toInt(), (48 * density).toInt())
        
        val bitmap = Bitmap.createBitmap(scaledSize, scaledSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        // Draw a slick emerald-neon navigation arrow
        val path = Path().apply {
            moveTo(scaledSize / 2f, (3 * density * clamped).toFloat())
            lineTo((scaledSize - 5 * density * clamped).toFloat(), (scaledSize - 4 * density * clamped).toFloat())
            lineTo(scaledSize / 2f, (scaledSize - 10 * density * clamped).toFloat())
            lineTo((5 * density * clamped).toFloat(), (scaledSize - 4 * density * clamped).toFloat())
            close()
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00E676") // Neon Green
            style = Paint.Style.FILL
        }
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            // The stroke scales with the arrow but is kept between 1.5 px and 3 dp.
            strokeWidth = (2.2f * density * clamped).toFloat().coerceIn(1.5f, 3 * density)
        }
        canvas.drawPath(path, fillPaint)
        canvas.drawPath(path, strokePaint)
        return bitmap
    }

    /**
     * A new bitmap is made on each zoom event and set as both icons, so the person and direction
     * views always match.
     */
    private fun updateNavigationArrowIcon(zoomLevel: Double) {
        val newArrowIcon = createNavigationArrowBitmap(zoomLevel)
        myLocationOverlay?.setPersonIcon(newArrowIcon)
        myLocationOverlay?.setDirectionIcon(newArrowIcon)
    }

    /**
     * Adds a numbered marker, then moves the location arrow to the end of the overlay list so it
     * is drawn after, and therefore over, the markers.
     */
    internal fun addMeasurementMarkerOnMap(lat: Double, lon: Double, order: Int, heightCm: Double) {
        val geoPoint = GeoPoint(lat, lon)
        val marker = Marker(binding.mapView).apply {
            position = geoPoint
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            title = "#$order (${String.format(Locale.US, "%.1f", heightCm)} cm)"
            icon = createSampleMarkerDrawable(order)
        }
        binding.mapView.overlays.add(marker)
        // Ensure arrow stays on top of markers
        myLocationOverlay?.let {
            if (binding.mapView.overlays.contains(it)) {
                binding.mapView.overlays.remove(it)
                binding.mapView.overlays.add(it)
            }
        }
        binding.mapView.invalidate()
    }

    /**
     * The marker is a fixed 50 px bitmap that does not scale with screen density: an orange disc
     * with a white ring and the sample number.
     */
    private fun createSampleMarkerDrawable(number: Int): Drawable {
        val size = 50
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FF8C00") // High visibility Orange circle
            style = Paint.Style.FILL
        }
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 3f
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 20f
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }

        val centerX = size / 2f
        val centerY = size / 2f
        // A 3 px inset keeps the 3 px white stroke inside the bitmap edge.
        val radius = centerX - 3f

        canvas.drawCircle(centerX, centerY, radius, paint)
        canvas.drawCircle(centerX, centerY, radius, strokePaint)

        // Ascent is negative, so subtracting the average of descent and ascent moves the baseline
        // down and centers the digits vertically on the disc.
        val textY = centerY - ((textPaint.descent() + textPaint.ascent()) / 2)
        canvas.drawText(number.toString(), centerX, textY, textPaint)

        return BitmapDrawable(resources, bitmap)
    }

    // --- SensorEventListener implementation for dynamic Compass rotation ---
    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return

        var azimuth = 0f
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                val rotationMatrix = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                val orientation = FloatArray(3)
                SensorManager.getOrientation(rotationMatrix, orientation)
                azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
            }
            Sensor.TYPE_ORIENTATION -> {
                azimuth = event.values[0]
            }
            // The accelerometer and magnetometer each store their latest reading. A heading is
            // computed only after both have been seen and the rotation matrix succeeds.
            Sensor.TYPE_ACCELEROMETER -> {
                System.arraycopy(event.values, 0, gravityValues, 0, 3)
                hasGravity = true
                if (hasGeomagnetic) {
                    val r = FloatArray(9)
                    val i = FloatArray(9)
                    if (SensorManager.getRotationMatrix(r, i, gravityValues, geomagneticValues)) {
                        val orientation = FloatArray(3)
                        SensorManager.getOrientation(r, orientation)
                        azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
                    }
                }
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(event.values, 0, geomagneticValues, 0, 3)
                hasGeomagnetic = true
                if (hasGravity) {
                    val r = FloatArray(9)
                    val i = FloatArray(9)
                    if (SensorManager.getRotationMatrix(r, i, gravityValues, geomagneticValues)) {
                        val orientation = FloatArray(3)
                        SensorManager.getOrientation(r, orientation)
                        azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
                    }
                }
            }
            else -> return
        }

        // Normalize to [0, 360)
        azimuth = (azimuth + 360) % 360

        // Calculate shortest rotation difference to prevent dial spinning backwards
        var diff = azimuth - lastAzimuth
        if (diff < -180) diff += 360
        if (diff >= 180) diff -= 360

        // Low-pass filter for exceptionally smooth compass rotation
        val threshold = 0.5f
        if (kotlin.math.abs(diff) > threshold) {
            val factor = 0.35f
            lastAzimuth = (lastAzimuth + diff * factor + 360) % 360

            // Rotate the map to match the device heading
            binding.mapView.setMapOrientation(-lastAzimuth)

            // Keep our compass dial always pointing North
            binding.layoutCompassDial.rotation = -lastAzimuth
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Registers either the single heading sensor or the accelerometer and magnetometer pair, never
     * both, at the UI rate.
     */
    override fun onResume() {
        super.onResume()
        binding.mapView.onResume()
        // Register motion compass listeners
        val orSensor = orientationSensor
        if (orSensor != null) {
            sensorManager?.registerListener(this, orSensor, SensorManager.SENSOR_DELAY_UI)
        } else {
            accelerometerSensor?.let {
                sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
            }
            magnetometerSensor?.let {
                sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
            }
        }
        // Re-initiate scanning onResume
        bleManager.startScan()
    }

    /**
     * Unregistering this listener removes every sensor registered above in one call.
     */
    override fun onPause() {
        super.onPause()
        binding.mapView.onPause()
        // Unregister listeners to save battery in field
        sensorManager?.unregisterListener(this)
    }

    /**
     * GPS updates and the BLE link are released here, not in onPause, so walking distance and
     * stick readings keep arriving while the screen is paused.
     */
    override fun onDestroy() {
        super.onDestroy()
        locationManager?.removeUpdates(gpsLocationListener)
        // An invalid session closes the screen before the BLE manager is created.
        if (::bleManager.isInitialized) bleManager.disconnect()
    }

    /**
     * Gives the user a 100 ms vibration. Android 12 and later reach the vibrator through
     * VibratorManager, and any failure is ignored so a missing vibrator never stops a measurement.
     */
    private fun vibrate() {
        // Short vibration pulse (100ms) for the "Disparo" only
        try {
            val vibDuration = 100L
            val vibEffect = VibrationEffect.createOneShot(vibDuration, VibrationEffect.DEFAULT_AMPLITUDE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vManager.defaultVibrator.vibrate(vibEffect)
            } else {
                @Suppress("DEPRECATION")
                val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                v.vibrate(vibEffect)
            }
        } catch (e: Exception) {}
    }

    /**
     * Accumulates walked distance from GPS fixes. Fixes whose reported accuracy is worse than 18 m
     * are dropped, and the first good fix only starts the trail.
     */
    private val gpsLocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // GPS Only mode with cutoff of 18 meters
            if (location.hasAccuracy() && location.accuracy > 18f) {
                return // Filter out poor GPS signal points
            }

            if (lastGpsLocation == null) {
                lastGpsLocation = location
                walkPolyline?.addPoint(GeoPoint(location.latitude, location.longitude))
                binding.mapView.invalidate()
                return
            }

            // Distance is measured from the last accepted fix, not from the last received one, so
            // small steps add up until the device moves clearly away.
            val distance = lastGpsLocation!!.distanceTo(location).toDouble()

            // GPS Filter to only count when walking (avoid jitter or static noise points)
            val isWalking = if (location.hasSpeed()) {
                location.speed >= 0.45f || distance >= 4.0
            } else {
                distance >= 3.0
            }

            // Do NOT count distance if jump is huge (>80 meters) to avoid teleportation errors
            if (isWalking && distance >= 2.0 && distance <= 80.0) {
                lastGpsLocation = location
                totalDistanceWalkedMeters += distance
                distanceSinceLastMeasurementMeters += distance

                // Add step tracking point to walkPolyline
                walkPolyline?.addPoint(GeoPoint(location.latitude, location.longitude))
                binding.mapView.invalidate()

                // Update UI countdown & distance
                val remaining = (suggestedSpacingMeters - distanceSinceLastMeasurementMeters).coerceAtLeast(0.0)
                val currentTime = System.currentTimeMillis()

                binding.tvWalkedDistance.text = "Distancia: ${totalDistanceWalkedMeters.toInt()} m"

                if (remaining <= 5.0) {
                    // Within the suggested sampling zone
                    binding.tvDistanceCountdown.text = "✓ ¡Punto sugerido! (en zona)"
                    binding.tvDistanceCountdown.setTextColor(getColor(R.color.primary_neon))
                } else {
                    binding.tvDistanceCountdown.text = "Faltan ${remaining.toInt()} m para prox. muestra"
                    binding.tvDistanceCountdown.setTextColor(getColor(R.color.on_surface_light))
                }
            }
        }

        override fun onProviderDisabled(provider: String) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    /**
     * Replaces any open status dialog with one built from the current connection state. A
     * disconnected stick gets a retry button that restarts scanning.
     */
    private fun showBluetoothStatusDialog() {
        if (isFinishing) return
        activeBtDialog?.dismiss()
        
        val isConnected = bleManager.isConnected()
        val title = if (isConnected) "📡 Bastón Conectado" else "⚠️ Bastón Desconectado"
        val message = if (isConnected) {
            "✓ El pasturómetro Grillo360 está conectado y listo para registrar mediciones."
        } else {
            "El bastón pasturómetro no está conectado.\n\n1. Encienda el bastón Grillo360.\n2. Presione 'Reintentar Conexión' para sincronizarlo."
        }

        val builder = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
        
        if (!isConnected) {
            builder.setPositiveButton("🔄 Reintentar Conexión") { dialog, _ ->
                Toast.makeText(this, "Buscando bastón Bluetooth...", Toast.LENGTH_SHORT).show()
                bleManager.startScan()
                dialog.dismiss()
            }
            builder.setNegativeButton("Continuar", null) // Allow user to proceed manually if needed
        } else {
            builder.setPositiveButton("Aceptar", null)
        }
        
        activeBtDialog = builder.create()
        activeBtDialog?.show()
        // The button can only be recolored after show(), because the dialog creates its buttons at
        // that point.
        activeBtDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(getColor(R.color.primary_neon))
    }

    // --- BleListener Callbacks ---

    override fun onConnected() {
        // BLE callbacks may arrive off the main thread, so view changes are posted to the UI
        // thread.
        runOnUiThread {
            binding.btnBtStatus.setColorFilter(getColor(R.color.primary_neon))
            binding.ivBtIcon.setColorFilter(getColor(R.color.primary_neon))
            activeBtDialog?.dismiss()
            activeBtDialog = null
            Toast.makeText(this, "✓ Bastón conectado.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDisconnected() {
        runOnUiThread {
            binding.btnBtStatus.setColorFilter(getColor(R.color.on_surface_variant_muted))
            binding.ivBtIcon.setColorFilter(getColor(R.color.on_surface_variant_muted))
            Toast.makeText(this, "Bastón desconectado. Buscando...", Toast.LENGTH_SHORT).show()
            // Scanning restarts right after a drop, so the stick can reconnect without user
            // action.
            bleManager.startScan()
        }
    }

    /**
     * Turns one laser reading into a sample. It bumps the counter, resets the spacing countdown,
     * computes the height and kg MS/ha, adds a marker and then persists the point and refreshes
     * the session averages.
     */
    override fun onMeasurementReceived(rawLaserCm: Double, lat: Double, lon: Double, timestamp: Long, battery: Int) {
        // If calibrating ZERO tare, capture baseline and skip regular pasture logging
        if (isCapturingZeroTare) {
            isCapturingZeroTare = false
            alturaBastonReal = rawLaserCm
            getSharedPreferences("grillo_prefs", MODE_PRIVATE).edit()
                .putFloat("altura_baston_real", alturaBastonReal.toFloat())
                .apply()
            vibrate()
            Toast.makeText(this, "✓ Cero (Tara) fijado en ${String.format(Locale.US, "%.1f", alturaBastonReal)} cm", Toast.LENGTH_LONG).show()
            return
        }

        measurementCount++
        // Reset the countdown since the point has been successfully taken
        distanceSinceLastMeasurementMeters = 0.0

        // Dynamically compute pasture compressed height
        val calculatedHeightCm = BiomassCalculator.calculateAlturaPasto(rawLaserCm, alturaBastonReal)

        // 1. Haptic feedback
        vibrate()

        Toast.makeText(this, "Medición #$measurementCount: ${String.format(Locale.US, "%.1f", calculatedHeightCm)} cm pasto", Toast.LENGTH_SHORT).show()

        // 2. Compute available kg MS/ha under active equation
        val calculatedKgMsHa = activeInterceptA + (activeSlopeB * calculatedHeightCm)
        totalKgMs += calculatedKgMsHa

        // 2. Fall back to the last GPS fix if lat/lon are 0
        var gpsLat = lat
        var gpsLon = lon
        if (gpsLat == 0.0) {
            gpsLat = lastGpsLocation?.latitude ?: 0.0
        }
        if (gpsLon == 0.0) {
            gpsLon = lastGpsLocation?.longitude ?: 0.0
        }

        // 3. Draw marker on map and refresh metrics
        if (gpsLat != 0.0 && gpsLon != 0.0) {
            addMeasurementMarkerOnMap(gpsLat, gpsLon, measurementCount, calculatedHeightCm)
        }

        updateMetricsUI()

        // 4. Save point in local Room (Offline Database state persist)
        val sequenceOrder = measurementCount
        lifecycleScope.launch(Dispatchers.IO) {
            val point = PointMeasurement(
                sessionId = sessionId,
                sequenceOrder = sequenceOrder,
                latitude = gpsLat,
                longitude = gpsLon,
                rawLaserReadingCm = rawLaserCm,
                compressedHeightCm = calculatedHeightCm, // Store actual ground pasture height!
                calculatedKgMsHa = calculatedKgMsHa
            )
            database.grilloDao().insertPoint(point)

            // Sync session data updated in SQLite
            database.grilloDao().storeSessionAverages(sessionId, hectares)
        }
    }

    override fun onBatteryUpdated(batteryPct: Int) {
        binding.tvBatteryStatus.text = "$batteryPct%"
    }

    override fun onPingTimeout() {
        binding.ivBtIcon.setColorFilter(getColor(R.color.on_surface_variant_muted))
        Toast.makeText(this, "Sin respuesta del bastón.", Toast.LENGTH_SHORT).show()
    }

    override fun onError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Redraws the counter, average availability and total offer from the running totals. For
     * example, 2900 kg over 2 samples is 1450 per ha, and at 10 ha that is 14500 kg MS.
     */
    internal fun updateMetricsUI() {
        binding.tvMeasurementCounter.text = arIntegerFormat.format(measurementCount)

        val avgKg = if (measurementCount > 0) totalKgMs / measurementCount else 0.0
        val totalHaKg = avgKg * hectares

        binding.tvAvailabilityKgMsHa.text = "${arDecimalFormat.format(avgKg)} kg MS/ha"
        // The total is rounded to a whole kilogram before formatting.
        binding.tvTotalOfferKgMs.text = "${arIntegerFormat.format(totalHaKg.roundToLong())} kg MS"
    }

    // --- Multi-Disc Configuration Engine ---

    private fun showConfigurarBastonDialog(prefs: SharedPreferences) {
        val alturaStr = String.format(Locale.US, "%.1f", alturaBastonReal)
        val discStr = String.format(Locale.US, "%.1f", activeDiscDiameterCm)
        val options = arrayOf(
            "1. Seleccionar Diámetro de Plato (Actual: $discStr cm)",
            "2. Calibrar Cero (Tara) [Actual: $alturaStr cm]",
            "3. Ingresar Altura Real de Bastón Manualmente"
        )
        AlertDialog.Builder(this)
            .setTitle("⚙ Configuración de Bastón")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> showDiscSelectionDialog(prefs)
                    1 -> showCalibrateZeroDialog(prefs)
                    2 -> showManualHeightDialog(prefs)
                }
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    /**
     * The list positions map to fixed diameters of 35.5, 30.0 and 50.0 cm; the last entry opens
     * free input.
     */
    private fun showDiscSelectionDialog(prefs: SharedPreferences) {
        val options = arrayOf(
            "Plato Estándar Ø 35.5 cm (Área: 0.1 m²)",
            "Plato Compacto Ø 30.0 cm (Área: 0.07 m²)",
            "Plato Grande Ø 50.0 cm (Área: 0.2 m²)",
            "Plato Personalizado (Ingresar cm...)"
        )
        AlertDialog.Builder(this)
            .setTitle("Seleccionar Diámetro de Plato")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> setDiscDiameter(BiomassCalculator.DISC_DIAMETER_35_5_CM, prefs)
                    1 -> setDiscDiameter(BiomassCalculator.DISC_DIAMETER_30_CM, prefs)
                    2 -> setDiscDiameter(50.0, prefs)
                    3 -> showCustomDiscInputDialog(prefs)
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Updates the in-memory diameter and the preference key that onCreate reads back on the next
     * launch.
     */
    private fun setDiscDiameter(cm: Double, prefs: SharedPreferences) {
        activeDiscDiameterCm = cm
        prefs.edit().putFloat("active_disc_cm", cm.toFloat()).apply()
        val cmStr = String.format(Locale.US, "%.1f", cm)
        Toast.makeText(this, "Plato activo: ${cmStr} cm", Toast.LENGTH_SHORT).show()
    }

    private fun showCustomDiscInputDialog(prefs: SharedPreferences) {
        val editText = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            hint = "Ej: 40.0"
            setText(String.format(Locale.US, "%.1f", activeDiscDiameterCm))
        }
        AlertDialog.Builder(this)
            .setTitle("Diámetro Personalizado (cm)")
            .setView(editText)
            .setPositiveButton("Guardar") { _, _ ->
                val cm = editText.text.toString().toDoubleOrNull()
                // Only values strictly between 5 and 150 cm are accepted. Non-numeric text parses
                // to null and is rejected the same way.
                if (cm != null && cm > 5.0 && cm < 150.0) {
                    setDiscDiameter(cm, prefs)
                } else {
                    Toast.makeText(this, "Diámetro inválido (debe ser entre 5 y 150 cm).", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Only arms the flag; the zero is taken from the next reading that onMeasurementReceived
     * handles.
     */
    private fun showCalibrateZeroDialog(prefs: SharedPreferences) {
        AlertDialog.Builder(this)
            .setTitle("Calibrar Cero (Tara)")
            .setMessage("Apoye el bastón sobre una superficie plana (piso firme sin pasto) y presione 'Capturar Cero'. El próximo disparo láser del bastón quedará registrado como la altura real de referencia.")
            .setPositiveButton("Capturar Cero") { _, _ ->
                isCapturingZeroTare = true
                Toast.makeText(this, "Listo: realice un disparo con el bastón en el piso firme.", Toast.LENGTH_LONG).show()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun showManualHeightDialog(prefs: SharedPreferences) {
        val editText = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            hint = "Ej: 60.0"
            setText(String.format(Locale.US, "%.1f", alturaBastonReal))
        }
        AlertDialog.Builder(this)
            .setTitle("Altura de Bastón Manual (cm)")
            .setMessage("Distancia medida desde el sensor láser al plato apoyado en piso:")
            .setView(editText)
            .setPositiveButton("Guardar") { _, _ ->
                val cm = editText.text.toString().toDoubleOrNull()
                // Accepts heights strictly between 10 and 200 cm and stores them under the same
                // key the tare capture uses.
                if (cm != null && cm > 10.0 && cm < 200.0) {
                    alturaBastonReal = cm
                    prefs.edit().putFloat("altura_baston_real", cm.toFloat()).apply()
                    Toast.makeText(this, "Altura de bastón: ${String.format(Locale.US, "%.1f", cm)} cm", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Valor inválido (10 a 200 cm).", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Builds the CSV in memory on the IO dispatcher: summary rows from the in-memory totals and
     * session date, a blank line, then one row per stored point. It writes the text as UTF-8 to
     * the chosen document and reports the result on the main thread.
     */
    private fun writeCsvToUri(uri: Uri) {
        lifecycleScope.launch(Dispatchers.IO) {
            val points = database.grilloDao().getPointsBySession(sessionId)
            val session = database.grilloDao().getSessionById(sessionId)

            val csvBuilder = StringBuilder()
            csvBuilder.appendLine("Grillo360 - Registro de Muestreo de Pastura")
            csvBuilder.appendLine("Establecimiento,$establishmentName")
            csvBuilder.appendLine("Lote,$lotName")
            csvBuilder.appendLine("Superficie (ha),$hectares")
            csvBuilder.appendLine("Perfil de Calibracion,$activeProfileName")
            csvBuilder.appendLine("Ecuacion,Disponibilidad = $activeInterceptA + $activeSlopeB * Altura")
            csvBuilder.appendLine("Fecha,${session?.dateTimeFormatted ?: ""}")
            csvBuilder.appendLine("Total Muestras,$measurementCount")
            csvBuilder.appendLine("Disponibilidad Promedio (kg MS/ha),${if (measurementCount > 0) String.format(Locale.US, "%.1f", totalKgMs / measurementCount) else "0"}")
            // Recomputes the total offer as average × hectares, matching updateMetricsUI, with 0
            // when there are no samples.
            csvBuilder.appendLine("Oferta Total (kg MS),${String.format(Locale.US, "%.0f", (if (measurementCount > 0) totalKgMs / measurementCount else 0.0) * hectares)}")
            csvBuilder.appendLine()
            csvBuilder.appendLine("Nro,Latitud,Longitud,Altura Pasto (cm),Disponibilidad (kg MS/ha)")
            for (pt in points) {
                csvBuilder.appendLine("${pt.sequenceOrder},${pt.latitude},${pt.longitude},${String.format(Locale.US, "%.1f", pt.compressedHeightCm)},${String.format(Locale.US, "%.1f", pt.calculatedKgMsHa)}")
            }

            try {
                // use closes the stream even if the write throws, and the catch below turns any
                // failure into an error toast.
                contentResolver.openOutputStream(uri)?.use { outputStream ->
                    outputStream.write(csvBuilder.toString().toByteArray(Charsets.UTF_8))
                }
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@FieldMeasurementsActivity, "CSV exportado correctamente.", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@FieldMeasurementsActivity, "Error al exportar CSV: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
