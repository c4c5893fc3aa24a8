/*
 * Estimates how long a herd can graze a paddock. Dry-matter intake per animal and per herd is
 * computed first, then the expected residual from a linear height model, then usable forage after
 * efficiency, and finally the days until the herd eats that forage. Everything goes into an
 * AnimalStayResult with an exit date counted from the current clock and a text breakdown of each
 * step. No state is kept between calls.
 */
package com.peltetra.app.data.models

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object AnimalStayCalculator {

    /**
     * Worked example: the default interceptA 500 and slopeB 280 give a 6 cm residual of 2180 kg
     * MS/ha; with 100 head of 400 kg at 2.5%, 3180 kg MS/ha, 70% efficiency and 10 ha, herd intake
     * is 1000 kg/day, usable forage is 7000 kg, the stay is 7.0 days and the load is 10 UG/ha.
     */
    fun calculate(
        params: AnimalStayParams,
        hectares: Double,
        currentKgMsHa: Double,
        interceptA: Double = 500.0,
        slopeB: Double = 280.0
    ): AnimalStayResult {
        // Non-positive area, head count or weight fall back to 1 ha, 1 head and 400 kg, so the
        // per-hectare load never divides by zero.
        val ha = if (hectares <= 0.0) 1.0 else hectares
        val cabezas = if (params.animalCount > 0) params.animalCount else 1
        val pesoKg = if (params.avgWeightKg <= 0.0) 400.0 else params.avgWeightKg
        // Intake, efficiency and residual height are used as given, with no fallback.
        val consPct = params.intakePercent
        val eficPct = params.efficiencyPercent
        val remCm = params.remanenteCm

        // 1. Consumo individual diario (kg MS/animal/día)
        val consIndivKgMs = pesoKg * (consPct / 100.0)

        // 2. Consumo total diario del rodeo (kg MS/día)
        val consRodeoKgMs = consIndivKgMs * cabezas

        // 3. Remanente esperado en kg MS/ha
        val remanenteKgMsHa = (interceptA + (remCm * slopeB)).coerceAtLeast(0.0)

        // 4. Materia seca usable por hectárea (kg MS/ha)
        val msUsablePorHa = ((currentKgMsHa - remanenteKgMsHa).coerceAtLeast(0.0) * (eficPct / 100.0))

        // 5. Materia seca usable total (kg MS)
        val msUsableTotal = msUsablePorHa * ha

        // 6. Días de permanencia (días)
        val diasPermanencia = if (consRodeoKgMs > 0.0) (msUsableTotal / consRodeoKgMs) else 0.0

        // 7. Carga aproximada (UG/ha)
        val cargaUgHa = (cabezas.toDouble() * pesoKg / 400.0) / ha

        // Cálculo de fecha estimada de salida
        val ahora = Calendar.getInstance()
        // toInt truncates the fractional days, so a stay of 7.9 days moves the exit date by only 7
        // days from the current time.
        ahora.add(Calendar.DAY_OF_YEAR, diasPermanencia.toInt())
        val fechaFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val fechaSalida = fechaFormat.format(ahora.time)

        // Desglose de fórmulas
        val p1 = "• Consumo individual: ${String.format(Locale.US, "%.1f", pesoKg)} kg × (${consPct}% / 100) = ${String.format(Locale.US, "%.2f", consIndivKgMs)} kg MS/animal/día\n"
        // Numbers are formatted with Locale.US so they always use a decimal point, but interceptA,
        // slopeB and the percentages print through default toString at full precision.
        val p2 = "• Consumo rodeo: ${String.format(Locale.US, "%.2f", consIndivKgMs)} kg × $cabezas cabezas = ${String.format(Locale.US, "%.1f", consRodeoKgMs)} kg MS/día\n"
        val p3 = "• Remanente (${String.format(Locale.US, "%.1f", remCm)} cm): $interceptA + ($slopeB × ${remCm}) = ${String.format(Locale.US, "%.0f", remanenteKgMsHa)} kg MS/ha\n"
        val p4 = "• MS usable/ha: (${String.format(Locale.US, "%.0f", currentKgMsHa)} - ${String.format(Locale.US, "%.0f", remanenteKgMsHa)}) × (${eficPct}%) = ${String.format(Locale.US, "%.0f", msUsablePorHa)} kg MS/ha\n"
        val p5 = "• MS usable total: ${String.format(Locale.US, "%.0f", msUsablePorHa)} × ${String.format(Locale.US, "%.2f", ha)} ha = ${String.format(Locale.US, "%.0f", msUsableTotal)} kg MS\n"
        val p6 = "• Días de permanencia: ${String.format(Locale.US, "%.0f", msUsableTotal)} / ${String.format(Locale.US, "%.1f", consRodeoKgMs)} = ${String.format(Locale.US, "%.1f", diasPermanencia)} días"

        val breakdown = p1 + p2 + p3 + p4 + p5 + p6

        return AnimalStayResult(
            individualIntakeKgMs = consIndivKgMs,
            totalRodeoIntakeKgMs = consRodeoKgMs,
            remanenteKgMsHa = remanenteKgMsHa,
            usableKgMsHa = msUsablePorHa,
            usableTotalKgMs = msUsableTotal,
            stayDays = diasPermanencia,
            ugPerHa = cargaUgHa,
            estimatedExitDateFormatted = fechaSalida,
            formulasBreakdown = breakdown
        )
    }
}
