/*
 * Output of AnimalStayCalculator: intake, residual and usable forage, stay days and load, plus a
 * preformatted date and formula text.
 */
package com.peltetra.app.data.models

data class AnimalStayResult(
    val individualIntakeKgMs: Double,
    val totalRodeoIntakeKgMs: Double,
    val remanenteKgMsHa: Double,
    val usableKgMsHa: Double,
    val usableTotalKgMs: Double,
    val stayDays: Double,
    val ugPerHa: Double,
    val estimatedExitDateFormatted: String,
    val formulasBreakdown: String
)
