/*
 * Runs a field sampling walk over a lot: the lot polygon is loaded from a KMZ file or from
 * coordinate arrays in the intent, a grid of target points is generated inside it, and each point
 * is drawn as a numbered marker on an osmdroid map that shows overlays only, with no tiles. GPS
 * fixes drive the distance readout and the in-zone state, and the rotation sensor turns the map to
 * the user's heading. Each reading from the BLE device becomes kg MS/ha through the linear model
 * b·height + a. The reading is matched to the nearest unfinished grid point and stored in the
 * database, and the session averages are recomputed. `gridGeoPoints` and `gridMarkers` are
 * parallel lists indexed the same way, and `currentGridIndex` and `completedPointIndices` refer to
 * those indices, so every reorder rewrites marker positions rather than replacing the markers.
 */
package com.peltetra.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.peltetra.app.R
import com.peltetra.app.ble.BleGrilloManager
import com.peltetra.app.data.db.GrilloDatabase
import com.peltetra.app.data.db.storeSessionAverages
import com.peltetra.app.data.models.PointMeasurement
import com.peltetra.app.databinding.ActivityGridSamplingBinding
import com.peltetra.app.geo.GridGenerator
import com.peltetra.app.geo.KmzParser
import com.peltetra.app.math.BiomassCalculator
import com.peltetra.app.ui.dialogs.AnimalStayCalculatorDialog
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.config.Configuration
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Acts as its own BLE listener and sensor listener, so device callbacks and orientation events
 * arrive in the overridden methods below and mutate the same walk state that the map callbacks
 * use.
 */
class GridSamplingActivity : AppCompatActivity(), BleGrilloManager.BleListener, SensorEventListener {

    private lateinit var binding: ActivityGridSamplingBinding
    internal lateinit var database: GrilloDatabase
    private lateinit var bleManager: BleGrilloManager

    /**
     * Number of grid points requested from the generator. It starts at 20, can be replaced by the
     * TARGET_POINTS extra, and later by the dialog, which accepts only 3 to 200. The generator may
     * return a different count, so the UI reads `gridGeoPoints.size` for the real total.
     */
    private var targetPointsCount: Int = 20
    /**
     * Lot boundary vertices. They are filled once from the KMZ or the intent arrays and never
     * reordered, so they stay the source for regenerating the grid and for the centering bounding
     * box.
     */
    private val polygonGeoPoints = mutableListOf<GeoPoint>()
    /**
     * Walking order of the sampling points: element i is labelled "Punto #i+1". Trace saving and
     * start-point selection rewrite this order in place, and each marker at the same index is
     * moved to match.
     */
    private val gridGeoPoints = mutableListOf<GeoPoint>()


    /**
     * Latest fix from the location overlay. It is used as the position of a measurement when the
     * device reports a zero latitude or longitude.
     */
    internal var lastGpsLocation: Location? = null

    /**
     * Must be positive. `onCreate` finishes the activity otherwise, and every database read and
     * write below is keyed by it.
     */
    internal var sessionId: Long = 0L
    private var establishmentName: String = ""
    private var lotName: String = ""
    private var hectares: Double = 0.0
    private var polygonUriStr: String? = null

    // State values
    private var measurementCount = 0
    /**
     * Sum of per-reading kg MS/ha. The running average is this divided by `measurementCount`; for
     * example, readings of 1500, 1800 and 2100 give 5400 / 3 = 1800.
     */
    private var totalKgMs = 0.0


    /**
     * Index in `gridGeoPoints` of the point the user should walk to next. Proximity, marker
     * colouring and the status text all read it, and it may become -1 when state is restored
     * against an empty grid, which the proximity update treats as out of range.
     */
    private var currentGridIndex = 0

    private var selectedPattern: SerpentinePattern? = null

    private var compassOverlay: CompassOverlay? = null

    // Compass / Rotation orientation sensor
    private var sensorManager: SensorManager? = null
    private var orientationSensor: Sensor? = null
    /**
     * Smoothed heading in degrees, kept in 0..360, that the map orientation currently follows.
     */
    private var lastAzimuth: Float = 0f

    // Top actions overlay
    private var areTopActionsVisible: Boolean = true


    /**
     * Intercept of the active calibration profile: kg MS/ha = slope × compressed height (cm) +
     * intercept. With these defaults, a 10 cm reading gives 130 × 10 + 150 = 1450 kg MS/ha.
     */
    private var activeInterceptA: Double = 150.0
    /**
     * Slope of the same linear model. It is replaced, together with the intercept and name, when a
     * default profile exists in the database.
     */
    private var activeSlopeB: Double = 130.0
    private var activeProfileName: String = "General"
    /**
     * Disc size in cm. It is read from preferences first, then overwritten by the default
     * profile's value, which is written back to preferences.
     */
    private var activeDiscDiameterCm: Double = BiomassCalculator.DISC_DIAMETER_35_5_CM
    /**
     * Zero reference (tare) in cm passed to `BiomassCalculator` with each raw laser reading. It is
     * persisted under "altura_baston_real" and can be captured from the device, typed in, or reset
     * to 60.
     */
    private var alturaBastonReal: Double = BiomassCalculator.ALTURA_BASTON_CM
    /**
     * One-shot flag. While it is set, the next device reading is stored as the tare instead of
     * being recorded as a measurement, and the flag is cleared.
     */
    private var isCapturingZeroTare: Boolean = false
    /**
     * Markers in the same order as `gridGeoPoints`. Click handlers find their own index with
     * `indexOf`, so the index stays correct after reorders that only move marker positions.
     */
    private val gridMarkers = mutableListOf<Marker>()
    /**
     * Grid indices, not sequence numbers, of points that already have a matched reading. Its size
     * is the "✓" count and gates the heat-map option at 20.
     */
    private val completedPointIndices = mutableSetOf<Int>()
    /**
     * True while the last GPS fix was within 5 m of the current target. It selects the orange
     * colour and glow on the current marker.
     */
    private var isUserInTargetZone: Boolean = false
    /**
     * Holds up to 128 rendered circle icons keyed by number, colour, zoom bucket and state, so
     * scrolling and zooming reuse bitmaps instead of redrawing every marker.
     */
    private val iconCache = androidx.collection.LruCache<String, Drawable>(128)
    /**
     * Formats with the es-AR separators (comma for decimals, dot for thousands) and one decimal
     * rounded half-up, so 1234.56 shows as "1.234,6".
     */
    private val arDecimalFormat = (NumberFormat.getInstance(Locale("es", "AR")) as DecimalFormat).apply {
        applyPattern("#,##0.0")
        roundingMode = RoundingMode.HALF_UP
    }
    /**
     * Same locale and rounding with no decimals, so 22500 shows as "22.500".
     */
    private val arIntegerFormat = (NumberFormat.getInstance(Locale("es", "AR")) as DecimalFormat).apply {
        applyPattern("#,##0")
        roundingMode = RoundingMode.HALF_UP
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity is started,
     * which the result API requires. A null URI means the user cancelled the save picker, and
     * nothing is written.
     */
    private val createDocumentLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
            if (uri != null) {
                writeCsvToUri(uri)
            }
        }

