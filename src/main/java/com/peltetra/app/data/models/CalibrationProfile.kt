/*
 * A named calibration whose intercept and slope defaults differ from the calculator's 500 and 280.
 */
package com.peltetra.app.data.models

import com.peltetra.app.math.BiomassCalculator
import java.io.Serializable

data class CalibrationProfile(
    val id: Long = 0,
    val name: String,
    val interceptA: Double = 150.0,
    val slopeB: Double = 130.0,
    val isDefault: Boolean = false,
    val discDiameterCm: Double = BiomassCalculator.DISC_DIAMETER_35_5_CM
) : Serializable
