/*
 * One row of the history list: a stored session with its lot and establishment, as loadHistory
 * builds it. isSelected is the only mutable field; the growth comparison mode sets it.
 */
package com.peltetra.app.ui

data class SessionHistoryItem(
    val sessionId: Long,
    val establishmentId: Long,
    val lotId: Long,
    val establishmentName: String,
    val lotName: String,
    val hectares: Double,
    val dateTimeStr: String,
    val totalMeasurements: Int,
    val avgKgMsHa: Double,
    val isGridKmz: Boolean,
    val polygonUri: String?,
    val targetPoints: Int,
    val hasPreviousSession: Boolean,
    var isSelected: Boolean = false
)
