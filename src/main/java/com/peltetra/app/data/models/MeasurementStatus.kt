/*
 * Two possible outcomes for a sampled point; PointMeasurement defaults to MEDIDO.
 */
package com.peltetra.app.data.models

enum class MeasurementStatus {
    MEDIDO,
    OMITIDO_SALTAR_PUNTO
}
