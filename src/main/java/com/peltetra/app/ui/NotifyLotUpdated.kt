/*
 * Shows an "updated" toast, then reloads the history list.
 */
package com.peltetra.app.ui

import android.widget.Toast

internal suspend fun HistoryActivity.notifyLotUpdated() {
    Toast.makeText(this, "Datos actualizados.", Toast.LENGTH_SHORT).show()
    loadHistory()
}
