/*
 * Saves edits made on the history screen by writing back copies of the stored establishment and
 * lot with the new values, then reloads the history on the main thread.
 */
package com.peltetra.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HistoryActivity.saveEditedLot(
    item: SessionHistoryItem,
    newEstName: String,
    newLotName: String,
    newHectares: Double
) {
    try {
        val dao = database.grilloDao()
        // A missing establishment or lot is skipped silently, and the other write still happens.
        dao.getEstablishmentById(item.establishmentId)?.let {
            dao.updateEstablishment(it.copy(name = newEstName))
        }
        dao.getLotById(item.lotId)?.let {
            dao.updateLot(it.copy(name = newLotName, areaHectares = newHectares))
        }
        withContext(Dispatchers.Main) { notifyLotUpdated() }
    } catch (e: Exception) {
        // Any exception skips the reload, even one thrown after the establishment write.
        withContext(Dispatchers.Main) { showSaveError(e) }
    }
}
