/*
 * Rasterizes sample yields over a field polygon into a coloured ARGB bitmap and returns it with
 * the geographic box it covers. generateKMeansHeatmap sizes the bitmap from the polygon's extent.
 * It then maps each pixel's row and column back to a latitude and longitude and keeps only pixels
 * that isPointInPolygon accepts. For those it interpolates a yield from the nearest samples and
 * picks one of three colours using breakpoints halfway between the cluster centroids. The returned
 * bounding box is what lets HeatmapOverlay place the bitmap on the map.
 */
package com.peltetra.app.geo

import android.graphics.Bitmap
import android.graphics.Color
import com.peltetra.app.data.models.PointMeasurement
import com.peltetra.app.math.ClusterResult
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint

/**
 * Generates a K-Means thermal heatmap bitmap for a polygon field using Inverse Distance Weighting (IDW).
 *
 * Algorithm:
 * 1. Compute polygon bounding box to size the bitmap.
 * 2. For every pixel inside the polygon, calculate the IDW-interpolated yield value
 *    from the nearest samples (k=4).
 * 3. Map the interpolated value to a thermal color using the K-Means centroids as breakpoints.
 * 4. Pixels outside the polygon remain fully transparent.
 */
object HeatmapGenerator {

    fun generateKMeansHeatmap(
        polygonPoints: List<GeoPoint>,
        samples: List<PointMeasurement>,
        clusterResult: ClusterResult
    ): HeatmapResult? {
        // Fewer than three vertices cannot enclose an area, and with no samples there is nothing
        // to interpolate, so both cases return null rather than a blank bitmap.
        if (polygonPoints.size < 3 || samples.isEmpty()) return null

        // Samples at exactly zero latitude or zero longitude, or with a non-positive yield, are
        // left out, and if none remain the result is null.
        val validSamples = samples.filter { it.latitude != 0.0 && it.longitude != 0.0 && it.calculatedKgMsHa > 0.0 }
        if (validSamples.isEmpty()) return null

        // 1. Bounding box
        val minLat = polygonPoints.minOf { it.latitude }
        val maxLat = polygonPoints.maxOf { it.latitude }
        val minLon = polygonPoints.minOf { it.longitude }
        val maxLon = polygonPoints.maxOf { it.longitude }

        // A minimum span keeps a degenerate polygon, with all vertices on one line, from giving a
        // zero divisor in the height ratio and the pixel mapping.
        val latSpan = (maxLat - minLat).coerceAtLeast(0.0001)
        val lonSpan = (maxLon - minLon).coerceAtLeast(0.0001)

        // 2. Bitmap dimensions (fixed 600px wide, height proportional within 300..1200px)
        val bitmapWidth = 600
        // Height follows the ratio of degree spans, clamped to 300..1200: latSpan 0.002 and
        // lonSpan 0.004 give 600 × 0.5 = 300, while latSpan 0.01 and lonSpan 0.002 give 3000, cut
        // to 1200.
        val bitmapHeight = (bitmapWidth * (latSpan / lonSpan)).toInt().coerceAtMost(1200).coerceAtLeast(300)

        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)

        // Color thresholds from centroids
        val lowMidBreak = (clusterResult.centroidLow + clusterResult.centroidMid) / 2.0
        // Each break sits halfway between neighbouring centroids, so centroids 1000, 2000 and 3000
        // give breaks 1500 and 2500.
        val midHighBreak = (clusterResult.centroidMid + clusterResult.centroidHigh) / 2.0

        // Approximate meters per degree (good enough for small fields)
        val latRad = Math.toRadians((minLat + maxLat) / 2.0)
        val metersPerDegLat = 111_320.0
        // A degree of longitude shrinks with the cosine of latitude, so offsets are scaled at the
        // field's middle latitude to make east-west and north-south metres comparable.
        val metersPerDegLon = metersPerDegLat * Math.cos(latRad)

        val k = 4 // IDW neighbors

        // 3. Pixel-by-pixel IDW interpolation
        for (py in 0 until bitmapHeight) {
            // Row 0 is the northern edge, so latitude falls as rows go down, as in screen
            // coordinates; column 0 is the western edge.
            val pixelLat = maxLat - (py.toDouble() / bitmapHeight) * latSpan

            for (px in 0 until bitmapWidth) {
                val pixelLon = minLon + (px.toDouble() / bitmapWidth) * lonSpan

                // Point-in-polygon test (ray casting)
                if (!isPointInPolygon(pixelLat, pixelLon, polygonPoints)) {
                    bitmap.setPixel(px, py, Color.TRANSPARENT)
                    continue
                }

                // Calculate distances to all samples
                val distances = validSamples.map { sample ->
                    val dLat = (pixelLat - sample.latitude) * metersPerDegLat
                    val dLon = (pixelLon - sample.longitude) * metersPerDegLon
                    val dist = dLat * dLat + dLon * dLon // squared distance (avoids sqrt)
                    Pair(dist, sample.calculatedKgMsHa)
                }.sortedBy { it.first }

                // If very close to a sample, use its value directly
                val interpolatedValue = if (distances.isNotEmpty() && distances[0].first < 1.0) {
                    distances[0].second
                } else {
                    // IDW weighted average using k nearest neighbors (using squared distance as proxy for speed)
                    var weightedSum = 0.0
                    var weightSum = 0.0
                    val kActual = k.coerceAtMost(distances.size)
                    for (i in 0 until kActual) {
                        val distSq = distances[i].first
                        // w = 1/d^2 -> using squared distance avoids sqrt computation
                        val weight = 1.0 / distSq.coerceAtLeast(1.0)
                        weightedSum += weight * distances[i].second
                        weightSum += weight
                    }
                    if (weightSum > 0) weightedSum / weightSum else clusterResult.centroidMid
                }

                // 4. Map interpolated value to thermal color
                val color = when {
                    // Values below the first break are red, values below the second are amber, and
                    // the rest are green. All three use alpha 204 so the map tiles show through.
                    interpolatedValue < lowMidBreak -> Color.argb(204, 211, 47, 47)    // Red: Low
                    interpolatedValue < midHighBreak -> Color.argb(204, 251, 192, 45)  // Amber: Medium
                    else -> Color.argb(204, 46, 125, 50)                               // Green: High
                }
                bitmap.setPixel(px, py, color)
            }
        }

        // osmdroid's BoundingBox takes north, east, south and west in that order, which matches
        // the edges used for the pixel mapping.
        val boundingBox = BoundingBox(maxLat, maxLon, minLat, minLon)
        return HeatmapResult(bitmap, boundingBox)
    }

    /**
     * Ray-casting algorithm to test if a point is inside a polygon.
     */
    private fun isPointInPolygon(pointLat: Double, pointLon: Double, polygon: List<GeoPoint>): Boolean {
        var inside = false
        // j trails i by one vertex and starts at the last one, so the edge from the final vertex
        // back to the first closes the ring without a repeated point.
        var j = polygon.size - 1
        for (i in polygon.indices) {
            val xi = polygon[i].longitude
            val yi = polygon[i].latitude
            val xj = polygon[j].longitude
            val yj = polygon[j].latitude

            // This counts crossings of a ray running east from the point: an edge counts only if
            // it straddles the point's latitude and crosses east of the point. The straddle test
            // also ensures yj differs from yi, so the division is never by zero.
            if (((yi > pointLat) != (yj > pointLat)) &&
                (pointLon < (xj - xi) * (pointLat - yi) / (yj - yi) + xi)
            ) {
                inside = !inside
            }
            j = i
        }
        return inside
    }
}
