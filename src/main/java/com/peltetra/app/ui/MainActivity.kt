/*
 * Home screen that sends the user to the sampling, history and profile screens, tints the
 * Bluetooth and GPS icons by system state, and edits two pasture-stick settings in the
 * "grillo_prefs" preferences: the zero height and the measurement disc diameter. Menu item 107
 * opens showConfigurarBastonDialog, which branches to the zero-calibration or disc dialogs, and
 * each writes one float key. Zero capture over BLE sets isCapturingZeroTare, creates
 * BleGrilloManager on first use with this activity as listener, and starts a scan. The next
 * onMeasurementReceived stores that reading as the zero and disconnects. onPause clears the flag
 * and disconnects, so a capture never outlives the visible screen.
 */
package com.peltetra.app.ui

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.OpenableColumns
import android.provider.Settings
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.peltetra.app.R
import com.peltetra.app.ble.BleGrilloManager
import com.peltetra.app.databinding.ActivityMainBinding
import com.peltetra.app.geo.KmzParser
import com.peltetra.app.math.BiomassCalculator
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Implements BleListener so the activity can be passed as both constructor arguments of
 * BleGrilloManager and receive its connection and measurement callbacks.
 */
class MainActivity : AppCompatActivity(), BleGrilloManager.BleListener {

