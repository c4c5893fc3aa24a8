/*
 * Shows a short toast with the save failure's localized exception message.
 */
package com.peltetra.app.ui

import android.widget.Toast

fun showCsvSaveErrorToast(activity: GridSamplingActivity, e: Exception) {
    Toast.makeText(activity, "Error al guardar: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
}
