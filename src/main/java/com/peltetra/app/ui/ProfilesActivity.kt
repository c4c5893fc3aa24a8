/*
 * Lists, creates, edits and deletes calibration profiles (intercept a, slope b in kg MS/ha and a
 * disc diameter) stored through GrilloDatabase, and lets the user choose the default profile.
 * Every database call runs in lifecycleScope on Dispatchers.IO, then switches to Dispatchers.Main
 * to show a Toast and call loadProfiles, which rebuilds the list from a fresh query. loadProfiles
 * also renames legacy profiles and inserts missing built-in ones, so this runs again after every
 * change. Stick settings skip the database: a popup menu opens chained dialogs that write the tare
 * height and active disc to the "grillo_prefs" preferences.
 */
package com.peltetra.app.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteConstraintException
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.peltetra.app.data.db.GrilloDatabase
import com.peltetra.app.data.models.CalibrationProfile
import com.peltetra.app.databinding.ActivityProfilesBinding
import com.peltetra.app.math.BiomassCalculator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class ProfilesActivity : AppCompatActivity() {

    /**
     * Both fields are assigned in onCreate before any listener can fire, and every method below
     * reads them, so none of those methods may run before onCreate.
     */
    lateinit var binding: ActivityProfilesBinding
    lateinit var database: GrilloDatabase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfilesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // database must be set before the loadProfiles call at the end of onCreate, which queries
        // it.
        database = GrilloDatabase.getDatabase(this, lifecycleScope)
        binding.rvProfiles.layoutManager = LinearLayoutManager(this)

        binding.btnAddProfile.setOnClickListener {
            showAddProfileDialog()
        }

        // ── Botón Menú de opciones (⋮) ──────────────────────────────
        binding.btnMenu.setOnClickListener { anchor ->
            val prefs = getSharedPreferences("grillo_prefs", Context.MODE_PRIVATE)
            // The listener below matches on ids 101 and 107, so an id changed here must also be
            // changed there. prefs is read on each click and passed to the stick dialog.
            val popup = PopupMenu(this, anchor)
            popup.menu.add(0, 107, 0, "⚙ Configurar Bastón (Tara / Plato)")
            popup.menu.add(0, 101, 0, "Histórico de muestreos")
            // Returning true marks the click as handled; any other id returns false.
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    101 -> {
                        startActivity(Intent(this, HistoryActivity::class.java))
                        true
                    }
                    107 -> {
                        showConfigurarBastonDialog(prefs)
                        true
                    }
                    else -> false
                }
            }
            popup.show()
        }

        // Called last because its result is posted to binding.rvProfiles, which needs the binding
        // and the layout manager set above.
        loadProfiles()
    }

    /**
     * Works in three steps on the IO dispatcher: rename legacy profiles, insert missing built-in
     * profiles, then query again and replace the adapter on the main thread. Both checks test the
     * list read at the start, so rows renamed or inserted in one call are only seen by the next
     * call.
     */
    fun loadProfiles() {
        lifecycleScope.launch(Dispatchers.IO) {
            val dao = database.grilloDao()
            val profiles = dao.getAllProfiles()
            
            // Renombra perfiles obsoletos (General / Estándar / Gramineas) a los nombres actuales
            profiles.forEach { p ->
                if (p.name.startsWith("General") || p.name.startsWith("Estándar")) {
                    // A row matches when its name starts with a legacy built-in name, as the
                    // missing-profile check below reads them. Only the name changes; a and b keep
                    // their stored values, so a user's own profile keeps its coefficients.
                    dao.updateProfile(
                        p.copy(
                            name = "Pasturas Consociadas (Festuca / Trébol)"
                        )
                    )
                }
                // Only the name changes here; a and b keep their stored values.
                if (p.name.startsWith("Gramineas")) {
                    dao.updateProfile(
                        p.copy(
                            name = "Gramíneas / Pasturas Base (Verano - Otoño / Fibrosas)"
                        )
                    )
                }
            }
            
            // Create each default calibration profile that is missing
            if (profiles.none { it.name.startsWith("Pasturas Consociadas") || it.name.startsWith("Estándar") || it.name.startsWith("General") }) {
                // Skipped when any name starts with the current prefix or with the legacy
                // "Estándar"/"General" prefixes, because the rename step above handles those rows.
                // The new row becomes the default only if no profile is already the default. On an
                // empty table it is inserted with isDefault true, and the other two built-ins with
                // false.
                dao.insertProfile(
                    CalibrationProfile(
                        name = "Pasturas Consociadas (Festuca / Trébol)",
                        interceptA = 500.0,
                        slopeB = 280.0,
                        isDefault = profiles.none { it.isDefault },
                        discDiameterCm = BiomassCalculator.DISC_DIAMETER_35_5_CM
                    )
                )
            }
            // Each built-in profile is checked on its own by name prefix. Deleting one therefore
            // brings it back, with its seed coefficients, on the next loadProfiles after the
            // delete.
            if (profiles.none { it.name.startsWith("Alfalfa") }) {
                dao.insertProfile(
                    CalibrationProfile(
                        name = "Alfalfa / Verdeos (Primavera / Alta humedad)",
                        interceptA = 200.0,
                        slopeB = 180.0,
                        isDefault = false,
                        discDiameterCm = BiomassCalculator.DISC_DIAMETER_35_5_CM
                    )
                )
            }
            if (profiles.none { it.name.startsWith("Gramíneas") }) {
                dao.insertProfile(
                    CalibrationProfile(
                        name = "Gramíneas / Pasturas Base (Verano - Otoño / Fibrosas)",
                        interceptA = 400.0,
                        slopeB = 230.0,
                        isDefault = false,
                        discDiameterCm = BiomassCalculator.DISC_DIAMETER_35_5_CM
                    )
                )
            }

            // Queried again so the adapter shows the rows inserted or renamed above.
            val updatedProfiles = dao.getAllProfiles()
            withContext(Dispatchers.Main) {
                // A new adapter is built on every load instead of updating the old one. Its
                // callbacks lead back into the methods below, and each of those ends by calling
                // loadProfiles.
                val adapter = ProfilesAdapter(
                    profiles = updatedProfiles,
                    onSelectDefault = { setDefaultProfile(it) },
                    onEdit = { showEditProfileDialog(it) },
                    onDelete = { deleteProfile(it) }
                )
                binding.rvProfiles.adapter = adapter
            }
        }
    }

    /**
     * Rewrites every row so that isDefault is true only where the id equals the chosen profile's
     * id. For example, with ids 1 (default), 2 and 3, choosing 3 leaves 1 and 2 false and 3 true.
     */
    fun setDefaultProfile(profile: CalibrationProfile) {
        lifecycleScope.launch(Dispatchers.IO) {
            val dao = database.grilloDao()
            // Mark only the selected profile as default
            val allProfiles = dao.getAllProfiles()
            allProfiles.forEach { p ->
                dao.updateProfile(p.copy(isDefault = (p.id == profile.id)))
            }
            withContext(Dispatchers.Main) {
                Toast.makeText(this@ProfilesActivity, "Perfil activo: ${profile.name}", Toast.LENGTH_SHORT).show()
                // The reload shows the new default, because the profile objects held by the old
                // adapter still carry their previous flags.
                loadProfiles()
            }
        }
    }

    fun deleteProfile(profile: CalibrationProfile) {
        // The guard reads the flag on the object passed in by the adapter, meaning the state at
        // the last loadProfiles. It refuses before any dialog appears, and deletion happens only
        // after the user confirms.
        if (profile.isDefault) {
            Toast.makeText(this, "No puede eliminar el perfil activo por defecto. Seleccione otro primero.", Toast.LENGTH_LONG).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Eliminar Perfil")
            .setMessage("¿Está seguro de eliminar el perfil \"${profile.name}\"?")
            .setPositiveButton("Eliminar") { _, _ ->
                lifecycleScope.launch(Dispatchers.IO) {
                    val dao = database.grilloDao()
                    // The schema refuses to delete a profile that sessions use: the profile stays.
                    try {
                        dao.deleteProfile(profile)
                    } catch (e: SQLiteConstraintException) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@ProfilesActivity, "El perfil está en uso por sesiones de muestreo y no se puede eliminar.", Toast.LENGTH_LONG).show()
                        }
                        return@launch
                    }
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@ProfilesActivity, "Perfil eliminado.", Toast.LENGTH_SHORT).show()
                        loadProfiles()
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * The form is filled from profile, and saving writes profile.copy(...), so the id and the
     * isDefault flag carry over unchanged.
     */
    fun showEditProfileDialog(profile: CalibrationProfile) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Editar Perfil de Calibración")

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(50, 40, 50, 10)
        }

        val inputName = EditText(this).apply {
            hint = "Nombre del perfil"
            setText(profile.name)
        }

        val inputA = EditText(this).apply {
            hint = "Intercepto a (kg MS/ha)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(profile.interceptA.toString())
        }

        val inputB = EditText(this).apply {
            hint = "Pendiente b (kg MS/ha cm)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(profile.slopeB.toString())
        }

        // Selector de plato de medición
        val discLabel = TextView(this).apply {
            text = "Plato de medición:"
            setPadding(0, 16, 0, 4)
        }
        // Locale.US keeps the decimal point whatever the device language, so 35.5 becomes "35.5
        // cm". Spinner positions line up one-to-one with AVAILABLE_DISC_DIAMETERS.
        val discOptions = BiomassCalculator.AVAILABLE_DISC_DIAMETERS.map { "${"%.1f".format(java.util.Locale.US, it)} cm" }.toTypedArray()
        val spinnerDisc = Spinner(this).apply {
            adapter = ArrayAdapter(this@ProfilesActivity, android.R.layout.simple_spinner_dropdown_item, discOptions)
            // Diameters are matched within 0.1 cm rather than by exact equality. When nothing
            // matches, setSelection is not called and the spinner keeps its first position.
            val currentIndex = BiomassCalculator.AVAILABLE_DISC_DIAMETERS.indexOfFirst { 
                kotlin.math.abs(it - profile.discDiameterCm) < 0.1 
            }
            if (currentIndex >= 0) setSelection(currentIndex)
        }

        layout.addView(inputName)
        layout.addView(inputA)
        layout.addView(inputB)
        layout.addView(discLabel)
        layout.addView(spinnerDisc)
        builder.setView(layout)

        builder.setPositiveButton("Guardar") { _, _ ->
            val name = inputName.text.toString().trim()
            // Empty or non-numeric text keeps the stored value. For example, typing "abc" in the
            // intercept field leaves interceptA as it was.
            val newA = inputA.text.toString().toDoubleOrNull() ?: profile.interceptA
            val newB = inputB.text.toString().toDoubleOrNull() ?: profile.slopeB
            val selectedDiscIdx = spinnerDisc.selectedItemPosition
            // A position outside the list, such as no selection, keeps the profile's current
            // diameter.
            val newDisc = if (selectedDiscIdx in BiomassCalculator.AVAILABLE_DISC_DIAMETERS.indices) {
                BiomassCalculator.AVAILABLE_DISC_DIAMETERS[selectedDiscIdx]
            } else profile.discDiameterCm

            // With a blank name the dialog still closes, but nothing is saved and no message
            // appears.
            if (name.isNotEmpty()) {
                lifecycleScope.launch(Dispatchers.IO) {
                    val dao = database.grilloDao()
                    dao.updateProfile(
                        profile.copy(
                            name = name,
                            interceptA = newA,
                            slopeB = newB,
                            discDiameterCm = newDisc
                        )
                    )
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@ProfilesActivity, "Perfil actualizado.", Toast.LENGTH_SHORT).show()
                        loadProfiles()
                    }
                }
            }
        }
        builder.setNegativeButton("Cancelar", null)
        builder.show()
    }

    /**
     * Builds the same form as the edit dialog, but empty. A new profile is never the default until
     * it is chosen through setDefaultProfile.
     */
    private fun showAddProfileDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Nuevo Perfil de Calibración")

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(50, 40, 50, 10)
        }

        val inputName = EditText(this).apply {
            hint = "Nombre (ej: Raigrás Otoño)"
        }

        // These fields set no numeric input type, so any text can be typed; parsing on save deals
        // with it.
        val inputA = EditText(this).apply {
            hint = "Intercepto a (kg MS/ha) [ej: 500]"
        }

        val inputB = EditText(this).apply {
            hint = "Pendiente b (kg MS/ha cm) [ej: 280]"
        }

        // Selector de plato de medición
        val discLabel = TextView(this).apply {
            text = "Plato de medición:"
            setPadding(0, 16, 0, 4)
        }
        val discOptions = BiomassCalculator.AVAILABLE_DISC_DIAMETERS.map { "${"%.1f".format(java.util.Locale.US, it)} cm" }.toTypedArray()
        val spinnerDisc = Spinner(this).apply {
            adapter = ArrayAdapter(this@ProfilesActivity, android.R.layout.simple_spinner_dropdown_item, discOptions)
        }

        layout.addView(inputName)
        layout.addView(inputA)
        layout.addView(inputB)
        layout.addView(discLabel)
        layout.addView(spinnerDisc)
        builder.setView(layout)

        builder.setPositiveButton("Guardar") { _, _ ->
            val name = inputName.text.toString().trim()
            // Empty or unparseable coefficients fall back to a=500 and b=280. A disc position
            // outside the list falls back to 35.5 cm.
            val a = inputA.text.toString().toDoubleOrNull() ?: 500.0
            val b = inputB.text.toString().toDoubleOrNull() ?: 280.0
            val selectedDiscIdx = spinnerDisc.selectedItemPosition
            val discDiameter = if (selectedDiscIdx in BiomassCalculator.AVAILABLE_DISC_DIAMETERS.indices) {
                BiomassCalculator.AVAILABLE_DISC_DIAMETERS[selectedDiscIdx]
            } else BiomassCalculator.DISC_DIAMETER_35_5_CM

            // As in the edit dialog, a blank name closes the dialog without saving or any message.
            if (name.isNotEmpty()) {
                lifecycleScope.launch(Dispatchers.IO) {
                    val newProfile = CalibrationProfile(
                        name = name,
                        interceptA = a,
                        slopeB = b,
                        isDefault = false,
                        discDiameterCm = discDiameter
                    )
                    val dao = database.grilloDao()
                    dao.insertProfile(newProfile)
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@ProfilesActivity, "Perfil creado con éxito.", Toast.LENGTH_SHORT).show()
                        loadProfiles()
                    }
                }
            }
        }
        builder.setNegativeButton("Cancelar", null)
        builder.show()
    }

    // ── Configuración del bastón ─────────────────────────────────────

    /**
     * Menú principal de configuración del bastón:
     *   1. Calibrar Cero (altura real de la plataforma)
     *   2. Seleccionar plato de medición activo
     */
    private fun showConfigurarBastonDialog(prefs: SharedPreferences) {
        // Both settings are read when the dialog opens, defaulting to a 60.0 cm tare and a 35.5 cm
        // disc when the keys are missing. They are stored as Float and widened to Double. The
        // values are passed on so each sub-dialog shows the current setting.
        val alturaReal = prefs.getFloat("altura_baston_real", 60.0f).toDouble()
        val discoActual = prefs.getFloat("active_disc_cm", 35.5f).toDouble()

        val opciones = arrayOf(
            "📐 Calibrar Cero (Tara de Altura) [Actual: ${"%.1f".format(Locale.US, alturaReal)} cm]",
            "🔘 Seleccionar Plato de Medición [Actual: ${"%.1f".format(Locale.US, discoActual)} cm]"
        )

        AlertDialog.Builder(this)
            .setTitle("⚙ Configurar Bastón Pasturómetro")
            .setItems(opciones) { dialog, which ->
                when (which) {
                    // which is the item's position in opciones: 0 opens the tare dialog and 1
                    // opens the disc selector.
                    0 -> showCalibrateZeroDialog(prefs, alturaReal)
                    1 -> showDiscSelectionDialog(prefs, discoActual)
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    /**
     * Both choices write the "altura_baston_real" float, either from a typed value or by reset.
     */
    private fun showCalibrateZeroDialog(prefs: SharedPreferences, currentHeight: Double) {
        val opciones = arrayOf(
            "Ingresar altura de tara manualmente (cm)",
            "Restablecer Cero a 60.0 cm (por defecto)"
        )

        AlertDialog.Builder(this)
            .setTitle("Calibrar Cero (Tara) [Actual: ${"%.1f".format(Locale.US, currentHeight)} cm]")
            .setItems(opciones) { dialog, which ->
                when (which) {
                    0 -> {
                        val input = EditText(this).apply { 
                            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                            setText("%.1f".format(Locale.US, currentHeight))
                        }
                        AlertDialog.Builder(this)
                            .setTitle("Ingresar Cero (Tara) en cm")
                            .setView(input)
                            .setPositiveButton("Guardar") { _, _ ->
                                val v = input.text.toString().toDoubleOrNull()
                                // Only positive numbers are stored. Zero, negative values or
                                // unparseable text close the dialog without saving and without a
                                // message. For example, "58.25" is saved as 58.25f.
                                if (v != null && v > 0) {
                                    prefs.edit().putFloat("altura_baston_real", v.toFloat()).apply()
                                    Toast.makeText(this@ProfilesActivity, "Cero fijado en ${"%.1f".format(Locale.US, v)} cm", Toast.LENGTH_SHORT).show()
                                }
                            }
                            .setNegativeButton("Cancelar", null)
                            .show()
                    }
                    1 -> {
                        // Resets to 60.0, the same value used as the default when the key is
                        // missing.
                        prefs.edit().putFloat("altura_baston_real", 60.0f).apply()
                        Toast.makeText(this@ProfilesActivity, "Cero restablecido a 60.0 cm", Toast.LENGTH_SHORT).show()
                    }
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun showDiscSelectionDialog(prefs: SharedPreferences, currentDisc: Double) {
        // options and values are parallel arrays, so the label at index i must describe values[i].
        val options = arrayOf("35.5 cm — Área: ~990 cm² (plato actual)", "30.0 cm — Área: ~707 cm² (plato anterior)")
        val values = BiomassCalculator.AVAILABLE_DISC_DIAMETERS
        // Exact comparison works because 30.0f widens to exactly 30.0. Any other stored value,
        // including one not in this list, preselects 35.5 cm.
        val selectedIdx = if (currentDisc == BiomassCalculator.DISC_DIAMETER_30_CM) 1 else 0

        AlertDialog.Builder(this)
            .setTitle("Seleccionar plato de medición")
            .setSingleChoiceItems(options, selectedIdx) { dialog, which ->
                val newDisc = values[which]
                // Picking an item saves at once and closes the dialog; Cancel only closes it. Only
                // "active_disc_cm" is written, and no profile's discDiameterCm changes.
                prefs.edit().putFloat("active_disc_cm", newDisc.toFloat()).apply()
                Toast.makeText(this, "Plato activo: ${"%.1f".format(Locale.US, newDisc)} cm", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
