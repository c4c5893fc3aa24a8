/*
 * Checks which points processKMeans takes into account, how it splits them into low, mid and high
 * groups, and where it puts the centroids.
 */
package com.peltetra.app.math

import com.peltetra.app.data.models.MeasurementStatus
import com.peltetra.app.data.models.PointMeasurement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class KMeansClusteringTest {
    /**
     * All points share one position and sequence number and differ only in kg MS/ha and status.
     */
    private fun points(kgs: List<Double>, status: MeasurementStatus = MeasurementStatus.MEDIDO) = kgs.map {
        PointMeasurement(sessionId = 1, sequenceOrder = 0, latitude = -34.5, longitude = -60.5, calculatedKgMsHa = it, status = status)
    }

    @Test
    fun onlyTwentyOrMoreMeasuredPositivePointsAreGrouped() {
        val nineteen = points(List(19) { 1000.0 + it })
        // There are 21 points, but one has 0 kg and one was skipped. Only 19 count, too few for
        // grouping, so the result is null.
        assertNull(KMeansClustering.processKMeans(nineteen + points(listOf(0.0)) + points(listOf(3000.0), MeasurementStatus.OMITIDO_SALTAR_PUNTO)))
        // Twenty-one points cycling through 1000, 2000 and 3000 split 7/7/7, with each centroid
        // exactly at its value.
        val r = KMeansClustering.processKMeans(points(List(21) { listOf(1000.0, 2000.0, 3000.0)[it % 3] }))!!
        assertEquals(listOf(7, 7, 7), listOf(r.lowPoints.size, r.midPoints.size, r.highPoints.size))
        assertEquals(listOf(1000.0, 2000.0, 3000.0), listOf(r.centroidLow, r.centroidMid, r.centroidHigh))
    }

    @Test
    fun equalValuesSpreadTheOuterCentroidsTenPercent() {
        // When all points are equal, all of them fall in the mid group, and the outer centroids
        // sit 10% either side of 1500, at 1350 and 1650.
        val r = KMeansClustering.processKMeans(points(List(20) { 1500.0 }))!!
        assertEquals(20, r.midPoints.size)
        assertEquals(1350.0, r.centroidLow, 1e-6)
        assertEquals(1650.0, r.centroidHigh, 1e-6)
    }
}
