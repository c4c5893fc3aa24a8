/*
 * Splits field points into low, mid and high groups by one-dimensional k-means on
 * calculatedKgMsHa. Only measured points with a positive value take part, and fewer than 20 of
 * them yields null. Seeds come from the 15th, 50th and 85th percentiles of the sorted values. Each
 * pass assigns every point to its nearest centroid and then replaces each centroid with its
 * group's mean. The loop stops when no centroid changes or after 16 passes.
 */
package com.peltetra.app.math

import com.peltetra.app.data.models.MeasurementStatus
import com.peltetra.app.data.models.PointMeasurement

object KMeansClustering {

    /**
     * Realiza clustering de los puntos usando K-Means (K=3).
     * @param points Lista de puntos medidos.
     * @return Resultado con los puntos separados en bajo, medio y alto, o null si hay pocos datos.
     */
    fun processKMeans(points: List<PointMeasurement>): ClusterResult? {
        val measuredPoints = points.filter { it.status == MeasurementStatus.MEDIDO && it.calculatedKgMsHa > 0.0 }
        if (measuredPoints.size < 20) return null

        val values = measuredPoints.map { it.calculatedKgMsHa }.sorted()
        // toInt truncates, so every index stays below size. With 20 values the seeds are at
        // indices 3, 10 and 17.
        val targetSelectionIndices = listOf(0.15, 0.50, 0.85).map { (values.size * it).toInt() }
        var low = values[targetSelectionIndices[0]]
        var mid = values[targetSelectionIndices[1]]
        var high = values[targetSelectionIndices[2]]

        // Anti-collapse fallback
        if (low == high) {
            // Because the values are sorted, equal outer seeds mean the middle seed is equal too.
            // For example, all at 1500 becomes 1350, 1500 and 1650, so low and high start apart.
            low *= 0.90
            high *= 1.10
        }

        var lowResult: List<PointMeasurement> = emptyList()
        var midResult: List<PointMeasurement> = emptyList()
        var highResult: List<PointMeasurement> = emptyList()

        // Execute K-Means clustering (max 16 iterations)
        for (iter in 0 until 16) {
            val nextLow = ArrayList<PointMeasurement>()
            val nextMid = ArrayList<PointMeasurement>()
            val nextHigh = ArrayList<PointMeasurement>()

            measuredPoints.forEach { point ->
                val dLow = kotlin.math.abs(point.calculatedKgMsHa - low)
                val dMid = kotlin.math.abs(point.calculatedKgMsHa - mid)
                val dHigh = kotlin.math.abs(point.calculatedKgMsHa - high)

                val minDist = minOf(dLow, dMid, dHigh)
                // On equal distances the when checks dLow first, then dMid, so ties go to the
                // lower group. The else branch takes a point only when high is strictly nearest.
                when (minDist) {
                    dLow -> nextLow.add(point)
                    dMid -> nextMid.add(point)
                    else -> nextHigh.add(point)
                }
            }

            // An empty group keeps its previous centroid, which avoids dividing by zero and
            // producing NaN.
            val newLow = if (nextLow.isNotEmpty()) nextLow.sumOf { it.calculatedKgMsHa } / nextLow.size else low
            val newMid = if (nextMid.isNotEmpty()) nextMid.sumOf { it.calculatedKgMsHa } / nextMid.size else mid
            val newHigh = if (nextHigh.isNotEmpty()) nextHigh.sumOf { it.calculatedKgMsHa } / nextHigh.size else high

            // Converged when no centroid moved in this iteration
            val converged = newLow == low && newMid == mid && newHigh == high

            low = newLow
            mid = newMid
            high = newHigh

            // Memberships come from the centroids before this pass's update. They match the
            // returned centroids once a pass repeats the same means exactly.
            lowResult = nextLow
            midResult = nextMid
            highResult = nextHigh

            // The break comes after storing results, so the converged pass's groups are returned.
            if (converged) break
        }

        return ClusterResult(
            lowPoints = lowResult,
            midPoints = midResult,
            highPoints = highResult,
            centroidLow = low,
            centroidMid = mid,
            centroidHigh = high
        )
    }
}
