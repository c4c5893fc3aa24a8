/*
 * Opens the sampling screen for a newly created session on an existing lot, choosing the grid
 * screen for grid (KMZ) items and the field measurements screen otherwise.
 */
package com.peltetra.app.ui

import android.content.Intent

internal fun HistoryActivity.openSamplingOnExistingLot(item: SessionHistoryItem, newSessionId: Long) {
    // Both screens get the session id, names and hectares, but only the grid screen also gets the
    // target points and polygon URI.
    if (item.isGridKmz) {
        startActivity(Intent(this, GridSamplingActivity::class.java).apply {
            putExtra("SESSION_ID", newSessionId); putExtra("ESTABLISHMENT_NAME", item.establishmentName)
            putExtra("LOT_NAME", item.lotName); putExtra("HECTARES", item.hectares)
            putExtra("TARGET_POINTS", item.targetPoints); putExtra("POLYGON_URI", item.polygonUri)
        })
    } else {
        startActivity(Intent(this, FieldMeasurementsActivity::class.java).apply {
            putExtra("SESSION_ID", newSessionId); putExtra("ESTABLISHMENT_NAME", item.establishmentName)
            putExtra("LOT_NAME", item.lotName); putExtra("HECTARES", item.hectares)
        })
    }
}
