/*
 * Orders point measurements by ascending sequenceOrder, and equal orders compare as zero.
 */
package com.peltetra.app.ui

import com.peltetra.app.data.models.PointMeasurement

class PointSequenceComparator : Comparator<PointMeasurement> {
    override fun compare(first: PointMeasurement, second: PointMeasurement) = compareValues(first.sequenceOrder, second.sequenceOrder)
}