    private lateinit var binding: ActivityMainBinding
    /**
     * Stays null until the user picks BLE zero capture, which is why every use goes through a safe
     * call.
     */
    private var bleManager: BleGrilloManager? = null
    /**
     * True only between choosing BLE capture and the first measurement or the next onPause; it is
     * the gate that decides whether onMeasurementReceived writes anything.
     */
    private var isCapturingZeroTare = false

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity starts; a null uri means the picker was cancelled.
     */
    private val kmzPickerLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            processSelectedKmz(uri)
        }
    }

    /**
     * The grant map is ignored: whatever the user decided, the icons are recomputed from the live
     * system state.
     */
    private val requestPermissionsLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        updateSystemStatusIndicators()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Card: Muestreo No Grilla
        binding.cardStartNoGridSampling.setOnClickListener {
            // All three sampling cards open the same FreeSamplingActivity and differ only in the
            // extra they set; free sampling sets none.
            val intent = Intent(this, FreeSamplingActivity::class.java).apply {
                putExtra("IS_POLYGON_NO_GRID_MODE", true)
            }
            startActivity(intent)
        }

        // Card: Muestreo en Grilla con KMZ
        binding.cardStartKmzSampling.setOnClickListener {
            val intent = Intent(this, FreeSamplingActivity::class.java).apply {
                putExtra("IS_GRID_MODE", true)
            }
            startActivity(intent)
        }

        // Card: Muestreo Libre
        binding.cardStartFreeSampling.setOnClickListener {
            startActivity(Intent(this, FreeSamplingActivity::class.java))
        }

        // Card: Historial
        binding.cardHistory.setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }

        // Iconos de estado
        binding.ivBtIcon.setOnClickListener {
            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        }
        binding.ivGpsIcon.setOnClickListener {
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }

        // Menú Popup (⋮)
        binding.btnMenu.setOnClickListener { btn ->
            val prefs = getSharedPreferences("grillo_prefs", Context.MODE_PRIVATE)
            // Items are matched by the numeric ids 101, 102 and 107 in the listener below, so a
            // new item needs a matching case. Unknown ids return false, leaving the click
            // unconsumed.
            val popup = android.widget.PopupMenu(this, btn)
            popup.menu.apply {
                add(0, 107, 0, "⚙ Configurar Bastón (Tara / Plato)")
                add(0, 101, 0, "Perfiles de calibración")
                add(0, 102, 0, "Histórico de muestreos")
            }
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    101 -> startActivity(Intent(this, ProfilesActivity::class.java))
                    102 -> startActivity(Intent(this, HistoryActivity::class.java))
                    107 -> showConfigurarBastonDialog(prefs)
                    else -> return@setOnMenuItemClickListener false
                }
                true
            }
            popup.show()
        }

        // Runs on every creation, including after rotation; it requests only what is still
        // missing.
        requestRequiredPermissions()
    }

    override fun onResume() {
        super.onResume()
        updateSystemStatusIndicators()
    }

    override fun onPause() {
        super.onPause()
        // Cleared here so a capture started before leaving is abandoned; after returning, the user
        // must choose capture again.
        isCapturingZeroTare = false
        bleManager?.disconnect()
    }

    override fun onDestroy() {
        super.onDestroy()
        bleManager?.disconnect()
    }

    // ─── Indicadores de estado del sistema ──────────────────────────────────

    private fun updateSystemStatusIndicators() {
        // The GPS icon reflects only whether the GPS provider is switched on, not permission or a
        // position fix.
        val locMgr = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsOk = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)
        binding.ivGpsIcon.setColorFilter(
            getColor(if (gpsOk) R.color.primary_neon else R.color.on_surface_variant_muted)
        )

        val btMgr = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // A device without a Bluetooth adapter yields null here and is shown as off.
        val btOk = btMgr.adapter?.isEnabled == true
        binding.ivBtIcon.setColorFilter(
            getColor(if (btOk) R.color.primary_neon else R.color.on_surface_variant_muted)
        )
    }

    // ─── Permisos ────────────────────────────────────────────────────────────

    private fun requestRequiredPermissions() {
        // Collects only the permissions not yet granted. BLUETOOTH_CONNECT and BLUETOOTH_SCAN are
        // runtime permissions only from Android 12 (S), so older devices are asked for location
        // alone.
        val permissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED
            ) permissions.add(Manifest.permission.BLUETOOTH_CONNECT)

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED
            ) permissions.add(Manifest.permission.BLUETOOTH_SCAN)
        }

        // With nothing missing the launcher never fires its callback, so the indicators are
        // refreshed directly instead.
        if (permissions.isNotEmpty()) {
            requestPermissionsLauncher.launch(permissions.toTypedArray())
        } else {
            updateSystemStatusIndicators()
        }
    }

    // ─── KMZ / KML ───────────────────────────────────────────────────────────

    private fun processSelectedKmz(uri: Uri) {
        // The name comes from the provider's DISPLAY_NAME for content URIs, falling back to the
        // last path segment. For example, "lote3.KMZ" gives extension "kmz" and passes.
        var filename = ""
        if (uri.scheme == "content") {
            val cursor = contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val idx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0) filename = it.getString(idx)
                }
            }
        }
        if (filename.isEmpty()) filename = uri.lastPathSegment ?: ""
        // With no dot the default "" is returned, so an extension-less name such as "lote3" is
        // rejected by the check below.
        val ext = filename.substringAfterLast('.', "").lowercase()
        if (ext != "kmz" && ext != "kml") {
            Toast.makeText(this, "Seleccione un archivo .KMZ o .KML válido.", Toast.LENGTH_LONG).show()
            return
        }
        // Runs in lifecycleScope, so the work is cancelled if the activity is destroyed. Only the
        // URI string is forwarded; the parsed polygon is used just to count coordinates and reject
        // empty files.
        lifecycleScope.launch {
            val poly = KmzParser.parseKmzPolygon(this@MainActivity, uri)
            if (poly.isNotEmpty()) {
                Toast.makeText(this@MainActivity, "KMZ cargado: ${poly.size} coordenadas.", Toast.LENGTH_SHORT).show()
                startActivity(Intent(this@MainActivity, FreeSamplingActivity::class.java).apply {
                    putExtra("KMZ_URI", uri.toString())
                })
            } else {
                Toast.makeText(this@MainActivity, "No se encontraron coordenadas válidas en el archivo.", Toast.LENGTH_LONG).show()
            }
        }
    }

    // ─── Configurar Bastón ───────────────────────────────────────────────────

    private fun showConfigurarBastonDialog(prefs: android.content.SharedPreferences) {
        // Defaults of 60 cm and 35.5 cm apply when the keys were never written. Both are stored as
        // Float and widened to Double for display and comparison.
        val currentBaseline = prefs.getFloat("altura_baston_real", 60f).toDouble()
        val currentDiscCm = prefs.getFloat("active_disc_cm", 35.5f).toDouble()

        val options = arrayOf(
            "📐 Calibrar Cero (Tara de Altura) [Actual: ${String.format(Locale.US, "%.1f", currentBaseline)} cm]",
            "🔘 Seleccionar Plato de Medición [Actual: ${String.format(Locale.US, "%.1f", currentDiscCm)} cm]"
        )
        // The index `which` follows the order of options: 0 is zero calibration, 1 is disc
        // selection.
        AlertDialog.Builder(this)
            .setTitle("⚙ Configurar Bastón Pasturómetro")
            .setItems(options) { dialog, which ->
                when (which) {
                    0 -> showCalibrateZeroDialog(prefs, currentBaseline)
                    1 -> showDiscSelectionDialog(prefs, currentDiscCm)
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    // ─── Calibración de Cero (Tara) ──────────────────────────────────────────

    private fun showCalibrateZeroDialog(prefs: android.content.SharedPreferences, currentHeight: Double) {
        val options = arrayOf(
            "Capturar Cero con el bastón (apoyar en suelo y pulsar)",
            "Ingresar altura de tara manualmente (cm)",
            "Restablecer Cero a 60.0 cm (por defecto)"
        )
        AlertDialog.Builder(this)
            .setTitle("Calibrar Cero (Tara) [Actual: ${String.format(Locale.US, "%.1f", currentHeight)} cm]")
            .setItems(options) { dialog, which ->
                when (which) {
                    0 -> {
                        // Modo captura: activa BLE y toma el primer reading como nuevo cero
                        isCapturingZeroTare = true
                        // The manager is created once and reused; each capture request calls
                        // startScan again on the same instance.
                        if (bleManager == null) bleManager = BleGrilloManager(this, this)
                        bleManager?.startScan()
                        Toast.makeText(this,
                            "Apoye el bastón en el suelo y presione el botón para fijar la Tara de Cero.",
                            Toast.LENGTH_LONG).show()
                    }
                    1 -> {
                        // Input Manual
                        val input = EditText(this).apply {
                            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                                    android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                            setText(String.format(Locale.US, "%.1f", currentHeight))
                        }
                        AlertDialog.Builder(this)
                            .setTitle("Ingresar Cero (Tara) en cm")
                            .setView(input)
                            .setPositiveButton("Guardar") { _, _ ->
                                val valCm = input.text.toString().toDoubleOrNull()
                                if (valCm != null && valCm > 0) {
                                    prefs.edit().putFloat("altura_baston_real", valCm.toFloat()).apply()
                                    Toast.makeText(this,
                                        "Cero fijado en ${String.format(Locale.US, "%.1f", valCm)} cm",
                                        Toast.LENGTH_SHORT).show()
                                }
                            }
                            .setNegativeButton("Cancelar", null)
                            .show()
                    }
                    2 -> {
                        // Writes the same 60 cm used as the fallback when reading the key, so
                        // reset and never-calibrated behave the same.
                        prefs.edit().putFloat("altura_baston_real", 60f).apply()
                        Toast.makeText(this, "Cero restablecido a 60.0 cm", Toast.LENGTH_SHORT).show()
                    }
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // ─── Selección de Plato ──────────────────────────────────────────────────

    private fun showDiscSelectionDialog(prefs: android.content.SharedPreferences, currentDisc: Double) {
        val discos = arrayOf(
            "35.5 cm — Área: ~990 cm² (plato actual)",
            "30.0 cm — Área: ~707 cm² (plato anterior)"
        )
        // Parallel to discos: the list index picks both the label and the stored diameter.
        val valores = BiomassCalculator.AVAILABLE_DISC_DIAMETERS
        // Only an exact 30.0 preselects the second entry; any other stored value, such as 32.0,
        // preselects 35.5 cm.
        val currentIdx = if (currentDisc == BiomassCalculator.DISC_DIAMETER_30_CM) 1 else 0

        AlertDialog.Builder(this)
            .setTitle("Seleccionar plato de medición")
            .setSingleChoiceItems(discos, currentIdx) { dialog, idx ->
                val nuevoDiam = valores[idx]
                // The choice is saved the moment it is tapped, with no separate confirm button.
                prefs.edit().putFloat("active_disc_cm", nuevoDiam.toFloat()).apply()
                Toast.makeText(this,
                    "Plato activo: ${String.format(Locale.US, "%.1f", nuevoDiam)} cm",
                    Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // ─── BleListener Callbacks ───────────────────────────────────────────────

    override fun onConnected() {
        // These callbacks tint the icon directly; the next onResume recomputes it from the
        // adapter's enabled state, not from the connection.
        binding.ivBtIcon.setColorFilter(getColor(R.color.primary_neon))
    }

    override fun onDisconnected() {
        binding.ivBtIcon.setColorFilter(getColor(R.color.on_surface_variant_muted))
    }

    /**
     * Ping timeouts, battery updates and errors are ignored on this screen.
     */
    override fun onPingTimeout() {}

    override fun onMeasurementReceived(rawLaserCm: Double, lat: Double, lon: Double, timestamp: Long, battery: Int) {
        // Only the first reading after capture starts is used; later readings, and the position,
        // timestamp and battery values of every reading, are ignored here. The raw laser value is
        // stored unchanged, so a reading of 58.3 becomes the new zero of 58.3 cm.
        if (isCapturingZeroTare) {
            // The flag is cleared before anything else, so this branch writes the zero at most
            // once per capture request.
            isCapturingZeroTare = false
            bleManager?.disconnect()
            val prefs = getSharedPreferences("grillo_prefs", Context.MODE_PRIVATE)
            prefs.edit().putFloat("altura_baston_real", rawLaserCm.toFloat()).apply()
            vibrate()
            Toast.makeText(this,
                "✓ Cero (Tara) fijado en ${String.format(Locale.US, "%.1f", rawLaserCm)} cm",
                Toast.LENGTH_LONG).show()
        }
    }

    override fun onBatteryUpdated(batteryPct: Int) {}

    override fun onError(message: String) {}

    /**
     * Vibrates once for 100 ms, using VibratorManager on Android 12 and later and the deprecated
     * Vibrator service before that. Any exception is swallowed; the zero value has already been
     * saved by the time this runs.
     */
    private fun vibrate() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                @Suppress("DEPRECATION")
                v.vibrate(100)
            }
        } catch (_: Exception) {}
    }
}
