package com.peltetra.app.math

import com.peltetra.app.data.models.PointMeasurement

/**
 * Holds the three groups from processKMeans and each group's final mean kg MS/ha centroid. Any
 * group may be empty.
 */
data class ClusterResult(
    val lowPoints: List<PointMeasurement>,
    val midPoints: List<PointMeasurement>,
    val highPoints: List<PointMeasurement>,
    val centroidLow: Double,
    val centroidMid: Double,
    val centroidHigh: Double
)
