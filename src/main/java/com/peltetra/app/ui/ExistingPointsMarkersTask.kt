/*
 * Refreshes the activity's metrics, then places a marker labelled with sequence order and
 * compressed height for each given point.
 */
package com.peltetra.app.ui

import com.peltetra.app.data.models.PointMeasurement

class ExistingPointsMarkersTask(
    private val activity: FieldMeasurementsActivity,
    private val existingPoints: List<PointMeasurement>
) {
    fun run() {
        activity.updateMetricsUI()
        // A point gets no marker if either its latitude or its longitude is exactly 0.0.
        existingPoints.forEach { m ->
            if (m.latitude != 0.0 && m.longitude != 0.0) {
                activity.addMeasurementMarkerOnMap(m.latitude, m.longitude, m.sequenceOrder, m.compressedHeightCm)
            }
        }
    }
}
