/*
 * Shows a dialog that estimates how many days a herd can stay on a lot of known area and forage
 * offer, and refreshes the estimate live as inputs change. onCreate builds the views, wires the
 * spinners, text watchers and collapsible sections, then fills default inputs. Every spinner pick
 * or keystroke runs recalculate, which reads the fields, builds AnimalStayParams and passes them
 * to AnimalStayCalculator.calculate with the constructor values. The selected residual height, the
 * selected efficiency and the last result are shared state. The rotational-management popup reads
 * only what the latest recalculate stored.
 */
package com.peltetra.app.ui.dialogs

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import com.peltetra.app.data.models.AnimalStayCalculator
import com.peltetra.app.data.models.AnimalStayParams
import com.peltetra.app.data.models.AnimalStayResult
import com.peltetra.app.databinding.DialogAnimalStayCalculatorBinding
import java.util.Locale

/**
 * hectares, currentKgMsHa, interceptA and slopeB never change after construction; each recalculate
 * passes them unchanged to the calculator, and only the first two are shown in the header.
 */
class AnimalStayCalculatorDialog(
    context: Context,
    private val hectares: Double,
    private val currentKgMsHa: Double,
    private val interceptA: Double = 500.0,
    private val slopeB: Double = 280.0
) : AppCompatDialog(context, androidx.appcompat.R.style.Theme_AppCompat_Dialog) {

    private lateinit var binding: DialogAnimalStayCalculatorBinding
    /**
     * Stays null until the first recalculate; showRotationalManagementDialog does nothing while it
     * is null.
     */
    private var lastResult: AnimalStayResult? = null
    /**
     * These two defaults match the spinners' initial selections (index 1 = 6 cm, index 0 = 70%),
     * so results computed before any spinner callback already use the values the user sees.
     */
    private var selectedRemanenteCm = 6.0
    private var selectedEfficiencyPercent = 70.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DialogAnimalStayCalculatorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Stretches the dialog to the screen width, while its height follows the content.
        window?.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Lot summary header
        binding.tvLotSummary.text = "Lote: ${String.format(Locale.US, "%.2f", hectares)} ha | Oferta: ${String.format(Locale.US, "%.0f", currentKgMsHa)} kg MS/ha"
        setupSpinners()
        setupTextWatchers()
        setupCollapsibles()

        // Initialize interactions
        binding.btnCloseDialog.setOnClickListener { dismiss() }
        binding.btnDone.setOnClickListener { dismiss() }

        // Only opens an informational alert; no report is built or sent here.
        binding.btnShareReport.setOnClickListener {
            AlertDialog.Builder(context)
                .setTitle("⭐ Función Grillo360 Premium")
                .setMessage("La exportación y envío directo del reporte en PDF / WhatsApp está disponible en la versión completa de Grillo360.\n\nEl desglose completo del cálculo permanece siempre gratuito en la sección '¿Cómo se calculó esto?'.")
                .setPositiveButton("Entendido", null)
                .show()
        }

        // Default input values
        binding.etAnimalCount.setText("100")
        binding.etAvgWeight.setText("400")

        binding.btnRotationalManagement.setOnClickListener {
            showRotationalManagementDialog()
        }

        // Guarantees labels are filled from the defaults; an empty intake field falls back to 2.5.
        recalculate()
    }

    private fun setupSpinners() {
        // Spinner 1: Residual Grass Management
        val remanenteOptions = arrayOf(
            "Rasante / Bajo (~3 cm)",
            "Normal / Moderado (~6 cm) [Recomendado]",
            "Alto / Protegido (~10 cm)"
        )
        val remanenteAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, remanenteOptions)
        remanenteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spRemanente.adapter = remanenteAdapter
        binding.spRemanente.setSelection(1) // default to 6cm

        binding.spRemanente.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions must stay in the same order as remanenteOptions; an unexpected
                // position falls back to 6 cm.
                selectedRemanenteCm = when (position) {
                    0 -> 3.0
                    1 -> 6.0
                    2 -> 10.0
                    else -> 6.0
                }
                recalculate()
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        // Spinner 2: Pasture Harvest Efficiency
        val effOptions = arrayOf(
            "Rotativo Diario / Fino (70% eficiencia)",
            "Rotativo Semanal (60% eficiencia)",
            "Continuo / Lote Abierto (50% eficiencia)"
        )
        val effAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, effOptions)
        effAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spEfficiency.adapter = effAdapter
        binding.spEfficiency.setSelection(0) // default to 70%

        binding.spEfficiency.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions must stay in the same order as effOptions; an unexpected position
                // falls back to 70%.
                selectedEfficiencyPercent = when (position) {
                    0 -> 70.0
                    1 -> 60.0
                    2 -> 50.0
                    else -> 70.0
                }
                recalculate()
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
    }

    private fun setupTextWatchers() {
        val watcher = object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // One watcher instance serves all four fields, so any keystroke in any of them
            // recomputes everything immediately.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                recalculate()
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        }

        binding.etAnimalCount.addTextChangedListener(watcher)
        binding.etAvgWeight.addTextChangedListener(watcher)
        binding.etIntakePercent.addTextChangedListener(watcher)
        binding.etCustomRemanenteCm.addTextChangedListener(watcher)
    }

    private fun setupCollapsibles() {
        // Calculation breakdown toggle
        binding.btnToggleBreakdown.setOnClickListener {
            // Toggles by checking the current visibility; GONE also frees the section's space in
            // the layout.
            if (binding.layoutBreakdownContent.visibility == View.VISIBLE) {
                binding.layoutBreakdownContent.visibility = View.GONE
                binding.btnToggleBreakdown.text = "▼ ¿Cómo se calculó esto? (Ver fórmulas)"
            } else {
                binding.layoutBreakdownContent.visibility = View.VISIBLE
                binding.btnToggleBreakdown.text = "▲ Ocultar fórmulas de cálculo"
            }
        }

        // Advanced settings toggle
        binding.btnToggleAdvanced.setOnClickListener {
            if (binding.layoutAdvancedContent.visibility == View.VISIBLE) {
                binding.layoutAdvancedContent.visibility = View.GONE
                binding.btnToggleAdvanced.text = "⚙ Configuración Avanzada (Consumo % / Perfil)"
            } else {
                binding.layoutAdvancedContent.visibility = View.VISIBLE
                binding.btnToggleAdvanced.text = "⚙ Ocultar Configuración Avanzada"
            }
        }
    }

    private fun recalculate() {
        // Blank or non-numeric input becomes 0 for count and weight, so a half-typed field still
        // produces a result.
        val count = binding.etAnimalCount.text.toString().toIntOrNull() ?: 0
        val weight = binding.etAvgWeight.text.toString().toDoubleOrNull() ?: 0.0
        val intakePercent = binding.etIntakePercent.text.toString().toDoubleOrNull() ?: 2.5

        // Compute actual residual target
        val customRemanenteStr = binding.etCustomRemanenteCm.text.toString().trim()
        // A parseable custom height overrides the spinner, e.g. "8" gives 8.0 cm; blank or
        // unparseable text such as "8,5" uses the spinner value.
        val activeRemanenteCm = if (customRemanenteStr.isNotEmpty()) {
            customRemanenteStr.toDoubleOrNull() ?: selectedRemanenteCm
        } else {
            selectedRemanenteCm
        }

        // Create params
        val params = AnimalStayParams(
            count,
            weight,
            activeRemanenteCm,
            intakePercent,
            selectedEfficiencyPercent
        )

        // Perform calculations
        val res = AnimalStayCalculator.calculate(
            params,
            hectares,
            currentKgMsHa,
            interceptA,
            slopeB
        )
        // Kept so the rotational dialog can reuse the stay length without recomputing.
        lastResult = res

        // Update labels
        binding.tvResultDays.text = "${String.format(Locale.US, "%.1f", res.stayDays)} Días"
        binding.tvExitDate.text = "Fecha sugerida de salida: ${res.estimatedExitDateFormatted}"
        binding.tvUsableKgTotal.text = "Oferta usable total: ${String.format(Locale.US, "%.0f", res.usableTotalKgMs)} kg MS"
        binding.tvStockingRate.text = "Carga animal: ${String.format(Locale.US, "%.2f", res.ugPerHa)} UG/ha"

        // Update breakdown content
        binding.tvBreakdownText.text = res.formulasBreakdown
    }

    private fun showRotationalManagementDialog() {
        val res = lastResult ?: return
        // Unlike recalculate, an unreadable count here falls back to 100, not 0.
        val count = binding.etAnimalCount.text.toString().toIntOrNull() ?: 100

        // Define rotation target (1 day for Daily, 7 days for Weekly/Continuous)
        val occupationDays = if (selectedEfficiencyPercent >= 68.0) 1.0 else 7.0

        // Paddocks equal stay days divided by occupation days, not rounded, with a floor of 1.
        // Example: 14 stay days at 60% gives 14 / 7 = 2 paddocks; at 70%, 14.5 stay days gives
        // 14.5 paddocks.
        val nPaddocks = if (res.stayDays > 0) {
            (res.stayDays / occupationDays).coerceAtLeast(1.0)
        } else 1.0

        // With nPaddocks at least 1 the paddock never exceeds the lot; 10 ha over 2 paddocks gives
        // 5 ha each.
        val paddockSize = if (nPaddocks > 0) hectares / nPaddocks else hectares
        // Example: 100 head on a 5 ha paddock gives 20 head/ha; a zero-size paddock shows 0.
        val flashAnimalsHa = if (paddockSize > 0) count / paddockSize else 0.0

        // occupationDays.toInt() prints as 1 or 7, matching the branch chosen above.
        val msg = "• Tamaño de parcela: ${String.format(Locale.US, "%.2f", paddockSize)} ha por cambio\n" +
                  "• Días de permanencia por parcela: ${occupationDays.toInt()} día(s) de ocupación\n" +
                  "• Carga instantánea: ${String.format(Locale.US, "%.1f", flashAnimalsHa)} cabezas/ha\n\n" +
                  "RECOMENDACIÓN DE REMANENTE:\n" +
                  "Retirar los animales al llegar a los 6 cm de pasto para no castigar la corona y asegurar un rebrote rápido y con fuerza."

        AlertDialog.Builder(context)
            .setTitle("Manejo Rotativo")
            .setMessage(msg)
            .setPositiveButton("Cerrar", null)
            .show()
    }
}
