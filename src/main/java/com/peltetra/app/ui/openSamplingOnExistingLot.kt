/*
 * Opens the sampling screen for a newly created session on an existing lot, choosing the grid
 * screen for grid (KMZ) items with a point count, the polygon free screen for outlined lots
 * without one and the field measurements screen otherwise, as a history row's click does.
 */
package com.peltetra.app.ui

import android.content.Intent

internal fun HistoryActivity.openSamplingOnExistingLot(item: SessionHistoryItem, newSessionId: Long) {
    // Every screen gets the session id, names and hectares; the grid screen also gets the target
    // points and polygon URI, the polygon free screen the polygon URI.
    if (item.isGridKmz && item.targetPoints > 0) {
        startActivity(Intent(this, GridSamplingActivity::class.java).apply {
            putExtra("SESSION_ID", newSessionId); putExtra("ESTABLISHMENT_NAME", item.establishmentName)
            putExtra("LOT_NAME", item.lotName); putExtra("HECTARES", item.hectares)
            putExtra("TARGET_POINTS", item.targetPoints); putExtra("POLYGON_URI", item.polygonUri)
        })
    } else if (item.isGridKmz) {
        startActivity(Intent(this, PolygonFreeSamplingActivity::class.java).apply {
            putExtra("SESSION_ID", newSessionId); putExtra("ESTABLISHMENT_NAME", item.establishmentName)
            putExtra("LOT_NAME", item.lotName); putExtra("HECTARES", item.hectares)
            putExtra("POLYGON_URI", item.polygonUri)
        })
    } else {
        startActivity(Intent(this, FieldMeasurementsActivity::class.java).apply {
            putExtra("SESSION_ID", newSessionId); putExtra("ESTABLISHMENT_NAME", item.establishmentName)
            putExtra("LOT_NAME", item.lotName); putExtra("HECTARES", item.hectares)
        })
    }
}
