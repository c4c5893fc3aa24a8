/*
 * Turns a dialog button click into a call to saveEditedSession. The three text inputs, the list
 * position, the activity, both sessions, the lot and establishment names, average weight and hectares are
 * captured when the listener is built. They are passed on unchanged, together with the clicked
 * dialog and button index.
 */
package com.peltetra.app.ui

import android.content.DialogInterface
import android.widget.EditText

import com.peltetra.app.data.models.SamplingSession

internal class SaveEditedSessionListener(
    private val nameInput: EditText,
    private val areaInput: EditText,
    private val headsInput: EditText,
    private val position: Int,
    private val activity: HistoryActivity,
    private val sessionA: SamplingSession,
    private val sessionB: SamplingSession,
    private val lotName: String,
    private val estName: String,
    private val avgWeightKg: Double,
    private val hectares: Double
) : DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface,
        which: Int
    ) {
        saveEditedSession(
            nameInput,
            areaInput,
            headsInput,
            position,
            activity,
            sessionA,
            sessionB,
            lotName,
            estName,
            avgWeightKg,
            hectares,
            dialog,
            which
        )
    }
}

/** Hands the edited lot name and area on to the activity's grazing question for the same pair. */
private fun saveEditedSession(
    nameInput: EditText, areaInput: EditText, headsInput: EditText, position: Int,
    activity: HistoryActivity, sessionA: SamplingSession, sessionB: SamplingSession, lotName: String,
    estName: String, avgWeightKg: Double, hectares: Double, dialog: DialogInterface, which: Int
) {
    dialog.dismiss()
    val name = nameInput.text.toString().trim().ifBlank { lotName }
    activity.promptGrazingValidation(sessionA, sessionB, name, estName, areaInput.text.toString().toDoubleOrNull() ?: hectares)
}