    /**
     * Setup order matters: the osmdroid configuration is loaded before the map view is inflated,
     * the session check runs before any map or BLE work, and the map overlays exist before the
     * grid markers are added on top of them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // osmdroid reads its settings from this preferences file, and it must be loaded before the
        // MapView in the layout is created.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", Context.MODE_PRIVATE))

        binding = ActivityGridSamplingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        database = GrilloDatabase.getDatabase(this, lifecycleScope)

        // All walk parameters come from the launching intent; missing strings become empty and
        // missing numbers take the shown defaults.
        sessionId = intent.getLongExtra("SESSION_ID", 0L)
        establishmentName = intent.getStringExtra("ESTABLISHMENT_NAME") ?: ""
        lotName = intent.getStringExtra("LOT_NAME") ?: ""
        hectares = intent.getDoubleExtra("HECTARES", 0.0)
        targetPointsCount = intent.getIntExtra("TARGET_POINTS", 20)
        polygonUriStr = intent.getStringExtra("POLYGON_URI")

        // Returning here skips the creation of `bleManager`, which is why `onDestroy` checks
        // whether it was initialized.
        if (sessionId <= 0L) {
            Toast.makeText(this, "Sesión inválida.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The location overlay is added first and the grid markers afterwards.
        // `updateGridMarkersState` then moves the location overlay back to the end of the list so
        // it draws above the markers.
        setupMapView()
        loadPolygonAndGrid()

        binding.tvEstablishmentName.text = "Establecimiento: $establishmentName"
        binding.tvLotName.text = "Lote: $lotName"
        binding.tvLotPolygonHectares.text = "El polígono del lote mide ${arDecimalFormat.format(hectares)} ha"

        // Consolidated Top action buttons
        binding.btnEditTargetPoints.setOnClickListener {
            showModifyTargetPointsDialog()
        }
        binding.btnRoute.setOnClickListener {
            startRouteTracingMode()
        }
        binding.btnResetTrace.setOnClickListener {
            resetTraceRoute()
        }
        binding.btnSaveTrace.setOnClickListener {
            saveTraceRoute()
        }
        binding.btnCenterLot.setOnClickListener {
            centerMapOnPolygon()
        }
        binding.btnFabCenter.setOnClickListener {
            centerMapOnPolygon()
        }


        // Modern BottomSheet management
        val bottomSheetBehavior = BottomSheetBehavior.from(binding.bottomMetricsCard)
        // Tapping the handle toggles the sheet between collapsed and expanded; from any other
        // state (dragging, settling, hidden) it collapses.
        binding.layoutDragHandleArea.setOnClickListener {
            if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            } else {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }

        // Top toggle container collapse/expand
        binding.btnToggleTopActions.setOnClickListener {
            // Only the visibility and the label change; `exitTraceMode` reads this flag to restore
            // the bar after route tracing hid it.
            areTopActionsVisible = !areTopActionsVisible
            if (areTopActionsVisible) {
                binding.layoutGridMapActions.visibility = View.VISIBLE
                binding.tvToggleTopActionsText.text = "▲ Ocultar"
            } else {
                binding.layoutGridMapActions.visibility = View.GONE
                binding.tvToggleTopActionsText.text = "▼ Herramientas"
            }
        }

        // Direct buttons
        binding.btnAnimalStay.setOnClickListener {
            // Passes the running average, or 0 with no readings, plus the lot area and the active
            // model coefficients to the stay calculator.
            val currentKgMsHa = if (measurementCount > 0) totalKgMs / measurementCount else 0.0
            AnimalStayCalculatorDialog(this, hectares, currentKgMsHa, activeInterceptA, activeSlopeB).show()
        }
        binding.btnExportCsv.setOnClickListener {
            if (measurementCount == 0 && completedPointIndices.isEmpty()) {
                Toast.makeText(this, "Debe registrar al menos una medición.", Toast.LENGTH_SHORT).show()
            } else {
                navigateToResults()
            }
        }

        // Config values
        val prefs = getSharedPreferences("grillo_prefs", Context.MODE_PRIVATE)
        activeDiscDiameterCm = prefs.getFloat("active_disc_cm", 35.5f).toDouble()
        alturaBastonReal = prefs.getFloat("altura_baston_real", 60.0f).toDouble()
        // Runs on the IO dispatcher. It first applies the default calibration profile, if one
        // exists, then rebuilds the walk progress from measurements already stored for this
        // session.
        lifecycleScope.launch(Dispatchers.IO) {
            val profile = database.grilloDao().getDefaultProfile()
            if (profile != null) {
                activeInterceptA = profile.interceptA
                activeSlopeB = profile.slopeB
                activeProfileName = profile.name
                activeDiscDiameterCm = profile.discDiameterCm
                prefs.edit().putFloat("active_disc_cm", activeDiscDiameterCm.toFloat()).apply()
            }
            // Reanudar estado de la grilla si hay mediciones guardadas
            val savedPoints = database.grilloDao().getPointsBySession(sessionId)
            if (savedPoints.isNotEmpty()) {
                // The state is rebuilt on the main thread, where the map and GPS read it. The count
                // is the number of stored points and the total sums their kg values, so the
                // restored average matches the stored one; each stored point marks the grid point
                // it was read at, and the target is the first point still unfinished, or the last.
                withContext(Dispatchers.Main) {
                    measurementCount = savedPoints.size
                    totalKgMs = savedPoints.sumOf { it.calculatedKgMsHa }
                    markStoredPointsOnGrid(savedPoints)
                    currentGridIndex = gridGeoPoints.indices.firstOrNull { it !in completedPointIndices } ?: gridGeoPoints.lastIndex
                    updateMetricsUI()
                    updateGridMarkersState()
                }
            }
        }

        // The menu is rebuilt on every tap so that labels show the current profile, point count,
        // disc and tare. Item 100 is a disabled header, and item 109 appears only once 20 points
        // are completed.
        binding.btnMenu.setOnClickListener { view ->
            val popup = PopupMenu(this, view)
            popup.menu.add(0, 100, 0, "Perfil: $activeProfileName (a: $activeInterceptA, b: $activeSlopeB)").apply { isEnabled = false }
            popup.menu.add(0, 108, 0, "✏️ Modificar cantidad de puntos ($targetPointsCount)")
            popup.menu.add(0, 107, 0, "⚙ Configurar Bastón (Tara / Plato)")
            popup.menu.add(0, 101, 0, "Perfiles de calibración")
            popup.menu.add(0, 102, 0, "Histórico de muestreos")
            popup.menu.add(0, 104, 0, "Configurar Coordenadas de Inicio")
            popup.menu.add(0, 105, 0, "Plato activo: ${String.format(java.util.Locale.US, "%.1f", activeDiscDiameterCm)} cm")
            popup.menu.add(0, 106, 0, "Calibrar Cero (Tara) [Ref: ${String.format(java.util.Locale.US, "%.1f", alturaBastonReal)} cm]")

            if (completedPointIndices.size >= 20) {
                popup.menu.add(0, 109, 0, "Ver Mapa de Calor")
            }

            // Returns true for the handled ids and false otherwise, so unknown items are left to
            // the default handling.
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    101 -> {
                        startActivity(Intent(this, ProfilesActivity::class.java))
                    }
                    102 -> {
                        startActivity(Intent(this, HistoryActivity::class.java))
                    }
                    104 -> {
                        showStartCoordinatesDialog()
                    }

                    107 -> {
                        showConfigurarBastonDialog(prefs)
                    }
                    108 -> {
                        showModifyTargetPointsDialog()
                    }
                        105 -> {
                            showDiscSelectionDialog(prefs)
                        }
                        106 -> {
                            showCalibrateZeroDialog(prefs)
                        }
                        109 -> {
                            navigateToResults()
                        }
                    else -> return@setOnMenuItemClickListener false
                }
                true
            }
            popup.show()
        }

        // Skip current point
        binding.btnSkipPoint.setOnClickListener {
            // Jumps to the first unfinished point after the current one and wraps to the first
            // unfinished point overall. For a 5-point grid with {1, 3} done, current 3 moves to 4,
            // and current 4 wraps to 0.
            val incompleteIndices = (0 until gridGeoPoints.size).filter { !completedPointIndices.contains(it) }
            if (incompleteIndices.isNotEmpty()) {
                val nextIdx = incompleteIndices.firstOrNull { it > currentGridIndex }
                currentGridIndex = nextIdx ?: incompleteIndices.first()
                updateGridMarkersState()
                Toast.makeText(this, "Siguiente objetivo: Punto #${currentGridIndex + 1}", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Todos los puntos han sido completados.", Toast.LENGTH_SHORT).show()
            }
        }

        // Export actions

        binding.btnExportCsv.setOnClickListener {
            // This export saves a CSV through the system document picker. The suggested file name
            // replaces spaces in the establishment and lot names with underscores.
            if (measurementCount == 0) {
                Toast.makeText(this, "No hay mediciones para exportar.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val suggestedName = "Grillo360_${establishmentName.replace(" ", "_")}_${lotName.replace(" ", "_")}_Grilla.csv"
            createDocumentLauncher.launch(suggestedName)
        }

        // BT Manager
        bleManager = BleGrilloManager(this, this)
        bleManager.startScan()

        binding.btnBtStatus.setOnClickListener {
            showBluetoothStatusDialog()
        }

        // Post a delayed check to pop up status if bastón is disconnected
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing && !isDestroyed && !bleManager.isConnected()) {
                showBluetoothStatusDialog()
            }
        }, 2500)

        // Prefers the rotation-vector sensor and falls back to the older orientation sensor. The
        // listener is registered only in `onResume`.
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        orientationSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: sensorManager?.getDefaultSensor(Sensor.TYPE_ORIENTATION)
    }

    /**
     * Converts either sensor into a heading in degrees and eases the map toward it, ignoring
     * changes under 0.8° so the map does not jitter.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return
        val azimuth: Float
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            val rotationMatrix = FloatArray(9)
            // The rotation vector is turned into a rotation matrix and then into Euler angles;
            // element 0 is the azimuth in radians, in −π..π.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            val orientation = FloatArray(3)
            SensorManager.getOrientation(rotationMatrix, orientation)
            azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
        } else if (event.sensor.type == Sensor.TYPE_ORIENTATION) {
            // This sensor already reports the azimuth in degrees as its first value.
            azimuth = event.values[0]
        } else {
            return
        }

        // Maps −180..0 to 180..360 so that both sensor paths use 0..360.
        val normalizedAzimuth = if (azimuth < 0f) azimuth + 360f else azimuth

        // Route tracing keeps the map north-up, so heading updates are dropped until tracing ends.
        if (isTracingRouteMode) return // Skip rotation centering entirely while tracing route

        // Shortest signed angle from the current heading to the new one, in −180..180. From 350 to
        // 10 this gives (10 − 350 + 540) % 360 − 180 = 20, not −340.
        val diff = (normalizedAzimuth - lastAzimuth + 540) % 360 - 180
        if (abs(diff) > 0.8f) {
            // Smooth update using lerp toward target to avoid shaky rotations
            val interpolated = (lastAzimuth + diff * 0.3f + 360) % 360
            lastAzimuth = interpolated
            // The map is rotated opposite to the heading so the direction the user faces points up
            // on screen.
            binding.mapView.setMapOrientation(-lastAzimuth)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Called on the UI thread for every GPS fix. It updates the target label and the distance
     * text, and bands the distance into in zone (≤ 5 m), near (≤ 10 m), close (≤ 20 m) and far,
     * with far distances shown without decimals.
     */
    internal fun updateProximityAndDistance(userPos: GeoPoint) {
        if (gridGeoPoints.isEmpty()) return
        val totalPoints = gridGeoPoints.size
        if (currentGridIndex < 0 || currentGridIndex >= totalPoints) return

        val targetPos = gridGeoPoints[currentGridIndex]
        val distance = userPos.distanceToAsDouble(targetPos)

        binding.tvCurrentTargetPoint.text = "Punto ${currentGridIndex + 1} de ${gridGeoPoints.size}"

        val previouslyInZone = isUserInTargetZone
        isUserInTargetZone = distance <= 5.0
        // Icons are rebuilt only when the 5 m boundary is crossed, not on every fix. That refresh
        // also rewrites the target label with the completed count.
        if (isUserInTargetZone != previouslyInZone) {
            updateGridMarkersState()
        }

        // Dynamic distance display
        if (distance <= 5.0) {
            binding.tvDistanceToTarget.text = "✓ EN ZONA (${String.format(java.util.Locale.US, "%.1f", distance)} m)"
            binding.tvDistanceToTarget.setTextColor(ContextCompat.getColor(this, R.color.primary_neon))


        } else if (distance <= 10.0) {
            binding.tvDistanceToTarget.text = "📍 ¡Cerca! (${String.format(java.util.Locale.US, "%.1f", distance)} m)"
            binding.tvDistanceToTarget.setTextColor(ContextCompat.getColor(this, R.color.secondary_orange_light))


        } else if (distance <= 20.0) {
            binding.tvDistanceToTarget.text = "A ${String.format(java.util.Locale.US, "%.1f", distance)} m"
            binding.tvDistanceToTarget.setTextColor(ContextCompat.getColor(this, R.color.on_surface_light))


        } else {
            binding.tvDistanceToTarget.text = "A ${String.format(java.util.Locale.US, "%.0f", distance)} m"
            binding.tvDistanceToTarget.setTextColor(ContextCompat.getColor(this, R.color.on_surface_light))


        }
    }

