/*
 * Deletes a session's points first and then its session row. After that, on the main thread, it
 * shows a confirmation toast and reloads the history.
 */
package com.peltetra.app.ui

import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HistoryActivity.deleteSession(item: SessionHistoryItem) {
    database.grilloDao().deletePointsBySessionId(item.sessionId)
    database.grilloDao().deleteSessionById(item.sessionId)

    withContext(Dispatchers.Main) {
        Toast.makeText(this@deleteSession, "Muestreo eliminado.", Toast.LENGTH_SHORT).show()
        loadHistory()
    }
}
