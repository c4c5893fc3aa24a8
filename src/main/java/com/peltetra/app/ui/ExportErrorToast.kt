/*
 * Shows a short toast that appends the exception's localized message to a fixed export-error
 * prefix.
 */
package com.peltetra.app.ui

import android.widget.Toast

class ExportErrorToast(
    private val activity: FieldMeasurementsActivity,
    private val e: Exception
) {
    fun run() {
        Toast.makeText(activity, "Error al exportar: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    }
}
