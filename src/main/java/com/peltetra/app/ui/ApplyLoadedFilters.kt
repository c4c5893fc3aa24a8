/*
 * Suspend extension that delegates directly to the activity's applyFilters.
 */
package com.peltetra.app.ui

internal suspend fun HistoryActivity.applyLoadedFilters() {
    applyFilters()
}
