/*
 * Herd and grazing inputs for AnimalStayCalculator, defaulting to 100 animals of 400 kg.
 */
package com.peltetra.app.data.models

data class AnimalStayParams(
    val animalCount: Int = 100,
    val avgWeightKg: Double = 400.0,
    val remanenteCm: Double = 6.0,
    val intakePercent: Double = 2.5,
    val efficiencyPercent: Double = 70.0
)
