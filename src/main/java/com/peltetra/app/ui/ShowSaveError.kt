/*
 * Shows a short toast with the exception's localized message after the save-error text.
 */
package com.peltetra.app.ui

import android.widget.Toast

internal suspend fun HistoryActivity.showSaveError(e: Exception) {
    Toast.makeText(this, "Error al guardar: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
}