    private var myLocationOverlay: MyLocationNewOverlay? = null

    private var lastProximityBeepTimestamp: Long = 0

    // Route drawing tracing variables
    private var isTracingRouteMode = false
    /**
     * Grid indices in the order they were tapped, with no repeats. Position k in this list becomes
     * walk position k when the trace is saved.
     */
    private val tracedPointIndices = mutableListOf<Int>()
    /**
     * Single slot for the line on the map, shared by the partial trace and the full route. Each
     * draw removes the previous line before adding a new one, so only one line is ever shown.
     */
    private var activePolyline: Polyline? = null
    /**
     * Toggled by the start-point button. While true and not tracing, a marker tap asks to make
     * that point number 1.
     */
    private var isSelectingStartPointMode = false

    /**
     * Draws the user arrow at a size that shrinks as the zoom grows. At zoom 17 the scale is 1 −
     * 0.2 = 0.8, so on a density-2 screen the side is 38 × 2 × 0.8 = 60 px, within the 32..96 px
     * clamp. Zoom 22 clamps the scale to 0.45.
     */
    private fun createNavigationArrowBitmap(zoomLevel: Double = 17.0): Bitmap {
        val density = resources.displayMetrics.density

        // Calcula escala relativa a zoom nivel 15
        val scaleFactor = (1.0 - (zoomLevel - 15.0) * 0.1).coerceIn(0.45, 1.25)
        val sizePx = (38 * density * scaleFactor).toInt().coerceIn((16 * density).toInt(), (48 * density).toInt())

        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // An upward arrowhead: tip at the top centre, two lower corners, and a notch pulled up
        // toward the centre of the base.
        val path = Path()
        val cx = sizePx / 2f
        val margin = 3f * density * scaleFactor.toFloat()
        path.moveTo(cx, margin)
        path.lineTo(sizePx.toFloat() - 5f * density * scaleFactor.toFloat(), sizePx.toFloat() - 4f * density * scaleFactor.toFloat())
        path.lineTo(cx, sizePx.toFloat() - 10f * density * scaleFactor.toFloat())
        path.lineTo(5f * density * scaleFactor.toFloat(), sizePx.toFloat() - 4f * density * scaleFactor.toFloat())
        path.close()

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#007AFF") // iOS Blue
            style = Paint.Style.FILL
        }

        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = (2.2f * density * scaleFactor.toFloat()).coerceIn(1.5f, 3f * density)
        }

        // The stroke is drawn after the fill so the white outline stays visible over the fill.
        canvas.drawPath(path, fillPaint)
        canvas.drawPath(path, strokePaint)
        return bitmap
    }

    /**
     * A new bitmap is built on every zoom event and set for both the stationary and the moving
     * icon, so the arrow looks the same either way.
     */
    private fun updateNavigationArrowIcon(zoomLevel: Double) {
        val bitmap = createNavigationArrowBitmap(zoomLevel)
        myLocationOverlay?.apply {
            setPersonIcon(bitmap)
            setDirectionIcon(bitmap)
        }
    }

    /**
     * Builds the map state that the rest of the activity relies on: the location overlay and its
     * GPS callback, the start-point and route buttons, and the scroll and zoom listener that keeps
     * marker icons in step with the current mode and zoom.
     */
    private fun setupMapView() {
        // Sin descarga de teselas: conexión de datos y capa de teselas desactivadas
        binding.mapView.setUseDataConnection(false)
        binding.mapView.overlayManager.tilesOverlay.setEnabled(false)

        // Zoom is by pinch only, since the built-in buttons are hidden; the map starts at zoom 17,
        // the same level as the default arrow size.
        binding.mapView.setMultiTouchControls(true)
        binding.mapView.zoomController.setVisibility(org.osmdroid.views.CustomZoomButtonsController.Visibility.NEVER)
        binding.mapView.controller.setZoom(17.0)

        val locationProvider = GpsMyLocationProvider(this)


        val navigationArrowIcon = createNavigationArrowBitmap()

        // The subclass hooks every new fix. Work is posted to the UI thread so `lastGpsLocation`
        // and the views are only touched there.
        val mLocationOverlay = object : MyLocationNewOverlay(locationProvider, binding.mapView) {
            override fun onLocationChanged(location: Location?, source: IMyLocationProvider?) {
                super.onLocationChanged(location, source)
                if (location != null) {
                    runOnUiThread {
                        lastGpsLocation = location
                        updateProximityAndDistance(GeoPoint(location))
                    }
                }
            }
        }
        mLocationOverlay.enableMyLocation()
        // Following is off so the user can pan freely; it is switched on when route tracing ends.
        mLocationOverlay.disableFollowLocation()
        mLocationOverlay.setDrawAccuracyEnabled(false)
        mLocationOverlay.setPersonIcon(navigationArrowIcon)
        mLocationOverlay.setDirectionIcon(navigationArrowIcon)
        // Centres the icon on the fix so the arrow's middle marks the position.
        mLocationOverlay.setPersonHotspot(0.5f, 0.5f)
        myLocationOverlay = mLocationOverlay
        binding.mapView.overlays.add(mLocationOverlay)

        binding.btnSetStartPoint.setOnClickListener {
            isSelectingStartPointMode = !isSelectingStartPointMode
            updateStartPointBtnUI()
        }

        binding.btnRoute.setOnClickListener {
            startRouteTracingMode()
        }

        // Map listener for scroll events to refresh markers rendering
        binding.mapView.addMapListener(object : org.osmdroid.events.MapListener {
            override fun onScroll(e: ScrollEvent?): Boolean {
                if (isTracingRouteMode) {
                    updateTraceMarkersUI()
                } else {
                    updateGridMarkersState()
                }
                return false
            }

            override fun onZoom(e: ZoomEvent?): Boolean {
                val currentZoom = binding.mapView.zoomLevelDouble
                updateNavigationArrowIcon(currentZoom)

                if (isTracingRouteMode) {
                    updateTraceMarkersUI()
                } else {
                    updateGridMarkersState()
                }
                return false
            }
        })
    }

    /**
     * Enters tracing: the location arrow is removed, the map turns north-up and is fitted to the
     * lot, the normal bars are hidden, pinch zoom is disabled, and any existing line is dropped.
     * From here, marker taps call `addPointToTrace`.
     */
    private fun startRouteTracingMode() {
        if (gridGeoPoints.isEmpty()) {
            Toast.makeText(this, "No hay puntos en la grilla para trazar.", Toast.LENGTH_SHORT).show()
            return
        }
        isTracingRouteMode = true
        tracedPointIndices.clear()

        // Suspend the blue navigation location arrow!
        myLocationOverlay?.let {
            binding.mapView.overlays.remove(it)
        }

        // Re-orientar el mapa al norte y centrarlo automáticamente
        binding.mapView.setMapOrientation(0f)
        centerMapOnPolygon()

        // UI Setup
        binding.layoutTraceRouteBar.visibility = View.VISIBLE
        binding.layoutGridMapActions.visibility = View.GONE
        binding.btnToggleTopActions.visibility = View.GONE
        binding.btnFabCenter.visibility = View.GONE

        // Disable multitouch while tracing
        binding.mapView.setMultiTouchControls(false)
        activePolyline?.let {
            binding.mapView.overlays.remove(it)
            activePolyline = null
        }

        binding.tvTraceStatus.text = "✍️ Toque los puntos numerados en el orden deseado (0/${gridGeoPoints.size})"

        updateTraceMarkersUI()
        Toast.makeText(this, "Toque los puntos numerados en el orden deseado.", Toast.LENGTH_LONG).show()
    }

    private fun handleTouchTracePoint(touchX: Float, touchY: Float) {
        val projection = binding.mapView.projection ?: return
        val point = android.graphics.Point()

        var closestIndex = -1
        var minPhysicalDistance = Float.MAX_VALUE
        val density = resources.displayMetrics.density
        val touchTargetRadius = 48f * density // Expanded touch targeting radius (48dp sticky margin)

        // Find closest un-traced point within physical pixel touch radius
        gridGeoPoints.forEachIndexed { index, geo ->
            if (!tracedPointIndices.contains(index)) {
                projection.toPixels(geo, point)
                val dx = touchX - point.x
                val dy = touchY - point.y
                val dist = sqrt(dx * dx + dy * dy)

                if (dist <= touchTargetRadius && dist < minPhysicalDistance) {
                    minPhysicalDistance = dist
                    closestIndex = index
                }
            }
        }

        if (closestIndex != -1) {
            addPointToTrace(closestIndex)
        }
    }

    /**
     * Repeated taps on a traced point are ignored. Each new point vibrates briefly, relabels the
     * markers and redraws the partial line.
     */
    private fun addPointToTrace(idx: Int) {
        if (!tracedPointIndices.contains(idx)) {
            tracedPointIndices.add(idx)
            playHapticFeedback()
            updateTraceMarkersUI()
            drawTracedPolyline()
            binding.tvTraceStatus.text = "✍️ Trazados: ${tracedPointIndices.size} de ${gridGeoPoints.size}"
        }
    }

    /**
     * Uses `VibratorManager` on API 31 and later, and the older vibrator service below that. Any
     * failure is swallowed, since the 20 ms pulse is only feedback.
     */
    private fun playHapticFeedback() {
        try {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            vibrator?.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (e: Exception) {
            // Vibration is optional
        }
    }

    /**
     * Traced markers show their tap order and unvisited markers show their grid number; for
     * example, if #7 is tapped first, that marker reads "1". The trace states ignore
     * `isUserInTargetZone`.
     */
    private fun updateTraceMarkersUI() {
        val currentZoom = binding.mapView.zoomLevelDouble
        gridMarkers.forEachIndexed { index, marker ->
            val sequenceIndex = tracedPointIndices.indexOf(index)
            if (sequenceIndex != -1) {
                // Trazado: círculo verde neón con número de secuencia
                marker.icon = getCachedNumberedCircleDrawable(sequenceIndex + 1, Color.parseColor("#00FF66"), currentZoom, true)
            } else {
                // Por recorrer: punto blanco base
                marker.icon = getCachedNumberedCircleDrawable(index + 1, Color.parseColor("#FFFFFF"), currentZoom, false)
            }
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        }
        binding.mapView.invalidate()
    }

    /**
     * Draws the tapped order as a line and needs at least two points. Inserting at index 0 makes
     * it the first overlay, so it is drawn beneath the markers.
     */
    private fun drawTracedPolyline() {
        activePolyline?.let {
            binding.mapView.overlays.remove(it)
        }
        if (tracedPointIndices.size < 2) return

        val points = tracedPointIndices.map { gridGeoPoints[it] }

        val polyline = Polyline(binding.mapView).apply {
            setPoints(points)
            // Line styling: white solid tracing line
            outlinePaint.color = Color.WHITE
            outlinePaint.strokeWidth = 10f
            outlinePaint.strokeJoin = Paint.Join.ROUND
            outlinePaint.strokeCap = Paint.Cap.ROUND
        }

        activePolyline = polyline
        binding.mapView.overlays.add(0, polyline)
        binding.mapView.invalidate()
    }

    /**
     * Clears the taps and the line but stays in tracing mode, so the user can start the order
     * again.
     */
    private fun resetTraceRoute() {
        tracedPointIndices.clear()
        activePolyline?.let {
            binding.mapView.overlays.remove(it)
            activePolyline = null
        }
        updateTraceMarkersUI()
        binding.tvTraceStatus.text = "✍️ Deslice o toque los puntos (0/${gridGeoPoints.size})"
        Toast.makeText(this, "Trazo reiniciado.", Toast.LENGTH_SHORT).show()
    }

    /**
     * Turns the trace into the walk order. Traced points come first in tap order, then the
     * untraced points in their previous order. For a 5-point grid traced as [3, 0], the new order
     * is p3, p0, p1, p2, p4. Saving with no taps just leaves tracing mode.
     */
    private fun saveTraceRoute() {
        if (tracedPointIndices.isEmpty()) {
            exitTraceMode()
            return
        }

        // 1. Gather the traced points first, and the done ones, whose marks follow them
        val tracedGeo = tracedPointIndices.map { gridGeoPoints[it] }
        val completedGeo = completedPointIndices.map { gridGeoPoints[it] }

        // 2. Gather un-traced points
        val untracedIndices = gridGeoPoints.indices.filter { !tracedPointIndices.contains(it) }
        val untracedGeo = untracedIndices.map { gridGeoPoints[it] }

        // 3. Combine them
        val newSequenceGeo = tracedGeo + untracedGeo

        // 4. Update global grid geo points
        gridGeoPoints.clear()
        gridGeoPoints.addAll(newSequenceGeo)

        // 5. Reassign grid markers with new sequence positions and numbering
        gridMarkers.forEachIndexed { index, marker ->
            marker.position = gridGeoPoints[index]
            marker.title = "Punto #${index + 1}"
        }

        // 6. Reset the target; done marks move with their points to the new sequence
        currentGridIndex = 0
        markCompletedAtNewIndices(completedGeo)

        // 7. Exit mode
        exitTraceMode()
        // `exitTraceMode` runs first so the location overlay is back before the route line and
        // icons are redrawn.
        drawRoutePolyline()
        updateGridMarkersState()
        Toast.makeText(this, "✓ Nuevo recorrido aplicado con éxito.", Toast.LENGTH_SHORT).show()
    }

    /**
     * Restores the sampling UI. The top bar returns only if the user had it open, the arrow
     * overlay is re-added once, and follow-location is switched on.
     */
    private fun exitTraceMode() {
        isTracingRouteMode = false
        binding.layoutTraceRouteBar.visibility = View.GONE
        binding.layoutGridMapActions.visibility = if (areTopActionsVisible) View.VISIBLE else View.GONE
        binding.btnToggleTopActions.visibility = View.VISIBLE
        binding.btnFabCenter.visibility = View.VISIBLE

        // Re-enable multitouch controls
        binding.mapView.setMultiTouchControls(true)
        binding.mapView.setOnTouchListener(null)

        // Re-attach the blue navigation location arrow
        myLocationOverlay?.let {
            if (!binding.mapView.overlays.contains(it)) {
                binding.mapView.overlays.add(it)
            }
            it.enableFollowLocation()
        }

        binding.mapView.invalidate()
    }

    /**
     * Connects the whole grid in walk order and needs at least two points. Like the trace line, it
     * is inserted first so the markers draw above it.
     */
    private fun drawRoutePolyline() {
        activePolyline?.let {
            binding.mapView.overlays.remove(it)
        }
        if (gridGeoPoints.size < 2) return

        val polyline = Polyline(binding.mapView).apply {
            setPoints(gridGeoPoints)
            outlinePaint.color = Color.WHITE
            outlinePaint.strokeWidth = 10f
            outlinePaint.strokeJoin = Paint.Join.ROUND
            outlinePaint.strokeCap = Paint.Cap.ROUND
        }

        activePolyline = polyline
        binding.mapView.overlays.add(0, polyline)
        binding.mapView.invalidate()
    }

    /**
     * Highlights the button text while selection mode is on and shows the instructions once per
     * activation.
     */
    private fun updateStartPointBtnUI() {
        if (isSelectingStartPointMode) {
            binding.btnSetStartPoint.setTextColor(ContextCompat.getColor(this, R.color.primary_neon))
            binding.btnSetStartPoint.setStrokeColorResource(R.color.primary_neon)
            Toast.makeText(this, "📍 Modo Punto Inicial: Toque en el mapa el punto que será el Punto #1.", Toast.LENGTH_LONG).show()
        } else {
            binding.btnSetStartPoint.setTextColor(ContextCompat.getColor(this, R.color.on_surface_light))
            binding.btnSetStartPoint.setStrokeColorResource(R.color.primary_neon)
        }
    }

    /**
     * Asks for confirmation before reordering. The button colours are set after `show()` because
     * an AlertDialog's buttons do not exist until then.
     */
    private fun showSetStartPointDialog(startIndex: Int) {
        val dialog = AlertDialog.Builder(this)
            .setTitle("📍 Punto Inicial de Muestreo")
            .setMessage("¿Desea establecer el Punto #${startIndex + 1} como el Punto #1 inicial de la caminata?")
            .setPositiveButton("Sí, Fijar como Punto #1") { _, _ ->
                reorderGridStartingFrom(startIndex)
                isSelectingStartPointMode = false
                updateStartPointBtnUI()
            }
            .setNegativeButton("Cancelar", null)
            .create()
        dialog.show()
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this, R.color.primary_neon))
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this, R.color.on_surface_light))
    }

    /** Marks done, at their indices in the reordered grid, the points that were done before. */
    private fun markCompletedAtNewIndices(completedGeo: List<GeoPoint>) {
        completedPointIndices.clear()
        completedGeo.forEach { geo -> completedPointIndices.add(gridGeoPoints.indexOfFirst { it === geo }) }
    }

    /**
     * Puts the chosen point first, then repeatedly appends the nearest remaining point. Distance
     * is the squared difference in raw latitude and longitude degrees, which only ranks
     * candidates. For points in a row at longitudes 0, 1, 2, 3, starting at index 2 gives 2, 1, 0,
     * 3 or 2, 3, 1, 0, depending on which nearest point is found first. Invalid indices do
     * nothing.
     */
    private fun reorderGridStartingFrom(startIndex: Int) {
        if (gridGeoPoints.isEmpty() || startIndex < 0 || startIndex >= gridGeoPoints.size) return

        // Done marks follow their points to the new order.
        val completedGeo = completedPointIndices.map { gridGeoPoints[it] }
        val startPoint = gridGeoPoints.removeAt(startIndex)

        // Rebuild order using "nearest neighbor" routing starting from the seleccionado point!
        val newList = mutableListOf(startPoint)
        val remaining = gridGeoPoints.toMutableList()

        // Each pass removes one point from `remaining`, so the loop runs exactly once per
        // remaining point.
        while (remaining.isNotEmpty()) {
            val last = newList.last()
            val nearest = remaining.minByOrNull { geo ->
                val dLat = geo.latitude - last.latitude
                val dLon = geo.longitude - last.longitude
                dLat * dLat + dLon * dLon // Fast projection distance metric
            }
            if (nearest != null) {
                newList.add(nearest)
                remaining.remove(nearest)
            }
        }

        gridGeoPoints.clear()
        gridGeoPoints.addAll(newList)
        markCompletedAtNewIndices(completedGeo)

        // Reassign markers sequences
        gridMarkers.forEachIndexed { index, marker ->
            marker.position = gridGeoPoints[index]
            marker.title = "Punto #${index + 1}"
        }

        // Reset grid state
        currentGridIndex = 0

        drawRoutePolyline()
        updateGridMarkersState()
        Toast.makeText(this, "Punto #1 fijado correctamente. Grilla reordenada.", Toast.LENGTH_SHORT).show()
    }

    /**
     * Tries the KMZ first and falls back to the lat/lng arrays, which are used only when both
     * exist, are non-empty and have the same length. It then draws the polygon, centres the map on
     * the mean of its vertices, generates the grid, and adds one marker per grid point.
     */
    private fun loadPolygonAndGrid() {
        if (!polygonUriStr.isNullOrBlank()) {
            val uri = Uri.parse(polygonUriStr)
            val points = KmzParser.parseKmzPolygon(this, uri)
            if (points.isNotEmpty()) {
                polygonGeoPoints.clear()
                polygonGeoPoints.addAll(points)
            }
        }

        if (polygonGeoPoints.isEmpty()) {
            val lats = intent.getDoubleArrayExtra("POLYGON_POINTS_LAT")
            val lons = intent.getDoubleArrayExtra("POLYGON_POINTS_LNG")
            if (lats != null && lons != null && lats.size == lons.size && lats.isNotEmpty()) {
                polygonGeoPoints.clear()
                for (i in lats.indices) {
                    polygonGeoPoints.add(GeoPoint(lats[i], lons[i]))
                }
            }
        }

        if (polygonGeoPoints.isNotEmpty()) {
            // Draw Polygon
            val polygonOverlay = Polygon(binding.mapView).apply {
                setPoints(polygonGeoPoints)
                fillPaint.color = 0x40FFD600
                outlinePaint.color = 0xFFFF8C00.toInt()
                outlinePaint.strokeWidth = 5f
            }
            binding.mapView.overlays.add(polygonOverlay)

            // Center Map
            val centerLat = polygonGeoPoints.map { it.latitude }.average()
            val centerLon = polygonGeoPoints.map { it.longitude }.average()
            val centerPoint = GeoPoint(centerLat, centerLon)
            binding.mapView.controller.setCenter(centerPoint)

            // Generate Grid
            gridGeoPoints.clear()
            gridGeoPoints.addAll(GridGenerator.generateGridPoints(polygonGeoPoints, targetPointsCount))

            if (gridGeoPoints.isNotEmpty()) {
                // Place grid markers
                gridGeoPoints.forEachIndexed { index, geo ->
                    val marker = Marker(binding.mapView).apply {
                        position = geo
                        title = "Punto #${index + 1}"
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                        // The tap handler checks modes in order: tracing adds the point to the
                        // trace, start-point mode asks to reorder from it, and otherwise the point
                        // becomes the target and the in-zone state is reset until the next fix.
                        // Returning true consumes the tap.
                        setOnMarkerClickListener { m, mapView ->
                            val clickIndex = gridMarkers.indexOf(m)
                            if (clickIndex != -1) {
                                if (isTracingRouteMode) {
                                    addPointToTrace(clickIndex)
                                } else if (isSelectingStartPointMode) {
                                    showSetStartPointDialog(clickIndex)
                                } else {
                                    currentGridIndex = clickIndex
                                    isUserInTargetZone = false
                                    updateGridMarkersState()
                                    Toast.makeText(this@GridSamplingActivity, "Objetivo seleccionado: Punto #${clickIndex + 1}", Toast.LENGTH_SHORT).show()
                                }
                            }
                            true
                        }
                    }
                    binding.mapView.overlays.add(marker)
                    gridMarkers.add(marker)
                }


            }
        } else {
            Toast.makeText(this, "Polígono no encontrado.", Toast.LENGTH_SHORT).show()
        }
        binding.mapView.invalidate()

        // Runs even without a polygon, so the target label is always initialized.
        updateGridMarkersState()
    }

    /**
     * Fits the map to the bounding box of the polygon, or of the grid when there is no polygon.
     * `BoundingBox` takes north, east, south, west in that order.
     */
    private fun centerMapOnPolygon() {
        if (polygonGeoPoints.isNotEmpty() || gridGeoPoints.isNotEmpty()) {
            val box = if (polygonGeoPoints.isNotEmpty()) {
                val minLat = polygonGeoPoints.minOf { it.latitude }
                val maxLat = polygonGeoPoints.maxOf { it.latitude }
                val minLon = polygonGeoPoints.minOf { it.longitude }
                val maxLon = polygonGeoPoints.maxOf { it.longitude }
                org.osmdroid.util.BoundingBox(maxLat, maxLon, minLat, minLon)
            } else {
                val minLat = gridGeoPoints.minOf { it.latitude }
                val maxLat = gridGeoPoints.maxOf { it.latitude }
                val minLon = gridGeoPoints.minOf { it.longitude }
                val maxLon = gridGeoPoints.maxOf { it.longitude }
                org.osmdroid.util.BoundingBox(maxLat, maxLon, minLat, minLon)
            }

            // Posted so the fit runs once the map has its size. If the fit throws, the map is just
            // centred on the middle of the box.
            binding.mapView.post {
                try {
                    binding.mapView.zoomToBoundingBox(box, true, 100)
                } catch (e: Exception) {
                    val centerPoint = GeoPoint((box.latSouth + box.latNorth) / 2.0, (box.lonWest + box.lonEast) / 2.0)
                    binding.mapView.controller.setCenter(centerPoint)
                }
            }
            if (polygonGeoPoints.isNotEmpty()) {
                Toast.makeText(this, "Mapa centrado en el lote.", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Mapa centrado en la grilla.", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "No hay coordenadas de lote cargadas.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Takes an integer from 3 to 200. Valid input regenerates the grid on the main thread, and
     * anything else, including an empty field, only shows a toast.
     */
    private fun showModifyTargetPointsDialog() {
        val editText = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(targetPointsCount.toString())
            setSelection(text.length)
        }

        AlertDialog.Builder(this)
            .setTitle("✏️ Modificar Cantidad de Puntos (N)")
            .setMessage("Ingrese la nueva cantidad de puntos de muestreo para la grilla:")
            .setView(editText)
            .setPositiveButton("Regenerar Grilla") { _, _ ->
                val input = editText.text.toString().toIntOrNull()
                if (input != null && input in 3..200) {
                    targetPointsCount = input
                    lifecycleScope.launch(Dispatchers.IO) {
                        updateTargetPointCount(input)
                    }
                } else {
                    Toast.makeText(this, "Ingrese un número válido entre 3 y 200.", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Rebuilds the grid from the stored polygon with the new count. Old markers are removed from
     * the map, new ones are created with the same three-mode tap handler, the target is reset to
     * the first point, and the route line is redrawn for the new order.
     */
    fun regenerateGridWithNewCount() {
        if (polygonGeoPoints.isEmpty()) return

        // Remove old markers
        for (marker in gridMarkers) {
            binding.mapView.overlays.remove(marker)
        }
        gridMarkers.clear()
        gridGeoPoints.clear()
        completedPointIndices.clear()

        // Regenerate grid with the new count
        gridGeoPoints.addAll(GridGenerator.generateGridPoints(polygonGeoPoints, targetPointsCount))

        // Add new markers
        gridGeoPoints.forEachIndexed { index, geo ->
            val marker = Marker(binding.mapView).apply {
                position = geo
                title = "Punto #${index + 1}"
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                setOnMarkerClickListener { m, mapView ->
                    val clickIndex = gridMarkers.indexOf(m)
                    if (clickIndex != -1) {
                        if (isTracingRouteMode) {
                            addPointToTrace(clickIndex)
                        } else if (isSelectingStartPointMode) {
                            showSetStartPointDialog(clickIndex)
                        } else {
                            currentGridIndex = clickIndex
                            updateGridMarkersState()
                            Toast.makeText(this@GridSamplingActivity, "Objetivo seleccionado: Punto #${clickIndex + 1}", Toast.LENGTH_SHORT).show()
                        }
                    }
                    true
                }
            }
            binding.mapView.overlays.add(marker)
            gridMarkers.add(marker)
        }

        currentGridIndex = 0
        // Shows the requested count; `updateGridMarkersState` below replaces it with the real grid
        // size.
        binding.tvCurrentTargetPoint.text = "Punto 1 de $targetPointsCount"
        activePolyline?.let {
            binding.mapView.overlays.remove(it)
            activePolyline = null
        }
        drawRoutePolyline()



        binding.mapView.invalidate()
        updateGridMarkersState()
        Toast.makeText(this, "Grilla regenerada con $targetPointsCount puntos.", Toast.LENGTH_SHORT).show()
        // The new grid's marks follow the stored points, as on reopening.
        lifecycleScope.launch(Dispatchers.IO) {
            val savedPoints = database.grilloDao().getPointsBySession(sessionId)
            withContext(Dispatchers.Main) {
                markStoredPointsOnGrid(savedPoints)
                updateGridMarkersState()
            }
        }
    }

    /**
     * Marks, for each stored point in the order it was read, the nearest unfinished grid point
     * within the distance a live reading accepts.
     */
    private fun markStoredPointsOnGrid(savedPoints: List<PointMeasurement>) {
        completedPointIndices.clear()
        for (p in savedPoints) nearestUnfinishedGridIndex(GeoPoint(p.latitude, p.longitude))?.let { completedPointIndices.add(it) }
    }

    /** The closest grid point not yet completed, if it lies within 25 m of [geo]. */
    private fun nearestUnfinishedGridIndex(geo: GeoPoint): Int? {
        val candidates = gridGeoPoints.mapIndexedNotNull { index, p ->
            if (!completedPointIndices.contains(index)) Pair(index, p) else null
        }
        val closest = candidates.minByOrNull { geo.distanceToAsDouble(it.second) }
        return if (closest != null && geo.distanceToAsDouble(closest.second) <= 25.0) closest.first else null
    }

    /**
     * Renders one marker icon. The diameter is 42 dp for the current point and 32 dp otherwise,
     * times a zoom scale clamped to 0.45..1.25, with a 14 dp minimum. At zoom 17 and density 2,
     * the current point is 42 × 2 × 0.8 = 67 px.
     */
    private fun createNumberedCircleDrawable(number: Int, colorInt: Int, zoomLevel: Double, isActive: Boolean, isInsideZone: Boolean = false): Drawable {
        val density = resources.displayMetrics.density

        // Linear scale factor from zoom level (smaller when zoomed in)
        val scaleFactor = (1.0 - (zoomLevel - 15.0) * 0.1).coerceIn(0.45, 1.25)

        val diameterDp = if (isActive) 42f else 32f

        val rawSizePx = (diameterDp * density * scaleFactor).toInt()

        // Floor of 14dp to keep it visible
        val minimumVisualSize = (14f * density).toInt()
        val safeSize = rawSizePx.coerceAtLeast(minimumVisualSize)

        val bitmap = Bitmap.createBitmap(safeSize, safeSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 1. Draw exterior glow aura if selected and active
        if (isActive) {
            val glowColor = if (isInsideZone) Color.parseColor("#80FF6D00") else Color.parseColor("#80FFEA00")
            val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = glowColor
                style = Paint.Style.FILL
            }
            val center = safeSize / 2f
            canvas.drawCircle(center, center, center, glowPaint)
        }

        // 2. Draw main colored circle
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colorInt
            style = Paint.Style.FILL
        }

        // 3. Draw crisp white border
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FFFFFF")
            style = Paint.Style.STROKE
            strokeWidth = (2.2f * density * scaleFactor.toFloat()).coerceIn(1.8f, 3.5f * density)
        }
        // 4. Draw smooth anti-aliased black halo outline
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#000000")
            style = Paint.Style.STROKE
            strokeWidth = (1.0f * density * scaleFactor.toFloat()).coerceIn(1.0f, 2.0f * density)
        }

        val bleedOutset = if (isActive) (3.0f * density * scaleFactor.toFloat()).coerceAtLeast(2.0f) else (1.5f * density * scaleFactor.toFloat()).coerceAtLeast(1.0f)
        // The radius leaves room for the glow margin and the white stroke. With a 67 px icon, a
        // 4.8 px outset and a 3.52 px stroke, it is 33.5 − 4.8 − 3.52 ≈ 25.2 px, and never below
        // 2.
        val radius = (safeSize / 2f - bleedOutset - strokePaint.strokeWidth).coerceAtLeast(2.0f)
        canvas.drawCircle(safeSize / 2f, safeSize / 2f, radius, fillPaint)
        canvas.drawCircle(safeSize / 2f, safeSize / 2f, radius, strokePaint)
        // The black ring is centred on the outer edge of the white stroke, so it outlines the
        // circle against any background.
        canvas.drawCircle(safeSize / 2f, safeSize / 2f, radius + strokePaint.strokeWidth / 2f, shadowPaint)

        // 5. Draw number
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = (15.0f * density * scaleFactor.toFloat()).coerceIn(9.0f * density, 18.0f * density)
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        // Moves the baseline by half the ascent-plus-descent so the digits are centred vertically
        // rather than sitting on the midline.
        val textY = (safeSize / 2f) - ((textPaint.descent() + textPaint.ascent()) / 2f)
        canvas.drawText(number.toString(), safeSize / 2f, textY, textPaint)

        return BitmapDrawable(resources, bitmap)
    }

    /**
     * Zoom is truncated to a whole level and clamped to 13..22 before it is used in both the key
     * and the drawing, so every zoom between 17.0 and 17.99 shares one bitmap. The key includes
     * every input that changes the image.
     */
    private fun getCachedNumberedCircleDrawable(number: Int, colorInt: Int, zoomLevel: Double, isActive: Boolean, isInsideZone: Boolean = false): Drawable {
        // Truncate zoomLevel to integer to bucket caching size
        val cappedZoom = zoomLevel.toInt().coerceIn(13, 22)
        val cacheKey = "$number-$colorInt-$cappedZoom-$isActive-$isInsideZone"
        return iconCache[cacheKey] ?: createNumberedCircleDrawable(number, colorInt, cappedZoom.toDouble(), isActive, isInsideZone).also {
            iconCache.put(cacheKey, it)
        }
    }

    /**
     * Recomputes every sampling icon. Completed takes priority over current, and current over
     * pending. Only the current point gets the larger active size, plus the zone glow when the
     * user is within 5 m. The label is clamped so an empty grid reads "Punto 1 de 1".
     */
    fun updateGridMarkersState() {
        val totalPoints = gridGeoPoints.size.coerceAtLeast(1)
        val displayIndex = (currentGridIndex + 1).coerceAtMost(totalPoints)
        val doneCount = completedPointIndices.size

        binding.tvCurrentTargetPoint.text = "Punto $displayIndex de $totalPoints (✓ $doneCount)"

        val currentZoom = binding.mapView.zoomLevelDouble

        gridMarkers.forEachIndexed { index, marker ->
            val isDone = completedPointIndices.contains(index)
            val isCurrent = index == currentGridIndex

            val drawableColor = when {
                isDone -> Color.parseColor("#00FF66") // Completed Green
                isCurrent -> if (isUserInTargetZone) Color.parseColor("#FF6D00") else Color.parseColor("#FFEA00") // Current Neon Yellow/Orange
                else -> Color.parseColor("#00E5FF") // Pending Cyan Blue
            }

            marker.icon = getCachedNumberedCircleDrawable(index + 1, drawableColor, currentZoom, isCurrent, isCurrent && isUserInTargetZone)
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        }

        // Keep the location overlay drawn on top of the markers
        myLocationOverlay?.let { overlay ->
            if (binding.mapView.overlays.contains(overlay)) {
                binding.mapView.overlays.remove(overlay)
                binding.mapView.overlays.add(overlay)
            }
        }

        binding.mapView.invalidate()
    }

    /**
     * Vibrates for 100 ms when a reading or a tare is accepted. As in `playHapticFeedback`, any
     * failure is swallowed.
     */
    private fun vibrate() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibrator = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vibrator.defaultVibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        } catch (e: Exception) {}
    }

    /**
     * The one status dialog that is open. A new one dismisses the old, and a successful connection
     * closes it.
     */
    private var activeBtDialog: androidx.appcompat.app.AlertDialog? = null

    /**
     * Shows connected or disconnected text. When disconnected, the positive button restarts the
     * scan and "Continuar" just closes the dialog.
     */
    private fun showBluetoothStatusDialog() {
        if (isFinishing) return
        activeBtDialog?.dismiss()

        val isConnected = bleManager.isConnected()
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

        if (!isConnected) {
            builder.setPositiveButton("🔄 Reintentar Conexión") { dialog, _ ->
                Toast.makeText(this, "Buscando bastón Bluetooth...", Toast.LENGTH_SHORT).show()
                bleManager.startScan()
                dialog.dismiss()
            }
            builder.setNegativeButton("Continuar", null)
        } else {
            builder.setPositiveButton("Aceptar", null)
        }

        activeBtDialog = builder.create()
        activeBtDialog?.show()
        activeBtDialog?.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)?.setTextColor(getColor(R.color.primary_neon))
    }

    /**
     * Tints both Bluetooth icons with the active colour and closes any open status dialog, since
     * its message is now out of date.
     */
    override fun onConnected() {
        binding.btnBtStatus.setColorFilter(getColor(R.color.primary_neon))
        binding.ivBtIcon.setColorFilter(getColor(R.color.primary_neon))
        activeBtDialog?.dismiss()
        activeBtDialog = null
        Toast.makeText(this, "✓ Bastón conectado.", Toast.LENGTH_SHORT).show()
    }

    /**
     * Greys the icons and starts scanning again right away, so a dropped device is searched for
     * without user action.
     */
    override fun onDisconnected() {
        binding.btnBtStatus.setColorFilter(getColor(R.color.on_surface_variant_muted))
        binding.ivBtIcon.setColorFilter(getColor(R.color.on_surface_variant_muted))
        Toast.makeText(this, "Bastón desconectado. Buscando...", Toast.LENGTH_SHORT).show()
        bleManager.startScan()
    }

    /**
     * Handles one device reading. A pending tare capture takes the raw value as the new zero and
     * stops there. Otherwise the reading becomes a compressed height and a kg MS/ha value, is
     * matched to a grid point, is saved, and moves the target forward.
     */
    override fun onMeasurementReceived(rawLaserCm: Double, lat: Double, lon: Double, timestamp: Long, battery: Int) {
        if (isCapturingZeroTare) {
            isCapturingZeroTare = false
            alturaBastonReal = rawLaserCm
            getSharedPreferences("grillo_prefs", Context.MODE_PRIVATE).edit()
                .putFloat("altura_baston_real", alturaBastonReal.toFloat())
                .apply()
            vibrate()
            Toast.makeText(this, "✓ Cero (Tara) fijado en ${String.format(java.util.Locale.US, "%.1f", alturaBastonReal)} cm", Toast.LENGTH_LONG).show()
            return
        }
        // Counted before saving, so the first reading of a new session gets `sequenceOrder` 1.
        measurementCount++
        val compressedHeight = BiomassCalculator.calculateAlturaPasto(rawLaserCm, alturaBastonReal)
        vibrate()
        // For example, with a = 150, b = 130 and a compressed height of 8 cm, this gives 130 × 8 +
        // 150 = 1190 kg MS/ha.
        val kgMsHa = activeSlopeB * compressedHeight + activeInterceptA
        totalKgMs += kgMsHa

        updateMetricsUI()

        // A zero in either device coordinate means the device position is not used, and the last
        // phone fix is used instead. With neither available there is no position, and the reading
        // cannot complete a point.
        val geo: GeoPoint? = if (lat != 0.0 && lon != 0.0) GeoPoint(lat, lon) else lastGpsLocation?.let { GeoPoint(it.latitude, it.longitude) }

        // Store measurement in successive order
        // Match this measurement to the closest uncompleted grid point within 25m radius
        val matchedIndex: Int? = geo?.let { nearestUnfinishedGridIndex(it) }

        if (matchedIndex != null) {
            completedPointIndices.add(matchedIndex)
            Toast.makeText(this@GridSamplingActivity, "✓ Punto #${matchedIndex + 1} completado.", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this@GridSamplingActivity, "Medición guardada. Acérquese al Punto #${currentGridIndex + 1} para validarlo.", Toast.LENGTH_SHORT).show()
        }

        val assignedLatLng: GeoPoint? = when {
            gridGeoPoints.isNotEmpty() && matchedIndex != null && matchedIndex < gridGeoPoints.size -> {
                gridGeoPoints[matchedIndex]
            }
            else -> null
        }

        // Each axis falls back on its own: the device value if non-zero, then the matched grid
        // point, then the last fix, then 0. A reading with no position at all is still stored.
        val dbLat = if (lat != 0.0) lat else assignedLatLng?.latitude ?: lastGpsLocation?.latitude ?: 0.0
        val dbLon = if (lon != 0.0) lon else assignedLatLng?.longitude ?: lastGpsLocation?.longitude ?: 0.0

        // Saving runs asynchronously and does not hold back the UI update below. After inserting,
        // it recomputes the session averages over every stored point and stores the average times
        // hectares as the total offer.
        val sequenceOrder = measurementCount
        lifecycleScope.launch(Dispatchers.IO) {
            val dao = database.grilloDao()
            val point = PointMeasurement(
                sessionId = sessionId,
                sequenceOrder = sequenceOrder,
                latitude = dbLat,
                longitude = dbLon,
                compressedHeightCm = compressedHeight,
                calculatedKgMsHa = kgMsHa
            )
            dao.insertPoint(point)
            dao.storeSessionAverages(sessionId, hectares)
        }

        // Advance loop to the next UNCOMPLETED point
        val incompleteIndices = (0 until gridGeoPoints.size).filter { !completedPointIndices.contains(it) }
        if (incompleteIndices.isNotEmpty()) {
            if (matchedIndex != null) {
                val nextIdx = incompleteIndices.firstOrNull { it > matchedIndex }
                currentGridIndex = nextIdx ?: incompleteIndices.first()
                isUserInTargetZone = false
            }
        } else {
            if (gridGeoPoints.isNotEmpty()) {
                showMuestreoFinalizadoDialog()
            }
        }


        updateGridMarkersState()
    }

    override fun onBatteryUpdated(batteryPct: Int) {
        binding.tvBatteryStatus.text = "$batteryPct%"
    }

    override fun onPingTimeout() {
        binding.ivBtIcon.setColorFilter(getColor(R.color.on_surface_variant_muted))
    }

    override fun onError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * The average is the sum over readings divided by their count, and the total offer is that
     * average times hectares, rounded. For 12.5 ha at 1800 kg MS/ha, it shows "1.800,0 kg MS/ha"
     * and "22.500 kg MS".
     */
    internal fun updateMetricsUI() {
        val currentKgMsHa = if (measurementCount > 0) totalKgMs / measurementCount else 0.0
        val totalOfferKgMs = (hectares * currentKgMsHa).roundToLong()

        binding.tvAvailabilityKgMsHa.text = arDecimalFormat.format(currentKgMsHa) + " kg MS/ha"
        binding.tvTotalOfferKgMs.text = arIntegerFormat.format(totalOfferKgMs) + " kg MS"
    }


    /**
     * Lists the current tare and disc and hands off to the matching dialog for the chosen row.
     */
    private fun showConfigurarBastonDialog(prefs: android.content.SharedPreferences) {
        val currentRef = String.format(java.util.Locale.US, "%.1f", alturaBastonReal)
        val currentDisc = String.format(java.util.Locale.US, "%.1f", activeDiscDiameterCm)
        val options = arrayOf(
            "📐 Calibrar Cero (Tara de Altura) [Actual: $currentRef cm]",
            "🔘 Seleccionar Plato de Medición [Actual: $currentDisc cm]"
        )

        AlertDialog.Builder(this)
            .setTitle("⚙ Configurar Bastón Pasturómetro")
            .setItems(options) { dialog, which ->
                when (which) {
                    0 -> showCalibrateZeroDialog(prefs)
                    1 -> showDiscSelectionDialog(prefs)
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    /**
     * Only two discs are offered. The preselected row is the second only when the current value is
     * exactly 30.0, so any other value shows the first row as checked. Choosing a row persists it
     * and closes the dialog.
     */
    private fun showDiscSelectionDialog(prefs: android.content.SharedPreferences) {
        val discOptions = arrayOf(
            "35.5 cm — Área: ~990 cm² (plato actual)",
            "30.0 cm — Área: ~707 cm² (plato anterior)"
        )
        val discValues = BiomassCalculator.AVAILABLE_DISC_DIAMETERS
        val checked = if (activeDiscDiameterCm == BiomassCalculator.DISC_DIAMETER_30_CM) 1 else 0
        AlertDialog.Builder(this)
            .setTitle("Seleccionar plato de medición")
            .setSingleChoiceItems(discOptions, checked) { dialog, which ->
                activeDiscDiameterCm = discValues[which]
                prefs.edit().putFloat("active_disc_cm", activeDiscDiameterCm.toFloat()).apply()
                Toast.makeText(this, "Plato activo: ${String.format(java.util.Locale.US, "%.1f", activeDiscDiameterCm)} cm", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Three ways to set the zero: the next device reading (through `isCapturingZeroTare`), a typed
     * value, or a reset to 60 cm. Each changes both the field and the stored preference except
     * capture, which is stored when the reading arrives.
     */
    private fun showCalibrateZeroDialog(prefs: android.content.SharedPreferences) {
        val options = arrayOf<CharSequence>(
            "Capturar Cero con el bastón (apoyar en suelo y pulsar)",
            "Ingresar altura de tara manualmente (cm)",
            "Restablecer Cero a 60.0 cm (por defecto)"
        )
        AlertDialog.Builder(this)
            .setTitle("Calibrar Cero (Tara) [Actual: ${String.format(java.util.Locale.US, "%.1f", alturaBastonReal)} cm]")
            .setItems(options) { dialog, which ->
                when (which) {
                    0 -> {
                        isCapturingZeroTare = true
                        Toast.makeText(this, "Apoye el bastón en el suelo y presione el botón para fijar la Tara de Cero.", Toast.LENGTH_LONG).show()
                    }
                    1 -> {
                        val input = EditText(this).apply {
                            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                            setText(String.format(java.util.Locale.US, "%.1f", alturaBastonReal))
                        }
                        AlertDialog.Builder(this)
                            .setTitle("Ingresar Cero (Tara) en cm")
                            .setView(input)
                            .setPositiveButton("Guardar") { _, _ ->
                                val value = input.text.toString().toDoubleOrNull()
                                // Only positive numbers are accepted. Anything else closes the
                                // dialog without changing the tare or showing a message.
                                if (value != null && value > 0) {
                                    alturaBastonReal = value
                                    prefs.edit().putFloat("altura_baston_real", alturaBastonReal.toFloat()).apply()
                                    Toast.makeText(this, "Cero fijado en ${String.format(java.util.Locale.US, "%.1f", alturaBastonReal)} cm", Toast.LENGTH_SHORT).show()
                                }
                            }
                            .setNegativeButton("Cancelar", null)
                            .show()
                    }
                    2 -> {
                        alturaBastonReal = BiomassCalculator.ALTURA_BASTON_CM
                        prefs.edit().putFloat("altura_baston_real", alturaBastonReal.toFloat()).apply()
                        Toast.makeText(this, "Cero restablecido a 60.0 cm", Toast.LENGTH_SHORT).show()
                    }
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Writes the export on the IO dispatcher: a summary row, a blank line, then one row per stored
     * reading in sequence order. Numbers are formatted with the US locale so decimal points do not
     * clash with the comma separator. Any failure is shown in a toast on the main thread.
     */
    private fun writeCsvToUri(uri: Uri) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val points = database.grilloDao().getPointsBySession(sessionId).sortedBy { it.sequenceOrder }
                val count = points.size
                // Recomputed from the stored points rather than the in-memory running total, so
                // the file matches what is in the database.
                val avgKgMsHa = if (count > 0) points.map { p -> p.calculatedKgMsHa }.average() else 0.0
                val totalOffer = avgKgMsHa * hectares

                // Quoted CSV fields: embedded quotes are doubled
                val csvEstablishment = establishmentName.replace("\"", "\"\"")
                val csvLot = lotName.replace("\"", "\"\"")

                val csv = StringBuilder()
                csv.append("ESTABLECIMIENTO,LOTE,HECTAREAS,MEDICIONES,OFERTA_PROM_KG_MS_HA,OFERTA_TOTAL_KG_MS\n")
                csv.append("\"$csvEstablishment\",\"$csvLot\",")
                csv.append("$hectares,")
                csv.append("$count,")
                csv.append("${String.format(java.util.Locale.US, "%.3f", avgKgMsHa)},")
                csv.append("${String.format(java.util.Locale.US, "%.1f", totalOffer)}\n")

                csv.append("\n")
                csv.append("NUMERO,LATITUD,LONGITUD,ALTURA_CM,KG_MS_HA\n")
                for (p in points) {
                    csv.append("${p.sequenceOrder},${p.latitude},${p.longitude},")
                    csv.append("${p.compressedHeightCm},")
                    csv.append("${String.format(java.util.Locale.US, "%.2f", p.calculatedKgMsHa)}\n")
                }

                contentResolver.openOutputStream(uri)?.use { out ->
                    out.write(csv.toString().toByteArray())
                }

                withContext(Dispatchers.Main) {
                    android.widget.Toast.makeText(this@GridSamplingActivity, "Archivo CSV exportado con éxito.", android.widget.Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    android.widget.Toast.makeText(this@GridSamplingActivity, "Error al exportar: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Edits the default map start position kept in preferences. Input that does not parse as a
     * number falls back to the same defaults used for display. Saving only stores the values; this
     * map is not moved.
     */
    private fun showStartCoordinatesDialog() {
        val prefs = getSharedPreferences("grillo_prefs", android.content.Context.MODE_PRIVATE)
        val lat = prefs.getFloat("default_start_lat", -30.7891f)
        val lng = prefs.getFloat("default_start_lng", -60.5925f)

        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(40, 20, 40, 10)
        }
        val latEdit = android.widget.EditText(this).apply {
            hint = "Latitud (ej: -30.7891)"
            setText(lat.toString())
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL or android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
        }
        val lngEdit = android.widget.EditText(this).apply {
            hint = "Longitud (ej: -60.5925)"
            setText(lng.toString())
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL or android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
        }
        layout.addView(latEdit)
        layout.addView(lngEdit)

        AlertDialog.Builder(this)
            .setTitle("Coordenadas de Inicio (San Justo)")
            .setMessage("Ingrese la posición por defecto para centrar los mapas:")
            .setView(layout)
            .setPositiveButton("Guardar") { _, _ ->
                val newLat = latEdit.text.toString().toFloatOrNull() ?: -30.7891f
                val newLng = lngEdit.text.toString().toFloatOrNull() ?: -60.5925f
                prefs.edit()
                    .putFloat("default_start_lat", newLat)
                    .putFloat("default_start_lng", newLng)
                    .apply()
                Toast.makeText(this, "Coordenadas guardadas: ($newLat, $newLng)", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }


    /**
     * Shown when every grid point has a matched reading. It cannot be dismissed by tapping
     * outside, and the heat-map button appears only with at least 20 completed points, the same
     * threshold the menu uses.
     */
    private fun showMuestreoFinalizadoDialog() {
        val message = if (completedPointIndices.size >= 20) {
            "Se han completado todos los puntos planificados (${completedPointIndices.size} mediciones).\n¿Desea ver el Mapa de Calor?"
        } else {
            "Se han completado todos los puntos planificados (${completedPointIndices.size} mediciones)."
        }
        val builder = AlertDialog.Builder(this)
            .setTitle("¡Muestreo Completado!")
            .setMessage(message)
            .setCancelable(false)

        if (completedPointIndices.size >= 20) {
            builder.setPositiveButton("Ver Mapa de Calor") { _, _ ->
                navigateToResults()
            }
            builder.setNegativeButton("Volver", null)
        } else {
            builder.setPositiveButton("Aceptar", null)
        }
        builder.show()
    }

    /**
     * Passes the session and lot details on to the results screen; this activity stays in the back
     * stack.
     */
    private fun navigateToResults() {
        val intent = Intent(this, ResultsActivity::class.java).apply {
            putExtra("SESSION_ID", sessionId)
            putExtra("ESTABLISHMENT_NAME", establishmentName)
            putExtra("LOT_NAME", lotName)
            putExtra("HECTARES", hectares)
            putExtra("POLYGON_URI", polygonUriStr)
        }
        startActivity(intent)
    }

    /**
     * Resumes the map, listens to the orientation sensor at game rate while visible, and restarts
     * the BLE scan each time the screen returns.
     */
    override fun onResume() {
        super.onResume()
        binding.mapView.onResume()
        orientationSensor?.let {
            sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        bleManager.startScan()
    }

    /**
     * The sensor is unregistered so no heading updates arrive while the screen is not visible; BLE
     * is left running until `onDestroy`.
     */
    override fun onPause() {
        super.onPause()
        binding.mapView.onPause()
        sensorManager?.unregisterListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreate may finish before the manager is created
        if (::bleManager.isInitialized) {
            bleManager.disconnect()
        }
    }

    enum class SerpentinePattern {
        VERTICAL_ASCENDING, VERTICAL_DESCENDING, HORIZONTAL_RIGHT, HORIZONTAL_LEFT
    }
}
