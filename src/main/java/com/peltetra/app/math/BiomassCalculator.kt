/*
 * Turns a distance reading into forage figures in three steps that callers chain in order.
 * calculateAlturaPasto compares the reading with a tare distance to get an equivalent grass
 * height. calculateBiomassKgMsHa maps that height to kg MS/ha through a calibration profile's
 * linear intercept and slope. calculateTotalOfferKgMs scales a per-hectare average by an area.
 * discAreaCm2 is a separate helper for the listed disc sizes.
 */
package com.peltetra.app.math

import com.peltetra.app.data.models.CalibrationProfile
import kotlin.math.PI
import kotlin.math.pow

object BiomassCalculator {
    // Diámetros de disco disponibles.
    const val DISC_DIAMETER_35_5_CM = 35.5
    const val DISC_DIAMETER_30_CM = 30.0
    val AVAILABLE_DISC_DIAMETERS = listOf(DISC_DIAMETER_35_5_CM, DISC_DIAMETER_30_CM)

    // Altura del bastón en cm.
    const val ALTURA_BASTON_CM = 60.0

    // Offset de la chaveta en cm, sumado a la altura del pasto calculada.
    const val OFFSET_CHAVETA_CM = 1.66

    /**
     * Circle area from the diameter. For example, 30 cm gives π·15² ≈ 706.86 cm², and 35.5 cm
     * gives π·17.75² ≈ 989.80 cm².
     */
    fun discAreaCm2(diameterCm: Double): Double = PI * (diameterCm / 2.0).pow(2.0)

    /**
     * Calcula biomasa en kg MS/ha a partir de la altura equivalente del pasto.
     * @param alturaPastoCm Altura equivalente del pasto.
     * @param profile Perfil de calibración activo.
     */
    fun calculateBiomassKgMsHa(
        alturaPastoCm: Double,
        profile: CalibrationProfile
    ): Double {
        val biomass = (profile.interceptA + (profile.slopeB * alturaPastoCm))
        // Negative linear results are clamped to zero, so a negative intercept never yields
        // negative biomass. For example, interceptA -200, slopeB 50 and height 3 give -50, which
        // returns 0.0.
        return if (biomass < 0.0) 0.0 else biomass
    }

    /**
     * Altura equivalente del pasto se obtiene comparando la distancia de tara con la medición actual.
     * Si la diferencia entre la tara y la medición actual no supera 0.05 cm, la altura equivalente es 0.
     * Si la supera, se calcula mediante:
     *
     * alturaPastoCm = taraDistanceCm - distanceCm + OFFSET_CHAVETA_CM
     *
     * @param distanceCm Distancia actual medida, en cm.
     * @param taraDistanceCm Distancia de tara, en cm.
     */
    fun calculateAlturaPasto(
        distanceCm: Double,
        taraDistanceCm: Double
    ): Double {
        val altura = taraDistanceCm - distanceCm
        // The threshold is strict, so a difference of exactly 0.05 or a reading above the tare
        // returns 0.0. For example, tare 20 and distance 12 give 8, which returns 9.66.
        return if (altura > 0.05) altura + OFFSET_CHAVETA_CM else 0.0
    }

    /**
     * Calcula la oferta total de forraje en kg MS en base al promedio del lote y su área.
     * @param avgKgMsHa Promedio del lote en kg MS/ha.
     * @param areaHectares Área en hectáreas.
     */
    fun calculateTotalOfferKgMs(
        avgKgMsHa: Double,
        areaHectares: Double
    ): Double {
        // Nothing is clamped or validated here. For example, 2000 kg MS/ha over 3.5 ha gives 7000.
        return avgKgMsHa * areaHectares
    }
}
