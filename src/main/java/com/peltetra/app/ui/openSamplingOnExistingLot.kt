/*
 * Opens the sampling screen for a session on an existing lot (a history row's click, or a newly
 * created session), choosing the grid screen for grid (KMZ) items with a point count, the polygon
 * free screen for outlined lots without one and the field measurements screen otherwise.
 */
package com.peltetra.app.ui

import android.content.Intent

internal fun HistoryActivity.openSamplingOnExistingLot(item: SessionHistoryItem, sessionId: Long) {
    // Every screen gets the session id, names and hectares; the grid screen also gets the target
    // points and polygon URI, the polygon free screen the polygon URI. POLYGON_URI carries whatever
    // the lot stores in geoJsonPolygon; for the seeded demo lot, that is the inline KML document.
    if (item.isGridKmz && item.targetPoints > 0) {
        startActivity(Intent(this, GridSamplingActivity::class.java).apply {
            putExtra("SESSION_ID", sessionId); putExtra("ESTABLISHMENT_NAME", item.establishmentName)
            putExtra("LOT_NAME", item.lotName); putExtra("HECTARES", item.hectares)
            putExtra("TARGET_POINTS", item.targetPoints); putExtra("POLYGON_URI", item.polygonUri)
        })
    } else if (item.isGridKmz && item.targetPoints == 0) {
        startActivity(Intent(this, PolygonFreeSamplingActivity::class.java).apply {
            putExtra("SESSION_ID", sessionId); putExtra("ESTABLISHMENT_NAME", item.establishmentName)
            putExtra("LOT_NAME", item.lotName); putExtra("HECTARES", item.hectares)
            putExtra("POLYGON_URI", item.polygonUri)
        })
    } else {
        startActivity(Intent(this, FieldMeasurementsActivity::class.java).apply {
            putExtra("SESSION_ID", sessionId); putExtra("ESTABLISHMENT_NAME", item.establishmentName)
            putExtra("LOT_NAME", item.lotName); putExtra("HECTARES", item.hectares)
        })
    }
}
