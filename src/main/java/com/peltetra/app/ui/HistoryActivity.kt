/*
 * Shows the saved sampling sessions as a searchable, filterable list and routes each row's actions
 * to the matching screen or dialog. loadHistory runs on the IO dispatcher: it first reseeds a
 * two-session demo lot if needed, then joins every session with its lot, establishment and point
 * count. It stores the result in allHistoryItems and shows it through applyFilters, which, outside
 * comparison mode, narrows that same list by search text and mode on each load and change. Ticking a grid session's
 * checkbox enters a comparison mode that pins the list to that session plus later ones on the same
 * lot, and picking a second session enables the growth calculation. The tare and disc dialogs read
 * and write SharedPreferences directly. The growth flow chains dialogs from the interval question
 * to the herd details before handing off to computeAndShowGrowthResults.
 */
package com.peltetra.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.peltetra.app.data.db.GrilloDao
import com.peltetra.app.data.db.GrilloDatabase
import com.peltetra.app.data.models.CalibrationProfile
import com.peltetra.app.data.models.Establishment
import com.peltetra.app.data.models.Lot
import com.peltetra.app.data.models.MeasurementStatus
import com.peltetra.app.data.models.PointMeasurement
import com.peltetra.app.data.models.SamplingMode
import com.peltetra.app.data.models.SamplingSession
import com.peltetra.app.databinding.ActivityHistoryBinding
import com.peltetra.app.geo.GridGenerator
import com.peltetra.app.math.BiomassCalculator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryActivity : AppCompatActivity() {
    private lateinit var binding: ActivityHistoryBinding
    /**
     * Set in onCreate before the first load; every coroutine below reaches the DAO through it.
     */
    internal lateinit var database: GrilloDatabase

    /**
     * True while a base session is pinned for growth comparison; applyFilters returns early while
     * it is set, so search text and the mode spinner cannot replace the pinned list.
     */
    private var isComparisonMode = false
    /**
     * The earlier session ticked first in comparison mode; it always heads the pinned list.
     */
    private var selectedBaseSession: SessionHistoryItem? = null
    /**
     * The later session picked second; null until the user ticks one, and the growth button stays
     * hidden while it is null.
     */
    private var selectedControlSession: SessionHistoryItem? = null

    /**
     * Full, unfiltered result of the last loadHistory. The same item objects are passed to the
     * adapter, so toggling isSelected here changes what rows show once the adapter is refreshed or
     * rebuilt.
     */
    private var allHistoryItems = listOf<SessionHistoryItem>()

    /** The onCreate and onResume loads seed one after the other, so the demo lot is stored once. */
    private val seedLock = Mutex()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The database must exist before loadHistory, called at the end of onCreate, launches its
        // queries.
        database = GrilloDatabase.getDatabase(this, lifecycleScope)
        binding.rvHistory.layoutManager = LinearLayoutManager(this)

        // Listeners are registered before any data exists; a filter pass that runs now sees an
        // empty allHistoryItems and leaves the list blank until loadHistory completes.
        setupSearchAndFilter()

        binding.btnMenu.setOnClickListener { view ->
            val prefs = getSharedPreferences("grillo_prefs", Context.MODE_PRIVATE)
            val popup = PopupMenu(this, view)
            // The numeric item ids are only matched in the click listener below; each handled
            // branch returns true to mark the click consumed.
            popup.menu.add(0, 107, 0, "Configurar Bastón (Tara / Plato)")
            popup.menu.add(0, 101, 0, "Perfiles de calibración")
            popup.menu.add(0, 110, 0, "Tasa de Crecimiento del Pasto")

            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    107 -> {
                        showConfigurarBastonDialog(prefs)
                        true
                    }
                    101 -> {
                        startActivity(Intent(this, ProfilesActivity::class.java))
                        true
                    }
                    // Only shows a hint: the growth comparison itself starts from a grid row's
                    // checkbox, through handleSessionCheckChanged.
                    110 -> {
                        Toast.makeText(
                            this,
                            "Tilde la casilla de un muestreo de Grilla para iniciar la comparación de crecimiento.",
                            Toast.LENGTH_LONG
                        ).show()
                        true
                    }
                    else -> false
                }
            }
            popup.show()
        }

        loadHistory()
    }

    private fun setupSearchAndFilter() {
        val spinnerItems = arrayOf("Todos", "GRILLA", "LIBRE")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinnerItems)
        binding.spinnerModeFilter.adapter = adapter

        binding.spinnerModeFilter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                applyFilters()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Filters on every keystroke; the list is recomputed from allHistoryItems each time, not
        // narrowed incrementally, so deleting characters widens the results again.
        binding.etSearchHistory.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                applyFilters()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    internal fun applyFilters() {
        if (isComparisonMode) return

        // Trimmed and lowercased here, and each field is lowercased below, so matching ignores
        // case and surrounding spaces.
        val query = binding.etSearchHistory.text.toString().trim().lowercase()
        val selectedMode = binding.spinnerModeFilter.selectedItem?.toString() ?: "Todos"

        val filtered = allHistoryItems.filter { item ->
            // Text query filter
            val matchesQuery = if (query.isEmpty()) true else {
                // Substring match against the establishment name, the lot name or the formatted
                // date; a hit in any one of them is enough.
                item.establishmentName.lowercase().contains(query) ||
                item.lotName.lowercase().contains(query) ||
                item.dateTimeStr.lowercase().contains(query)
            }

            // Mode filter
            val matchesMode = when (selectedMode) {
                "GRILLA" -> item.isGridKmz == true
                "LIBRE" -> item.isGridKmz == false
                else -> true
            }

            matchesQuery && matchesMode
        }

        displayHistoryList(filtered)
    }

    /**
     * Builds one SessionHistoryItem per stored session and shows them on the main thread. Called
     * from both onCreate and onResume, so edits, deletions or new sessions made on other screens
     * appear when the user returns.
     */
    internal fun loadHistory() {
        // Seeding runs first in the same coroutine, so any demo sessions it inserts or deletes are
        // already reflected in getAllSessions.
        lifecycleScope.launch(Dispatchers.IO) {
            // Seed the demo sessions if they are missing or incorrect
            seedLock.withLock { seedDemoSessionIfNeeded(database.grilloDao()) }

            val sessions = database.grilloDao().getAllSessions()
                
            // Grouping once up front lets each session look up how many sessions share its lot
            // without another query.
            val sessionsByLot = sessions.groupBy { it.lotId }
            
            // mapNotNull drops any session whose lot or establishment row cannot be found, so such
            // sessions never reach the list.
            val items = sessions.mapNotNull { session ->
                val lot = database.grilloDao().getLotById(session.lotId) ?: return@mapNotNull null
                val est = database.grilloDao().getEstablishmentById(lot.establishmentId) ?: return@mapNotNull null
                // Points are fetched only to count them; each session costs this query plus the
                // lot and establishment lookups.
                val points = database.grilloDao().getPointsBySession(session.id)
                // A non-blank stored polygon is what marks a session as grid (GRILLA) for
                // filtering, routing and comparison.
                val hasPolygon = !lot.geoJsonPolygon.isNullOrBlank()
                val lotSessions = sessionsByLot[session.lotId] ?: emptyList()
                // True for every session of a polygon lot that has at least two sessions,
                // regardless of date order; with two sessions on one such lot, both items get
                // true, including the earlier one.
                val hasPreviousSession = hasPolygon && lotSessions.size >= 2

                SessionHistoryItem(
                    sessionId = session.id,
                    establishmentId = est.id,
                    lotId = lot.id,
                    establishmentName = est.name,
                    lotName = lot.name,
                    hectares = lot.areaHectares,
                    dateTimeStr = session.dateTimeFormatted,
                    totalMeasurements = points.size,
                    avgKgMsHa = session.avgAvailabilityKgMsHa,
                    isGridKmz = hasPolygon,
                    polygonUri = lot.geoJsonPolygon,
                    targetPoints = session.targetPointCount,
                    hasPreviousSession = hasPreviousSession
                )
            }
            
            // Stored before the main-thread display so later applyFilters calls and comparison
            // lookups use the new items. A comparison pinned to the old rows ends, and the list is
            // shown through the current search text and spinner choice.
            allHistoryItems = items
            withContext(Dispatchers.Main) {
                applyLoadedFilters()
            }
        }
    }

    /**
     * Creates a new HistoryAdapter on each call, with callbacks bound to this activity; an empty
     * list sets the adapter to null instead.
     */
    private fun displayHistoryList(items: List<SessionHistoryItem>) {
        if (items.isEmpty()) {
            binding.rvHistory.adapter = null
        } else {
            binding.rvHistory.adapter = HistoryAdapter(
                items = items,
                onItemClick = { item ->
                    openSamplingOnExistingLot(item, item.sessionId)
                },
                onEditClick = { item ->
                    showEditLotDialog(item)
                },
                onNewSamplingClick = { item ->
                    startNewSamplingOnExistingLot(item)
                },
                onDeleteClick = { item ->
                    confirmAndDeleteSession(item)
                },
                onViewHeatmapClick = { item ->
                    val intent = Intent(this, ResultsActivity::class.java).apply {
                        putExtra("SESSION_ID", item.sessionId)
                        putExtra("ESTABLISHMENT_NAME", item.establishmentName)
                        putExtra("LOT_NAME", item.lotName)
                        putExtra("HECTARES", item.hectares)
                        putExtra("POLYGON_URI", item.polygonUri)
                    }
                    startActivity(intent)
                },
                onCheckChanged = { item, isChecked ->
                    handleSessionCheckChanged(item, isChecked)
                }
            )
        }
    }

    /**
     * Builds the form in code rather than from a layout: three EditTexts, prefilled from the item,
     * stacked in a vertical LinearLayout.
     */
    private fun showEditLotDialog(item: SessionHistoryItem) {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 20, 40, 20)
        }

        val inputEst = EditText(this).apply {
            hint = "Nombre del Establecimiento"
            setText(item.establishmentName)
        }

        val inputLot = EditText(this).apply {
            hint = "Nombre del Lote"
            setText(item.lotName)
        }

        val inputHa = EditText(this).apply {
            hint = "Hectáreas"
            // Shows a decimal keyboard, but the text is still parsed defensively on save.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(item.hectares.toString())
        }

        layout.addView(inputEst)
        layout.addView(inputLot)
        layout.addView(inputHa)

        AlertDialog.Builder(this)
            .setTitle("✏️ Editar Lote y Establecimiento")
            .setView(layout)
            .setPositiveButton("Guardar") { _, _ ->
                val newEstName = inputEst.text.toString().trim()
                val newLotName = inputLot.text.toString().trim()
                // Unparseable hectares, such as an empty field or "12,5", fall back to the current
                // value rather than aborting the save.
                val newHa = inputHa.text.toString().toDoubleOrNull() ?: item.hectares

                // A blank establishment or lot name discards the whole edit; no message is shown.
                if (newEstName.isNotBlank() && newLotName.isNotBlank()) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        // Runs on the IO dispatcher with the activity as context; this method does
                        // not reload the list itself.
                        saveEditedLot(item, newEstName, newLotName, newHa)
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Reads the stored tare height and active disc diameter, defaulting to 60.0 and 35.5 cm when
     * unset, and offers two sub-dialogs that write them back.
     */
    private fun showConfigurarBastonDialog(prefs: android.content.SharedPreferences) {
        val curHeight = prefs.getFloat("altura_baston_real", 60.0f).toDouble()
        val curDisc = prefs.getFloat("active_disc_cm", 35.5f).toDouble()
        // Locale.US keeps a dot decimal separator whatever the device locale, so 35.5 prints as
        // "35.5" rather than "35,5".
        val curHeightStr = String.format(Locale.US, "%.1f", curHeight)
        val curDiscStr = String.format(Locale.US, "%.1f", curDisc)
        
        val options = arrayOf(
            "📐 Calibrar Cero (Tara de Altura) [Actual: $curHeightStr cm]",
            "🔘 Seleccionar Plato de Medición [Actual: $curDiscStr cm]"
        )
        
        AlertDialog.Builder(this)
            .setTitle("⚙ Configurar Bastón Pasturómetro")
            .setItems(options) { dialog, which ->
                when (which) {
                    // The values read when this dialog opened are passed on, so each sub-dialog
                    // starts from the same numbers shown in the labels.
                    0 -> showCalibrateZeroDialog(prefs, curHeight)
                    1 -> showDiscSelectionDialog(prefs, curDisc)
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    /**
     * Option 0 opens a numeric entry dialog prefilled with the current tare; option 1 writes the
     * 60.0 cm default straight away.
     */
    private fun showCalibrateZeroDialog(prefs: android.content.SharedPreferences, currentHeight: Double) {
        val modes = arrayOf(
            "Ingresar altura de tara manualmente (cm)",
            "Restablecer Cero a 60.0 cm (por defecto)"
        )
        
        AlertDialog.Builder(this)
            .setTitle("Calibrar Cero (Tara) [Actual: ${String.format(Locale.US, "%.1f", currentHeight)} cm]")
            .setItems(modes) { dialog, idx ->
                when (idx) {
                    0 -> {
                        val input = EditText(this).apply {
                            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                            setText(String.format(Locale.US, "%.1f", currentHeight))
                        }
                        AlertDialog.Builder(this)
                            .setTitle("Ingresar Cero (Tara) en cm")
                            .setView(input)
                            .setPositiveButton("Guardar") { _, _ ->
                                val value = input.text.toString().toDoubleOrNull()
                                // Non-numeric, zero or negative entries are dropped without
                                // feedback; only a positive value is stored, as a Float.
                                if (value != null && value > 0) {
                                    prefs.edit().putFloat("altura_baston_real", value.toFloat()).apply()
                                    Toast.makeText(this, "Cero fijado en ${String.format(Locale.US, "%.1f", value)} cm", Toast.LENGTH_SHORT).show()
                                }
                            }
                            .setNegativeButton("Cancelar", null)
                            .show()
                    }
                    1 -> {
                        prefs.edit().putFloat("altura_baston_real", 60.0f).apply()
                        Toast.makeText(this, "Cero restablecido a 60.0 cm", Toast.LENGTH_SHORT).show()
                    }
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * The labels and discValues are parallel arrays: the chosen index picks the diameter to store,
     * so both must stay in the same order.
     */
    private fun showDiscSelectionDialog(prefs: android.content.SharedPreferences, currentDisc: Double) {
        val discs = arrayOf(
            "35.5 cm — Área: ~990 cm² (plato actual)",
            "30.0 cm — Área: ~707 cm² (plato anterior)"
        )
        val discValues = BiomassCalculator.AVAILABLE_DISC_DIAMETERS
        // Only an exact 30.0 preselects the second entry; any other stored value highlights 35.5.
        // Both diameters survive the Float-to-Double round trip exactly, so the equality test
        // holds for them.
        val checkedItem = if (currentDisc == BiomassCalculator.DISC_DIAMETER_30_CM) 1 else 0
        
        AlertDialog.Builder(this)
            .setTitle("Seleccionar plato de medición")
            .setSingleChoiceItems(discs, checkedItem) { dialog, idx ->
                val selected = discValues[idx]
                // Tapping a row saves immediately and closes the dialog; there is no confirm step.
                prefs.edit().putFloat("active_disc_cm", selected.toFloat()).apply()
                Toast.makeText(this, "Plato activo: ${String.format(Locale.US, "%.1f", selected)} cm", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Builds an export name from the item and the current time, then starts a new session on the
     * same lot in the background.
     */
    private fun startNewSamplingOnExistingLot(item: SessionHistoryItem) {
        val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        
        val cleanEst = item.establishmentName.replace(" ", "")
        val cleanLot = item.lotName.replace(" ", "")
        // Spaces are removed from both names, and the timestamp becomes yyyy-MM-dd_HHmm. Example:
        // establishment "Campo Norte" and lot "Lote 2" give CampoNorte_Lote2_ followed by that
        // stamp.
        val name = "${cleanEst}_${cleanLot}_${dateStr.replace(" ", "_").replace(":", "")}"

        lifecycleScope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher and passes the active profile, the raw timestamp and the
            // derived name.
            startNewSamplingOnExistingLot(item, database.grilloDao().getDefaultProfile()?.id ?: 1L, dateStr, name)
        }
    }

    /**
     * Deletion happens only after the user confirms; cancelling leaves everything untouched.
     */
    private fun confirmAndDeleteSession(item: SessionHistoryItem) {
        AlertDialog.Builder(this)
            .setTitle("Eliminar Muestreo")
            .setMessage("¿Está seguro de eliminar el muestreo de ${item.establishmentName} - Lote: ${item.lotName}?")
            .setPositiveButton("Eliminar") { _, _ ->
                lifecycleScope.launch(Dispatchers.IO) {
                    // Runs on the IO dispatcher with the activity as context.
                    deleteSession(item)
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Reloads whenever the activity returns to the foreground; on first start this follows the
     * load already launched in onCreate, so two loads run.
     */
    override fun onResume() {
        super.onResume()
        loadHistory()
    }

    /**
     * Keeps one demo lot with its two grid sessions. If the demo establishment is missing, it
     * creates the establishment, the lot and both sessions. If the establishment exists, it checks
     * the demo sessions left and, when one does not match, deletes them and inserts both again.
     */
    private suspend fun seedDemoSessionIfNeeded(dao: GrilloDao) {
        val estName = "Estancia La Rinconada"
        val existingEst = dao.findEstablishmentByName(estName)
        
        // Uses the default calibration profile if one exists; otherwise a new General profile with
        // interceptA 500 and slopeB 280 is inserted below. Point availabilities are computed from
        // whichever profile this is.
        val profile = dao.getDefaultProfile() ?: CalibrationProfile(
            name = "General",
            interceptA = 500.0,
            slopeB = 280.0,
            isDefault = true
        )
        // An id of 0 or less marks a profile not yet stored, so it is inserted and the returned
        // row id is used.
        val profileId = if (profile.id > 0L) profile.id else dao.insertProfile(profile)

        // Every path below either assigns a real lot id or returns, so -1 never reaches an
        // inserted session.
        var lotId: Long = -1L
        if (existingEst == null) {
            // Create establishment
            val estId = dao.insertEstablishment(Establishment(name = estName))
            
            // Create lot
            lotId = dao.insertLot(
                Lot(
                    establishmentId = estId,
                    name = "Potrero 4 (Alfalfa / Festuca)",
                    geoJsonPolygon = """<?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2">
  <Document>
    <name>Potrero4</name>
    <Placemark>
      <name>Potrero 4 (Alfalfa / Festuca)</name>
      <Polygon>
        <outerBoundaryIs>
          <LinearRing>
            <coordinates>
-60.5035,-34.4975,0
-60.4964,-34.4975,0
-60.4964,-34.5020,0
-60.5035,-34.5020,0
-60.5035,-34.4975,0
            </coordinates>
          </LinearRing>
        </outerBoundaryIs>
      </Polygon>
    </Placemark>
  </Document>
</kml>""",
                    areaHectares = 32.5
                )
            )
        } else {
            val lots = dao.getLotsByEstablishment(existingEst.id)
            val lot = lots.firstOrNull { it.name.contains("Potrero 4") }
            // If the establishment exists but has no lot whose name contains Potrero 4, seeding
            // stops entirely.
            if (lot == null) return
            lotId = lot.id
            
            // Inspect existing sessions to check if demo exists under correct values. Only the
            // demo sessions, known by their names, are checked and replaced: sessions a user
            // records on this lot stay, and a demo session the user deleted stays deleted.
            val allSessions = dao.getAllSessions()
            val lotSessions = allSessions.filter { it.lotId == lot.id && it.autogeneratedName.startsWith("EstanciaLaRinconada_Potrero4_202609") }
            
            // The seed counts as intact while each demo session left matches the first demo
            // session by date prefix and average (2290–2310) or the second (3620–3640).
            val isCorrectlySeeded = lotSessions.all {
                (it.dateTimeFormatted.startsWith("2026-09-08") && it.avgAvailabilityKgMsHa in 2290.0..2310.0) ||
                    (it.dateTimeFormatted.startsWith("2026-09-18") && it.avgAvailabilityKgMsHa in 3620.0..3640.0)
            }
            
            if (isCorrectlySeeded) {
                return // already seeded with the exact demo
            } else {
                // Delete the demo sessions and their points before reseeding
                lotSessions.forEach { sess ->
                    dao.deletePointsBySessionId(sess.id)
                    // Points are deleted before their session.
                    dao.deleteSessionById(sess.id)
                }
            }
        }

        // Lot corners and a 30-point grid inside them
        val corners = listOf(
            GeoPoint(-34.4975, -60.5035),
            GeoPoint(-34.4975, -60.4964),
            GeoPoint(-34.5020, -60.4964),
            GeoPoint(-34.5020, -60.5035)
        )
        // GeoPoint takes latitude first, the reverse of the KML coordinate order, so these corners
        // are the same vertices as the polygon above. The generated points are used in the order
        // returned.
        val grid = GridGenerator.generateGridPoints(corners, 30)

        // 1. Session on 2026-09-08 (start)
        val offsets1 = doubleArrayOf(
            -0.5, -0.3, 0.2, 0.4, -0.2,
            0.5, 0.1, -0.4, 0.3, -0.1,
            0.3, -0.4, 0.2, -0.1, 0.4,
            -0.3, 0.1, 0.3, -0.4, 0.2,
            -0.2, 0.4, -0.3, 0.1, -0.3,
            0.3, -0.2, 0.4, -0.3, 0.2
        )
        
        // The averages agree with the fallback profile: 500 + 280 × 6.43 = 2300.4 kg/ha, and 2300
        // × 32.5 ha = 74750 for the whole lot.
        val s1Session = SamplingSession(
            lotId = lotId,
            calibrationProfileId = profileId,
            dateTimeFormatted = "2026-09-08 10:30",
            autogeneratedName = "EstanciaLaRinconada_Potrero4_20260908",
            targetPointCount = 30,
            samplingMode = SamplingMode.KMEANS,
            avgCompressedHeightCm = 6.43,
            avgAvailabilityKgMsHa = 2300.0,
            totalOfferKgMs = 74750.0
        )
        val s1Id = dao.insertSession(s1Session)
        
        val s1Points = grid.mapIndexed { index, pt ->
            val heightCm = 6.43 + offsets1.getOrElse(index) { 0.0 }
            // Linear calibration: availability = interceptA + slopeB × heightCm (the compressed height
            // in cm). Example: 6.43 − 0.5 = 5.93 cm gives 500 + 280 × 5.93 = 2160.4 with the
            // fallback profile.
            val avail = profile.interceptA + profile.slopeB * heightCm
            // The raw laser reading is stored as 60 minus the height. Colour bands are GREEN from
            // 7.0 cm and YELLOW from 6.2 cm, otherwise RED: 5.93 is RED and 6.83 is YELLOW. No offset
            // reaches 7.0, so this session has no GREEN points.
            PointMeasurement(
                sessionId = s1Id,
                sequenceOrder = index + 1,
                latitude = pt.latitude,
                longitude = pt.longitude,
                rawLaserReadingCm = BiomassCalculator.ALTURA_BASTON_CM - heightCm,
                compressedHeightCm = heightCm,
                calculatedKgMsHa = avail,
                status = MeasurementStatus.MEDIDO,
                clusterColor = if (heightCm >= 7.0) "GREEN" else if (heightCm >= 6.2) "YELLOW" else "RED"
            )
        }
        dao.insertPoints(s1Points)

        // 2. Session on 2026-09-18 (end)
        val offsets2 = doubleArrayOf(
            -0.7, -0.4, 0.3, 0.6, -0.3,
            0.7, 0.1, -0.5, 0.4, -0.2,
            0.5, -0.6, 0.3, -0.1, 0.6,
            -0.4, 0.2, 0.5, -0.5, 0.3,
            -0.3, 0.6, -0.4, 0.2, -0.5,
            0.4, -0.2, 0.5, -0.4, 0.3
        )
        
        // Same lot and grid as the first session: 500 + 280 × 11.18 = 3630.4, and 3630 × 32.5 =
        // 117975, which falls inside the range the check above accepts.
        val s2Session = SamplingSession(
            lotId = lotId,
            calibrationProfileId = profileId,
            dateTimeFormatted = "2026-09-18 10:30",
            autogeneratedName = "EstanciaLaRinconada_Potrero4_20260918",
            targetPointCount = 30,
            samplingMode = SamplingMode.KMEANS,
            avgCompressedHeightCm = 11.18,
            avgAvailabilityKgMsHa = 3630.0,
            totalOfferKgMs = 117975.0
        )
        val s2Id = dao.insertSession(s2Session)

        val s2Points = grid.mapIndexed { index, pt ->
            val heightCm = 11.18 + offsets2.getOrElse(index) { 0.0 }
            val avail = profile.interceptA + profile.slopeB * heightCm
            // The bands move up for this session: GREEN from 11.5 cm, YELLOW from 10.9 cm. Examples:
            // 11.18 + 0.7 = 11.88 is GREEN, 11.18 + 0.1 = 11.28 is YELLOW, and 11.18 − 0.7 = 10.48
            // is RED.
            PointMeasurement(
                sessionId = s2Id,
                sequenceOrder = index + 1,
                latitude = pt.latitude,
                longitude = pt.longitude,
                rawLaserReadingCm = BiomassCalculator.ALTURA_BASTON_CM - heightCm,
                compressedHeightCm = heightCm,
                calculatedKgMsHa = avail,
                status = MeasurementStatus.MEDIDO,
                clusterColor = if (heightCm >= 11.5) "GREEN" else if (heightCm >= 10.9) "YELLOW" else "RED"
            )
        }
        dao.insertPoints(s2Points)
    }

    /**
     * Tries each pattern in order and returns epoch milliseconds from the first that parses, or 0
     * when none does. An unreadable date therefore sorts before all others and never counts as
     * later than a base session.
     */
    private fun parseSessionDate(dateStr: String): Long {
        val formats = listOf("yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd/MM/yyyy HH:mm", "dd/MM/yyyy")
        for (fmtStr in formats) {
            try {
                val fmt = SimpleDateFormat(fmtStr, Locale.US)
                // A failed parse throws ParseException, and the empty catch moves on to the next
                // pattern; a date-only yyyy-MM-dd string fails the first pattern and matches the
                // second.
                val parsed = fmt.parse(dateStr)
                if (parsed != null) return parsed.time
            } catch (e: Exception) {}
        }
        return 0L
    }

    /**
     * Drives the two-step comparison. Outside comparison mode, ticking a grid row looks for later
     * grid sessions on the same lot; with none, an alert appears, and otherwise the list is pinned
     * to that row plus the later ones. Inside comparison mode, unticking the base row cancels, and
     * any other row becomes or stops being the control.
     */
    private fun handleSessionCheckChanged(item: SessionHistoryItem, isChecked: Boolean) {
        // Rows without a polygon never take part in comparison; their checkbox changes are
        // ignored.
        if (!item.isGridKmz) return

        if (!isComparisonMode) {
            if (isChecked) {
                // "Later" means a strictly greater parsed time, so a session at the same minute is
                // not offered.
                val baseTime = parseSessionDate(item.dateTimeStr)
                val laterSessions = allHistoryItems.filter { other ->
                    other.lotId == item.lotId &&
                    other.isGridKmz &&
                    other.sessionId != item.sessionId &&
                    parseSessionDate(other.dateTimeStr) > baseTime
                }

                // setCancelable(false) forces the Aceptar path, so cancelComparisonMode always
                // runs, resetting every isSelected flag and rebuilding the list.
                if (laterSessions.isEmpty()) {
                    AlertDialog.Builder(this)
                        .setTitle("Tasa de Crecimiento")
                        .setMessage("No hay medidas posteriores. Debe seleccionar una medida anterior para poder comparar.")
                        .setPositiveButton("Aceptar") { _, _ ->
                            cancelComparisonMode()
                        }
                        .setCancelable(false)
                        .show()
                } else {
                    // Once this flag is set, text and spinner events are ignored by applyFilters
                    // until comparison ends.
                    isComparisonMode = true
                    selectedBaseSession = item
                    selectedControlSession = null

                    item.isSelected = true
                    // Only the base row stays selected; leftover flags from earlier picks are
                    // cleared.
                    allHistoryItems.forEach { other ->
                        if (other.sessionId != item.sessionId) {
                            other.isSelected = false
                        }
                    }

                    val filtered = mutableListOf<SessionHistoryItem>()
                    filtered.add(item)
                    // The base session comes first, then the later sessions from oldest to newest.
                    filtered.addAll(laterSessions.sortedBy { parseSessionDate(it.dateTimeStr) })

                    displayHistoryList(filtered)

                    binding.cardComparisonBar.visibility = View.VISIBLE
                    binding.tvComparisonTitle.text = "Lote: ${item.lotName}"
                    binding.tvComparisonSubtitle.text = "Paso 2: Seleccione una medición posterior"
                    binding.btnCalculateGrowth.visibility = View.GONE
                    // The listener is reassigned each time comparison starts, replacing any
                    // earlier one.
                    binding.btnCancelComparison.setOnClickListener {
                        cancelComparisonMode()
                    }
                }
            }
        } else {
            // Ticking the base row again does nothing; unticking it ends comparison.
            if (selectedBaseSession?.sessionId == item.sessionId) {
                if (!isChecked) {
                    cancelComparisonMode()
                }
            } else {
                if (isChecked) {
                    // Only one control row at a time: the previous one is unselected before the
                    // new one takes its place.
                    selectedControlSession?.let { old ->
                        if (old.sessionId != item.sessionId) {
                            old.isSelected = false
                        }
                    }
                    selectedControlSession = item
                    item.isSelected = true

                    binding.tvComparisonSubtitle.text = "2 fechas seleccionadas"
                    binding.btnCalculateGrowth.visibility = View.VISIBLE
                    binding.btnCalculateGrowth.setOnClickListener {
                        startGrowthComparisonFromSelection()
                    }
                    // notifyDataSetChanged redraws the rows so the old control's checkbox clears,
                    // while the adapter keeps the same pinned list.
                    binding.rvHistory.adapter?.notifyDataSetChanged()
                } else {
                    // Unticking a row that is not the current control changes nothing.
                    if (selectedControlSession?.sessionId == item.sessionId) {
                        selectedControlSession = null
                        item.isSelected = false
                        binding.tvComparisonSubtitle.text = "Paso 2: Seleccione una medición posterior"
                        binding.btnCalculateGrowth.visibility = View.GONE
                        binding.rvHistory.adapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Order matters: isComparisonMode must be false before applyFilters, which returns early
     * otherwise. The filter pass then rebuilds the list from allHistoryItems with the current
     * search text and mode.
     */
    internal fun cancelComparisonMode() {
        isComparisonMode = false
        selectedBaseSession = null
        selectedControlSession = null
        allHistoryItems.forEach { it.isSelected = false }
        binding.cardComparisonBar.visibility = View.GONE
        applyFilters()
    }

    /**
     * Both selections are required; if either is null, the button does nothing.
     */
    private fun startGrowthComparisonFromSelection() {
        val baseItem = selectedBaseSession ?: return
        val controlItem = selectedControlSession ?: return

        lifecycleScope.launch(Dispatchers.IO) {
            // Sessions are re-read from the database so the comparison uses current rows; if
            // either has been deleted, the coroutine ends without showing anything.
            val sessA = database.grilloDao().getSessionById(baseItem.sessionId) ?: return@launch
            val sessB = database.grilloDao().getSessionById(controlItem.sessionId) ?: return@launch

            withContext(Dispatchers.Main) {
                // Called back on the main thread with the activity, both sessions and the base
                // item.
                promptGrazingValidationFromSelection(sessA, sessB, baseItem)
            }
        }
    }

    /**
     * Parses each string with the first pattern that works, independently of the other, and
     * returns the absolute gap in days, so argument order does not matter. Example: ten days apart
     * at the same time gives 10.0. A 30-minute gap is about 0.02 days, below 0.05, so 1.0 is
     * returned. If either string fails every pattern, the result is also 1.0.
     */
    private fun calculateDaysBetween(dateStrA: String, dateStrB: String): Double {
        val formats = listOf("yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd/MM/yyyy HH:mm", "dd/MM/yyyy")
        var timeA: Date? = null
        var timeB: Date? = null

        for (fmtStr in formats) {
            // A new formatter per pattern; once a value has been found, later patterns skip that
            // string.
            val f = SimpleDateFormat(fmtStr, Locale.US)
            try {
                if (timeA == null) timeA = f.parse(dateStrA)
            } catch (e: Exception) {}
            try {
                if (timeB == null) timeB = f.parse(dateStrB)
            } catch (e: Exception) {}
        }

        if (timeA != null && timeB != null) {
            val diffMillis = Math.abs(timeB.time - timeA.time)
            val days = diffMillis / (1000.0 * 60.0 * 60.0 * 24.0)
            return if (days < 0.05) 1.0 else days // avoid zero-division
        }
        return 1.0 // fallback default of 1 day
    }

    /**
     * Starts the grazing question by showing the interval length. Choosing rest computes at once
     * with zero animals, while choosing grazing asks for herd details first.
     */
    internal fun promptGrazingValidation(
        sessionA: SamplingSession,
        sessionB: SamplingSession,
        lotName: String,
        estName: String,
        hectares: Double
    ) {
        val dias = calculateDaysBetween(sessionA.dateTimeFormatted, sessionB.dateTimeFormatted)
        // Whole-day intervals print without decimals, so 10.0 shows as "10" while 10.5 shows as
        // "10.5".
        val diasStr = if (dias % 1.0 == 0.0) "${dias.toInt()}" else String.format(Locale.US, "%.1f", dias)

        AlertDialog.Builder(this)
            .setTitle("Manejo en el Período ($diasStr días)")
            .setMessage(
                "Lote: $lotName\n" +
                "Desde: ${sessionA.dateTimeFormatted}\n" +
                "Hasta: ${sessionB.dateTimeFormatted}\n" +
                "Días del intervalo: $diasStr días\n\n" +
                "¿El lote estuvo en descanso (clausura) o entraron animales a pastorear dentro de este intervalo?"
            )
            .setPositiveButton("Descanso / Clausura") { _, _ ->
                computeAndShowGrowthResults(
                    sessionA = sessionA,
                    sessionB = sessionB,
                    lotName = lotName,
                    estName = estName,
                    hectares = hectares,
                    diasIntervalo = dias,
                    isGrazed = false,
                    heads = 0,
                    avgWeightKg = 0.0,
                    diasOcupacionPastoreo = 0
                )
            }
            .setNeutralButton("Con Pastoreo") { _, _ ->
                promptAnimalDetails(sessionA, sessionB, lotName, estName, hectares, dias)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun promptAnimalDetails(
        sessionA: SamplingSession,
        sessionB: SamplingSession,
        lotName: String,
        estName: String,
        hectares: Double,
        diasIntervalo: Double
    ) {
        // Upper bound for occupancy days: the interval truncated to whole days, at least 1. For
        // example, 10.9 gives 10 and 0.5 gives 1.
        val diasMaxInt = diasIntervalo.toInt().coerceAtLeast(1)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 20, 40, 20)
        }
        
        val inputHeads = EditText(this).apply {
            hint = "Cantidad de animales (cabezas)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            // The fields start with sample values of 100 head and 380.0 kg, which are also the
            // fallbacks when the text does not parse.
            setText("100")
        }
        
        val inputWeight = EditText(this).apply {
            hint = "Peso promedio por animal (kg)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText("380.0")
        }

        val inputDiasOcupacion = EditText(this).apply {
            hint = "Días de ocupación/pastoreo (máx: $diasMaxInt)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(diasMaxInt.toString())
        }
        
        val labelHeads = TextView(this).apply {
            text = "Cabezas de ganado:"
            setTextColor(Color.WHITE)
            textSize = 12f
        }
        
        val labelWeight = TextView(this).apply {
            text = "Peso promedio vivo (kg):"
            setTextColor(Color.WHITE)
            textSize = 12f
        }

        val labelDiasOcupacion = TextView(this).apply {
            text = "Días de ocupación/pastoreo (días con hacienda, máx: $diasMaxInt):"
            setTextColor(Color.WHITE)
            textSize = 12f
        }
        
        layout.addView(labelHeads)
        layout.addView(inputHeads)
        layout.addView(labelWeight)
        layout.addView(inputWeight)
        layout.addView(labelDiasOcupacion)
        layout.addView(inputDiasOcupacion)
        
        AlertDialog.Builder(this)
            .setTitle("Datos de Pastoreo")
            .setView(layout)
            .setPositiveButton("Calcular") { _, _ ->
                val heads = inputHeads.text.toString().toIntOrNull() ?: 100
                // Empty or invalid entries fall back to the prefilled defaults instead of blocking
                // the calculation.
                val weight = inputWeight.text.toString().toDoubleOrNull() ?: 380.0
                val diasOcup = inputDiasOcupacion.text.toString().toIntOrNull() ?: diasMaxInt
                // Occupancy is clamped to 1..diasMaxInt, so 15 with a 10-day interval becomes 10,
                // and 0 becomes 1.
                val safeDias = diasOcup.coerceIn(1, diasMaxInt)
                
                computeAndShowGrowthResults(
                    sessionA = sessionA,
                    sessionB = sessionB,
                    lotName = lotName,
                    estName = estName,
                    hectares = hectares,
                    diasIntervalo = diasIntervalo,
                    isGrazed = true,
                    heads = heads,
                    avgWeightKg = weight,
                    diasOcupacionPastoreo = safeDias
                )
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Runs the growth computation on the IO dispatcher with the activity as context; the rest-period
     * path arrives here with isGrazed false and zero heads, weight and occupancy days.
     */
    private fun computeAndShowGrowthResults(
        sessionA: SamplingSession,
        sessionB: SamplingSession,
        lotName: String,
        estName: String,
        hectares: Double,
        diasIntervalo: Double,
        isGrazed: Boolean,
        heads: Int,
        avgWeightKg: Double,
        diasOcupacionPastoreo: Int
    ) {
        lifecycleScope.launch(Dispatchers.IO) {
            computeAndShowGrowthResults(
                sessionA = sessionA,
                sessionB = sessionB,
                avgWeightKg = avgWeightKg,
                isGrazed = isGrazed,
                heads = heads,
                occupationDays = diasOcupacionPastoreo,
                hectares = hectares,
                daysBetween = diasIntervalo,
                lotName = lotName
            )
        }
    }
}
