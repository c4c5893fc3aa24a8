/*
 * Recomputes a session's stored averages from every point it holds: the average compressed height,
 * the average kg MS/ha and that average times the lot's hectares as the total offer. The field,
 * grid and polygon screens run it after each saved point; a missing session is left alone.
 * Recomputes run one at a time, so the last to write has read every point saved before it.
 */
package com.peltetra.app.data.db

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private val averagesLock = Mutex()

suspend fun GrilloDao.storeSessionAverages(sessionId: Long, hectares: Double): Unit = averagesLock.withLock {
    val allPoints = getPointsBySession(sessionId)
    val count = allPoints.size
    val avgHeight = if (count > 0) allPoints.map { it.compressedHeightCm }.average() else 0.0
    val avgKgMsHa = if (count > 0) allPoints.map { it.calculatedKgMsHa }.average() else 0.0

    getSessionById(sessionId)?.let { existing ->
        updateSession(
            existing.copy(
                avgCompressedHeightCm = avgHeight,
                avgAvailabilityKgMsHa = avgKgMsHa,
                totalOfferKgMs = avgKgMsHa * hectares
            )
        )
    }
}
