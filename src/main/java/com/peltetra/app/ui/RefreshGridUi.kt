/*
 * Refreshes metrics, then grid marker state, as one suspend call.
 */
package com.peltetra.app.ui

suspend fun GridSamplingActivity.refreshGridUi() {
    updateMetricsUI()
    updateGridMarkersState()
}
