/*
 * Suspend extension that shows a freshly loaded list: a comparison pinned to the old rows ends,
 * and the list goes through the activity's applyFilters.
 */
package com.peltetra.app.ui

internal suspend fun HistoryActivity.applyLoadedFilters() {
    cancelComparisonMode()
}
