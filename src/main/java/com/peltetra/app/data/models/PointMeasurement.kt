package com.peltetra.app.data.models

import java.io.Serializable

/**
 * A single georeferenced point measurement inside a sampling session.
 */
data class PointMeasurement(
    val id: Long = 0,
    val sessionId: Long,                 // Linked parent session
    val sequenceOrder: Int,              // Order in which the point was sampled
    val latitude: Double,                // GPS Latitude
    val longitude: Double,               // GPS Longitude
    val rawLaserReadingCm: Double = 0.0, // Raw laser reading in cm
    val compressedHeightCm: Double = 0.0, // Compressed height in cm
    val calculatedKgMsHa: Double = 0.0,  // Estimated DM availability kgMS/Ha
    val status: MeasurementStatus = MeasurementStatus.MEDIDO,
    val clusterColor: String? = null     // Cluster color for k-means grouping
) : Serializable
