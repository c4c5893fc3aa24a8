/*
 * Saves a new target point count on the session, if it exists, then regenerates the grid on the
 * main thread.
 */
package com.peltetra.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GridSamplingActivity.updateTargetPointCount(newCount: Int?) {
    val session = database.grilloDao().getSessionById(sessionId)
    if (session != null) {
        database.grilloDao().updateSession(session.copy(targetPointCount = newCount ?: session.targetPointCount))
    }
    // This step runs even when no session was found.
    withContext(Dispatchers.Main) {
        regenerateGridWithNewCount()
    }
}
