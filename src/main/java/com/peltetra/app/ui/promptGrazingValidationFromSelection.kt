/*
 * Passes two selected sessions to the grazing-validation prompt, with lot, establishment and
 * hectares taken from the chosen history item.
 */
package com.peltetra.app.ui

import com.peltetra.app.data.models.SamplingSession

internal fun HistoryActivity.promptGrazingValidationFromSelection(
    sessionA: SamplingSession,
    sessionB: SamplingSession,
    base: SessionHistoryItem
) {
    promptGrazingValidation(sessionA, sessionB, base.lotName, base.establishmentName, base.hectares)
}
