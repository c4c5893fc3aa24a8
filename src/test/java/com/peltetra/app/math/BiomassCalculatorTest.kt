/*
 * Checks BiomassCalculator's linear biomass formula, the total offer for an area, and the disc
 * area.
 */
package com.peltetra.app.math

import com.peltetra.app.data.models.CalibrationProfile
import org.junit.Assert.assertEquals
import org.junit.Test

class BiomassCalculatorTest {
    @Test
    fun biomassIsLinearAndNeverNegative() {
        // 150 + 130 × 10 = 1450.
        assertEquals(1450.0, BiomassCalculator.calculateBiomassKgMsHa(10.0, CalibrationProfile(name = "p", interceptA = 150.0, slopeB = 130.0)), 1e-9)
        // -200 + 50 × 3 = -50, which is returned as 0.
        assertEquals(0.0, BiomassCalculator.calculateBiomassKgMsHa(3.0, CalibrationProfile(name = "p", interceptA = -200.0, slopeB = 50.0)), 0.0)
    }

    @Test
    fun totalOfferScalesByAreaAndDiscAreaIsTheCircle() {
        // 2000 kg MS/ha × 3.5 ha = 7000 kg MS.
        assertEquals(7000.0, BiomassCalculator.calculateTotalOfferKgMs(2000.0, 3.5), 1e-9)
        // π × 15² ≈ 706.86 cm² for a 30 cm diameter.
        assertEquals(706.86, BiomassCalculator.discAreaCm2(30.0), 0.01)
        assertEquals(989.80, BiomassCalculator.discAreaCm2(35.5), 0.01)
    }
}
