/*
 * Creates a new sampling session on an existing lot, under the given default profile, date and
 * automatic name, then opens the matching sampling screen.
 */
package com.peltetra.app.ui

import com.peltetra.app.data.models.SamplingMode
import com.peltetra.app.data.models.SamplingSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun HistoryActivity.startNewSamplingOnExistingLot(
    item: SessionHistoryItem,
    defaultProfileId: Long,
    dateFormatted: String,
    autoName: String
) {
    // Grid (KMZ) lots are resampled with k-means, the rest with the simplified mode
    val mode = if (item.isGridKmz) SamplingMode.KMEANS else SamplingMode.SIMPLIFICADO
    // The id returned by this insert is the one handed to the sampling screen, and the target
    // point count is copied from the history item.
    val newSessionId = database.grilloDao().insertSession(
        SamplingSession(
            lotId = item.lotId,
            profileId = defaultProfileId,
            date = dateFormatted,
            name = autoName,
            targetPoints = item.targetPoints,
            samplingMode = mode
        )
    )
    // The screen opens only after the insert has finished, and the activity is started on the main
    // thread.
    withContext(Dispatchers.Main) { openSamplingOnExistingLot(item, newSessionId) }
}
