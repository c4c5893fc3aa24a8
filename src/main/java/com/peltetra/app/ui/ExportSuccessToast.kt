/*
 * When run is called, shows a long toast telling the user the file export succeeded.
 */
package com.peltetra.app.ui

import android.widget.Toast

class ExportSuccessToast(private val activity: FieldMeasurementsActivity) {
    fun run() {
        Toast.makeText(activity, "Archivo exportado correctamente.", Toast.LENGTH_LONG).show()
    }
}
