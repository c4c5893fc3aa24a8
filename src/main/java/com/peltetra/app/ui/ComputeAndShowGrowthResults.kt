/*
 * Estimates pasture growth between two sampling sessions and shows it in a dialog. The change in
 * availability from session A to session B is taken first; when the lot was grazed, the dry matter
 * eaten by the herd per hectare is added back. The result is divided by the elapsed days to give a
 * daily rate. The report text is built in the caller's context, and only the dialog is shown on
 * Dispatchers.Main; closing it calls cancelComparisonMode.
 */
package com.peltetra.app.ui

import androidx.appcompat.app.AlertDialog

import com.peltetra.app.data.models.SamplingSession

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HistoryActivity.computeAndShowGrowthResults(
    sessionA: SamplingSession,
    sessionB: SamplingSession,
    avgWeightKg: Double,
    isGrazed: Boolean,
    heads: Int,
    occupationDays: Int,
    hectares: Double,
    daysBetween: Double,
    lotName: String
) {
    val availA = sessionA.avgAvailabilityKgMsHa
    val availB = sessionB.avgAvailabilityKgMsHa
    // Positive when session B has more forage than session A, e.g. 1800 - 1500 = +300 kg MS/ha.
    val remainingDiff = availB - availA

    // Daily dry-matter intake per head: 3% of live weight
    val dmPerHeadKg = avgWeightKg * 0.03
    // Example: 50 heads x (450 x 0.03 = 13.5 kg) x 4 days = 2700 kg. When not grazed this is 0, so
    // heads and occupationDays have no effect.
    val totalConsumptionKg = if (isGrazed) heads * dmPerHeadKg * occupationDays else 0.0
    // Hectares of zero or less give 0 here instead of dividing, so the consumption correction
    // drops out.
    val consumptionPerHaKg = if (isGrazed && hectares > 0.0) totalConsumptionKg / hectares else 0.0

    // Eaten forage is added back because the remaining difference leaves out what the herd
    // removed, e.g. 2700 kg over 10 ha = 270, and +300 + 270 = 570 kg MS/ha.
    val netDiffKgHa = if (isGrazed) remainingDiff + consumptionPerHaKg else remainingDiff
    // Example: 570 / 14 days ≈ 40.7 kg MS/ha/day.
    val growthRateKgHaDay = netDiffKgHa / daysBetween

    val totalGrossGrowth = netDiffKgHa
    // Whole-lot total, e.g. 10 ha x 570 = 5700 kg MS.
    val totalKgAccumulated = hectares * totalGrossGrowth

    // Whole days print without decimals (14 gives "14"); fractional days keep one decimal (13.5
    // gives "13.5").
    val daysDisplayFormatted =
        if (daysBetween % 1.0 == 0.0) {
            daysBetween.toInt().toString()
        } else {
            String.format(Locale.US, "%.1f", daysBetween)
        }

    val sb = StringBuilder()
    sb.append("Período: ${sessionA.dateTimeFormatted} a ${sessionB.dateTimeFormatted}\n")
    sb.append("• Días del intervalo: $daysDisplayFormatted días (tiempo entre mediciones)\n")
    if (isGrazed) {
        sb.append("• Días de ocupación/pastoreo: $occupationDays días con hacienda\n")
        sb.append("• Rodeo: $heads cabezas x ${avgWeightKg.toInt()} kg (3% PV/día)\n")
    } else {
        sb.append("• Condición: En Descanso / Clausura (Sin animales)\n")
    }
    sb.append("• Superficie del lote: ${String.format(Locale.US, "%.1f", hectares)} ha\n\n")
    sb.append("• Oferta Inicial: ${sessionA.avgAvailabilityKgMsHa.toInt()} kg MS/ha\n")
    sb.append("• Oferta Final: ${sessionB.avgAvailabilityKgMsHa.toInt()} kg MS/ha\n")
    // toInt truncates toward zero, and "+" is prefixed only for non-negative values.
    sb.append("• Diferencial Remanente: ${if (remainingDiff >= 0.0) "+" else ""}${remainingDiff.toInt()} kg MS/ha\n")
    if (isGrazed) {
        sb.append("• Consumo Animal Extraído: ${totalConsumptionKg.toInt()} kg MS (${consumptionPerHaKg.toInt()} kg/ha)\n")
        sb.append("• Crecimiento Bruto Total: ${if (totalGrossGrowth >= 0.0) "+" else ""}${totalGrossGrowth.toInt()} kg MS/ha\n")
        sb.append(
            "\n➔ Tasa de Crecimiento Real (TCP): ${String.format(
                Locale.US,
                "%.1f",
                growthRateKgHaDay
            )} kg MS/ha/día\n"
        )
    } else {
        // Same value as growthRateKgHaDay, because netDiffKgHa equals remainingDiff when the lot
        // was not grazed.
        sb.append("\n➔ Tasa de Crecimiento (TCP): ${String.format(
            Locale.US,
            "%.1f",
            netDiffKgHa / daysBetween
        )} kg MS/ha/día\n")
    }
    sb.append("➔ Acumulación Total del Lote: ${totalKgAccumulated.toInt()} kg MS")

    val message = sb.toString()

    // The dialog is built and shown on the main thread.
    withContext(Dispatchers.Main) {
        AlertDialog
            .Builder(this@computeAndShowGrowthResults)
            .setTitle("Análisis de Crecimiento - $lotName")
            .setMessage(message)
            .setPositiveButton("Cerrar") { _, _ ->
        cancelComparisonMode()
            }.show()
    }
}
