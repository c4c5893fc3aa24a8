/*
 * Turns a dialog button click into a call to runGrowthComparison. The activity, both sessions, lot
 * and establishment names, average weight and hectares are fixed when the listener is built. They are
 * forwarded unchanged with the dialog and the clicked button index.
 */
package com.peltetra.app.ui

import android.content.DialogInterface

import com.peltetra.app.data.models.SamplingSession

internal class GrowthComparisonListener(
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
        runGrowthComparison(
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

/** Hands the pair on to the activity's grazing question, which leads to the growth result. */
private fun runGrowthComparison(
    activity: HistoryActivity, sessionA: SamplingSession, sessionB: SamplingSession, lotName: String,
    estName: String, avgWeightKg: Double, hectares: Double, dialog: DialogInterface, which: Int
) {
    dialog.dismiss()
    activity.promptGrazingValidation(sessionA, sessionB, lotName, estName, hectares)
}
