/*
 * Collects establishment, lot and area data for a new sampling lot, then records it and opens the
 * matching sampling screen. The launch extras choose one of three flows: grid mode, polygon
 * without grid, or plain mode where hectares are typed in. A polygon comes from a KML/KMZ file or
 * from the map screen, and its area sets the suggested point count. Saving runs saveLotAndProceed
 * for validation and then executeSaveAndProceed for the database writes and navigation. The
 * overflow menu also stores stick settings in the "grillo_prefs" preferences, and it can capture
 * the zero tare from the first BLE measurement that arrives.
 */
package com.peltetra.app.ui

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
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
import com.peltetra.app.data.models.CalibrationProfile
import com.peltetra.app.data.models.Establishment
import com.peltetra.app.data.models.Lot
import com.peltetra.app.data.models.SamplingMode
import com.peltetra.app.data.models.SamplingSession
import com.peltetra.app.databinding.ActivityFreeSamplingBinding
import com.peltetra.app.geo.GridGenerator
import com.peltetra.app.geo.KmzParser
import com.peltetra.app.math.BiomassCalculator
import com.peltetra.app.ui.dialogs.AnimalStayCalculatorDialog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FreeSamplingActivity : AppCompatActivity(), BleGrilloManager.BleListener {

    /**
     * Set in onCreate before any listener can run, so every handler below can use it.
     */
    private lateinit var binding: ActivityFreeSamplingBinding
    private lateinit var database: GrilloDatabase

    /**
     * Holds the polygon source as a URI string, either picked or drawn. It is null until a polygon
     * arrives, and in polygon-without-grid mode that decides whether saving opens the map or saves
     * directly.
     */
    private var loadedPolygonUri: String? = null
    private var loadedPointCount: Int = 0
    /**
     * Area in hectares from the polygon. It stays 0.0 until a polygon with a positive area
     * arrives, and grid mode refuses to save while it is 0.0.
     */
    private var calculatedHectares: Double = 0.0
    var isGridMode: Boolean = false
    
    /**
     * Vertex arrays from the map result. They are forwarded to the next screen only when both are
     * non-null.
     */
    var drawnPolyLats: DoubleArray? = null
    var drawnPolyLngs: DoubleArray? = null

    // KML File Picker (SAF Storage Access Framework)
    private val kmlPickerLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // If the persistable read grant cannot be taken, the exception is swallowed and
            // parsing still runs with the grant the picker gave.
            try {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: Exception) {
            }

            val parsedPoints = KmzParser.parseKmzPolygon(this, uri)
            // An empty result leaves every earlier polygon field as it was and only shows a toast.
            if (parsedPoints.isNotEmpty()) {
                loadedPolygonUri = uri.toString()
                loadedPointCount = parsedPoints.size
                // Square metres are divided by 10,000 to get hectares. For example, 123,450 m²
                // gives 12.345 ha, which the status line shows as 12.35.
                val areaM2 = GridGenerator.calculatePolygonAreaM2(parsedPoints)
                calculatedHectares = areaM2 / 10000.0

                binding.tvPolygonStatus.text = "✓ Polígono cargado (${"%.2f".format(Locale.US, calculatedHectares)} ha | ${parsedPoints.size} coords)"
                binding.tvPolygonStatus.setTextColor(getColor(R.color.primary_neon))

                updateSuggestedGridPoints(calculatedHectares)
            } else {
                Toast.makeText(this, "No se encontraron coordenadas válidas en el archivo KML/KMZ.", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Map Drawer activity launcher
    private val mapDrawLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // Reads the result extras DRAWN_KML_URI, DRAWN_HECTARES and the two vertex arrays. The
            // vertices are stored even when the URI turns out to be blank.
            val uriStr = result.data?.getStringExtra("DRAWN_KML_URI")
            val areaHa = result.data?.getDoubleExtra("DRAWN_HECTARES", 0.0) ?: 0.0
            drawnPolyLats = result.data?.getDoubleArrayExtra("DRAWN_POINTS_LAT")
            drawnPolyLngs = result.data?.getDoubleArrayExtra("DRAWN_POINTS_LNG")
            if (!uriStr.isNullOrBlank()) {
                loadedPolygonUri = uriStr
                // A zero or missing area keeps the previous calculatedHectares, so the status text
                // then shows the older value.
                if (areaHa > 0) {
                    calculatedHectares = areaHa
                    updateSuggestedGridPoints(areaHa)
                }
                binding.tvPolygonStatus.text = "✓ Polígono dibujado en mapa (${"%.2f".format(Locale.US, calculatedHectares)} ha)"
                binding.tvPolygonStatus.setTextColor(getColor(R.color.primary_neon))
                // Once a URI is set, polygon-without-grid mode saves directly instead of opening
                // the map again.
                binding.btnSaveLot.text = "Guardar y Comenzar Mediciones →"
            }
        }
    }

    private fun showConfigurarBastonDialog(prefs: SharedPreferences) {
        // Reads the stored tare and disc values, with defaults of 60 cm and 35.5 cm. They are read
        // once when the dialog opens and passed on unchanged to the sub-dialogs.
        val currentHeight = prefs.getFloat("altura_baston_real", 60f).toDouble()
        val currentDisc = prefs.getFloat("active_disc_cm", 35.5f).toDouble()

        val options = arrayOf<CharSequence>(
            "📐 Calibrar Cero (Tara de Altura) [Actual: ${String.format(Locale.US, "%.1f", currentHeight)} cm]",
            "🔘 Seleccionar Plato de Medición [Actual: ${String.format(Locale.US, "%.1f", currentDisc)} cm]"
        )

        AlertDialog.Builder(this)
            .setTitle("⚙ Configurar Bastón Pasturómetro")
            .setItems(options) { dialog, which ->
                when (which) {
                    // Index 0 opens zero calibration and index 1 opens disc selection, matching
                    // the order of the options array.
                    0 -> showCalibrateZeroDialog(prefs, currentHeight)
                    1 -> showDiscSelectionDialog(prefs, currentDisc)
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    private fun showCalibrateZeroDialog(prefs: SharedPreferences, currentHeight: Double) {
        val options = arrayOf<CharSequence>(
            "Capturar Cero con el bastón (apoyar en suelo y pulsar)",
            "Ingresar altura de tara manualmente (cm)",
            "Restablecer Cero a 60.0 cm (por defecto)"
        )

        AlertDialog.Builder(this)
            .setTitle("Calibrar Cero (Tara) [Actual: ${String.format(Locale.US, "%.1f", currentHeight)} cm]")
            .setItems(options) { dialog, which ->
                if (which == 0) {
                    // Active Capture Zero mode
                    isCapturingZeroTare = true
                    // The manager is created on first use, with this activity as its listener, and
                    // is reused after that.
                    if (bleManager == null) {
                        bleManager = BleGrilloManager(this, this)
                    }
                    bleManager?.startScan()
                    Toast.makeText(this, "Apoye el bastón en el suelo y presione el botón para fijar la Tara de Cero.", Toast.LENGTH_LONG).show()
                } else if (which == 1) {
                    val inputEditText = EditText(this).apply {
                        inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                        setText(String.format(Locale.US, "%.1f", currentHeight))
                    }
                    AlertDialog.Builder(this)
                        .setTitle("Ingresar Cero (Tara) en cm")
                        .setView(inputEditText)
                        .setPositiveButton("Guardar") { _, _ ->
                            val str = inputEditText.text.toString()
                            // Input that is not a number, or is zero or less, closes the dialog
                            // without saving anything.
                            val h = str.toDoubleOrNull()
                            if (h != null && h > 0) {
                                prefs.edit().putFloat("altura_baston_real", h.toFloat()).apply()
                                Toast.makeText(this, "Cero fijado en ${String.format(Locale.US, "%.1f", h)} cm", Toast.LENGTH_SHORT).show()
                            }
                        }
                        .setNegativeButton("Cancelar", null)
                        .show()
                } else if (which == 2) {
                    // Writes the same 60 cm that showConfigurarBastonDialog uses as its default.
                    prefs.edit().putFloat("altura_baston_real", 60f).apply()
                    Toast.makeText(this, "Cero restablecido a 60.0 cm", Toast.LENGTH_SHORT).show()
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun showDiscSelectionDialog(prefs: SharedPreferences, currentDisc: Double) {
        val options = arrayOf<CharSequence>(
            "35.5 cm — Área: ~990 cm² (plato actual)",
            "30.0 cm — Área: ~707 cm² (plato anterior)"
        )
        // Must stay in the same order as options, because the tapped index picks the disc value
        // from this array.
        val discValues = BiomassCalculator.AVAILABLE_DISC_DIAMETERS
        // The check is an exact comparison. 30f becomes exactly 30.0 when converted, and any other
        // stored value pre-selects the 35.5 entry.
        val checkedIndex = if (currentDisc == BiomassCalculator.DISC_DIAMETER_30_CM) 1 else 0

        AlertDialog.Builder(this)
            .setTitle("Seleccionar plato de medición")
            .setSingleChoiceItems(options, checkedIndex) { dialog, which ->
                val selectedDisc = discValues[which]
                // Tapping an entry saves it at once and closes the dialog. There is no separate
                // confirm step.
                prefs.edit().putFloat("active_disc_cm", selectedDisc.toFloat()).apply()
                Toast.makeText(this, "Plato activo: ${String.format(Locale.US, "%.1f", selectedDisc)} cm", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Picks the point count from the area band and writes it into the points field. For 12.4 ha,
     * the second band gives 30 points and the toast shows a range of 20 to 40.
     */
    private fun updateSuggestedGridPoints(hectares: Double) {
        // Uses the same thresholds and min/max values as getRecommendedRange, so a change to one
        // should be matched in the other.
        val (suggested, min, max) = when {
            hectares <= 5.0 -> Triple(20, 15, 25)
            hectares <= 20.0 -> Triple(30, 20, 40)
            else -> Triple(50, 30, 60)
        }
        binding.etGridPoints.setText(suggested.toString())
        Toast.makeText(this, "Sugerencia para ${"%.1f".format(Locale.US, hectares)} ha: $suggested puntos (Rango: $min a $max)", Toast.LENGTH_LONG).show()
    }

    /**
     * Gives the accepted point range that saveLotAndProceed checks in grid mode. An area of
     * exactly 5.0 ha falls in the first band, (15, 25).
     */
    private fun getRecommendedRange(hectares: Double): Pair<Int, Int> {
        return when {
            hectares <= 5.0 -> Pair(15, 25)
            hectares <= 20.0 -> Pair(20, 40)
            else -> Pair(30, 60)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFreeSamplingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The database is opened here, before any save can start, because executeSaveAndProceed
        // uses it.
        database = GrilloDatabase.getDatabase(this, lifecycleScope)

        // Grid mode is checked first, so if both extras are true the grid layout is shown.
        val isPolygonNoGridMode = intent.getBooleanExtra("IS_POLYGON_NO_GRID_MODE", false)
        isGridMode = intent.getBooleanExtra("IS_GRID_MODE", false)
        if (isGridMode) {
            binding.tvFormTitle.text = "Nuevo Lote con Grilla IA"
            binding.tvFormSubtitle.text = "Ingrese los datos del lote y seleccione o dibuje el polígono para generar la grilla."
            binding.layoutGridSection.visibility = View.VISIBLE
            binding.layoutHectaresSection.visibility = View.GONE
            binding.btnSaveLot.text = "Guardar Lote y Crear Grilla →"
        } else if (isPolygonNoGridMode) {
            binding.tvFormTitle.text = "Nuevo Lote (Polígono sin Grilla)"
            binding.tvFormSubtitle.text = "Ingrese establecimiento, lote y cantidad de puntos N. Luego dibuje el polígono en el mapa."
            binding.layoutGridSection.visibility = View.VISIBLE
            binding.layoutHectaresSection.visibility = View.GONE
            binding.btnSaveLot.text = "Continuar a Dibujar Polígono →"
        }

        binding.btnCancel.setOnClickListener {
            finish()
        }

        // Open the KML/KMZ file picker
        binding.btnLoadKml.setOnClickListener {
            // The picker accepts any file type, and KmzParser decides whether the content is
            // usable.
            kmlPickerLauncher.launch(arrayOf("*/*")) // Any file type; the parser validates the content
        }

        // Draw directly on Map button
        binding.btnDrawOnMap.setOnClickListener {
            // Opens the map notice screen. The polygon data comes back through mapDrawLauncher as
            // extras.
            val intent = Intent(this, MapNoticeActivity::class.java)
            mapDrawLauncher.launch(intent)
        }

        // Overflow menu setup
        binding.btnMenu.setOnClickListener { view ->
            val prefs = getSharedPreferences("grillo_prefs", Context.MODE_PRIVATE)
            val popup = PopupMenu(this, view)
            // These item IDs must match the branches in the click listener below.
            popup.menu.add(0, 107, 0, "⚙ Configurar Bastón (Tara / Plato)")
            popup.menu.add(0, 101, 0, "Perfiles de calibración")
            popup.menu.add(0, 102, 0, "Histórico de muestreos")
            popup.menu.add(0, 104, 0, "⏱️ Calculadora de permanencia animal")

            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    107 -> {
                        // The preferences object fetched for this menu opening is passed down to
                        // every stick-setting dialog.
                        showConfigurarBastonDialog(prefs)
                    }
                    101 -> startActivity(Intent(this, ProfilesActivity::class.java))
                    102 -> startActivity(Intent(this, HistoryActivity::class.java))
                    104 -> {
                        // Passes the computed area when one exists and 10.0 otherwise, together
                        // with the fixed value 2180.0.
                        AnimalStayCalculatorDialog(
                            this,
                            if (calculatedHectares > 0) calculatedHectares else 10.0,
                            2180.0
                        ).show()
                    }
                    else -> return@setOnMenuItemClickListener false
                }
                true
            }
            popup.show()
        }

        binding.btnSaveLot.setOnClickListener {
            saveLotAndProceed()
        }
    }

    private fun saveLotAndProceed() {
        val establishmentName = binding.etEstablishment.text.toString().trim()
        val lotName = binding.etLotName.text.toString().trim()
        val targetPointsStr = binding.etGridPoints.text.toString().trim()

        // Each check puts an error on its field and stops at the first missing value, so the lot
        // name is only checked once the establishment is filled.
        if (establishmentName.isEmpty()) {
            binding.etEstablishment.error = "Ingrese el establecimiento"
            return
        }
        if (lotName.isEmpty()) {
            binding.etLotName.error = "Ingrese el nombre del lote"
            return
        }

        val isPolygonNoGridMode = intent.getBooleanExtra("IS_POLYGON_NO_GRID_MODE", false)

        // A blank or non-numeric point field falls back to 20.
        val targetPoints = targetPointsStr.toIntOrNull() ?: 20

        if (isPolygonNoGridMode) {
            // With no polygon yet, the typed form values go to MapDrawActivity, and this activity
            // finishes without saving anything.
            if (loadedPolygonUri.isNullOrBlank()) {
                // Not yet drawn, proceed to draw map
                val intent = Intent(this, MapDrawActivity::class.java)
                intent.putExtra("IS_POLYGON_NO_GRID_MODE", true)
                intent.putExtra("ESTABLISHMENT_NAME", establishmentName)
                intent.putExtra("LOT_NAME", lotName)
                intent.putExtra("TARGET_POINTS", targetPoints)
                startActivity(intent)
                finish()
                return
            }
            // Polygon exists, save session and proceed
            executeSaveAndProceed(establishmentName, lotName, calculatedHectares, targetPoints)
            return
        }

        // Grid mode needs a polygon with a positive area. The other modes take a positive number
        // typed into the hectares field instead.
        val hectares = if (isGridMode) {
            if (calculatedHectares <= 0.0) {
                Toast.makeText(this, "No se pudieron calcular las hectáreas del polígono cargado.", Toast.LENGTH_LONG).show()
                return
            }
            calculatedHectares
        } else {
            val hectStr = binding.etHectares.text.toString().trim()
            val h = hectStr.toDoubleOrNull()
            if (h == null || h <= 0.0) {
                binding.etHectares.error = "Ingrese un valor mayor a 0"
                return
            }
            h
        }

        if (isGridMode) {
            val (minP, maxP) = getRecommendedRange(hectares)
            // A count outside the range asks the user to confirm. "Continuar" saves with the
            // entered count, and "Cancelar" leaves the form open for editing.
            if (targetPoints < minP || targetPoints > maxP) {
                AlertDialog.Builder(this)
                    .setTitle("Advertencia de densidad de muestreo")
                    .setMessage("Para un lote de ${"%.2f".format(Locale.US, hectares)} ha se recomiendan entre $minP y $maxP puntos (ingresó $targetPoints).\n\n¿Desea continuar con esta cantidad o corregirla?")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Continuar y Generar Grilla") { _, _ ->
                        executeSaveAndProceed(establishmentName, lotName, hectares, targetPoints)
                    }
                    .show()
                return
            }
        }

        executeSaveAndProceed(establishmentName, lotName, hectares, targetPoints)
    }

    private fun executeSaveAndProceed(establishmentName: String, lotName: String, hectares: Double, targetPoints: Int) {
        // The database work runs on the IO dispatcher, and only the toast and navigation switch
        // back to the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val dao = database.grilloDao()

            // An existing establishment with the same name is reused. Otherwise a new one is
            // inserted and the returned value is used as its id.
            var establishmentId = dao.findEstablishmentByName(establishmentName)?.id
            if (establishmentId == null) {
                establishmentId = dao.insertEstablishment(Establishment(name = establishmentName))
            }

            // A new lot is inserted on every save, even when the same name was saved before.
            val lotId = dao.insertLot(
                Lot(
                    establishmentId = establishmentId,
                    name = lotName,
                    geoJsonPolygon = loadedPolygonUri ?: intent.getStringExtra("KMZ_URI"),
                    areaHectares = hectares
                )
            )

            // Get default profile
            var profileId = dao.getDefaultProfile()?.id
            // When no default profile exists, one is created with fixed laser limits and marked as
            // default, so later saves find it.
            if (profileId == null) {
                // Insert defaults if empty
                profileId = dao.insertProfile(
                    CalibrationProfile(
                        name = "General (por defecto)",
                        interceptA = 500.0,
                        slopeB = 280.0,
                        isDefault = true
                    )
                )
            }

            // Uses the device locale, and the result becomes both the session date and part of the
            // session name, as in "Est_Lote_2024-…".
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            val dateStr = sdf.format(Date())
            val sessionName = "${establishmentName}_${lotName}_$dateStr"

            // Only grid mode with at least 20 points uses KMEANS. For example, grid mode with 15
            // points, or any non-grid mode, gives SIMPLIFICADO.
            val mode = if (isGridMode && targetPoints >= 20) SamplingMode.KMEANS else SamplingMode.SIMPLIFICADO

            val sessionId = dao.insertSession(
                SamplingSession(
                    lotId = lotId,
                    calibrationProfileId = profileId,
                    dateTimeFormatted = dateStr,
                    autogeneratedName = sessionName,
                    targetPointCount = if (isGridMode) targetPoints else 0,
                    samplingMode = mode
                )
            )

            withContext(Dispatchers.Main) {
                Toast.makeText(this@FreeSamplingActivity, "Lote registrado con éxito.", Toast.LENGTH_SHORT).show()
                
                val isPolygonNoGridMode = intent.getBooleanExtra("IS_POLYGON_NO_GRID_MODE", false)
                // This routing follows the same order as onCreate: grid first, then polygon
                // without grid, then field measurements.
                val nextActivity = if (isGridMode) {
                    GridSamplingActivity::class.java
                } else if (isPolygonNoGridMode) {
                    PolygonFreeSamplingActivity::class.java
                } else {
                    FieldMeasurementsActivity::class.java
                }
                
                val intent = Intent(this@FreeSamplingActivity, nextActivity)
                intent.putExtra("SESSION_ID", sessionId)
                intent.putExtra("ESTABLISHMENT_NAME", establishmentName)
                intent.putExtra("LOT_NAME", lotName)
                intent.putExtra("HECTARES", hectares)
                intent.putExtra("TARGET_POINTS", targetPoints)
                intent.putExtra("POLYGON_URI", loadedPolygonUri)

                // Pass the vertices of a polygon drawn on the map, if any
                if (drawnPolyLats != null && drawnPolyLngs != null) {
                    // Both arrays are sent only when both exist, so the receiving screen never
                    // gets just one of them.
                    intent.putExtra("POLYGON_POINTS_LAT", drawnPolyLats)
                    intent.putExtra("POLYGON_POINTS_LNG", drawnPolyLngs)
                }
                
                startActivity(intent)
                // Finishing here means pressing back from the sampling screen does not return to
                // this form.
                finish()
            }
        }
    }

    // BLE state used to capture the zero tare of the measuring stick
    private var bleManager: BleGrilloManager? = null
    /**
     * True only from the "capture zero" choice until a measurement arrives or the activity pauses.
     */
    private var isCapturingZeroTare: Boolean = false

    override fun onPause() {
        super.onPause()
        // Clearing the flag on pause stops a later measurement from being stored as the tare after
        // the user has left the screen.
        isCapturingZeroTare = false
        bleManager?.disconnect()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disconnects again on destroy in case a manager was created after the last pause.
        bleManager?.disconnect()
    }

    /**
     * These callbacks are empty because this screen only uses measurements, and only while
     * capturing the tare.
     */
    override fun onConnected() {}
    override fun onDisconnected() {}
    override fun onMeasurementReceived(rawLaserCm: Double, lat: Double, lon: Double, timestamp: Long, battery: Int) {
        // The flag is cleared before anything else, so only the first reading is stored. Later
        // readings, or readings that arrive without a capture request, change nothing.
        if (isCapturingZeroTare) {
            isCapturingZeroTare = false
            bleManager?.disconnect()
            val prefs = getSharedPreferences("grillo_prefs", Context.MODE_PRIVATE)
            // Stores the raw laser value as the new zero, under the same key that the manual entry
            // and reset options write.
            prefs.edit().putFloat("altura_baston_real", rawLaserCm.toFloat()).apply()
            vibrate()
            Toast.makeText(this, "✓ Cero (Tara) fijado en ${String.format(Locale.US, "%.1f", rawLaserCm)} cm", Toast.LENGTH_LONG).show()
        }
    }
    override fun onBatteryUpdated(batteryPct: Int) {}
    override fun onPingTimeout() {}
    override fun onError(message: String) {}

    private fun vibrate() {
        try {
            // On API 31 (S) and later, the default vibrator comes from VibratorManager. Older
            // devices use the deprecated Vibrator service with the same 100 ms duration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
                val vibrator = vm.defaultVibrator
                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                @Suppress("DEPRECATION")
                vibrator.vibrate(100)
            }
        } catch (e: Exception) {
        }
    }
}
