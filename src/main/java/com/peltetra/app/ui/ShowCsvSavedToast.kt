/*
 * Shows a long toast confirming the CSV file was saved.
 */
package com.peltetra.app.ui

import android.widget.Toast

fun showCsvSavedToast(activity: GridSamplingActivity) {
    Toast.makeText(activity, "Archivo CSV guardado con éxito.", Toast.LENGTH_LONG).show()
}
