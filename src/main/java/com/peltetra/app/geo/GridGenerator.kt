/*
 * Places up to a requested number of sampling points inside a field polygon given as
 * latitude/longitude vertices. generateGridPoints finds the rotation that gives the smallest
 * bounding box over the convex hull and splits that rotated box into a grid of cells. It puts one
 * point per cell at the centroid of the cell's inside sub-samples, visiting cells in a snake
 * order. Random fills then cover any shortfall, first under the normal spacing rules and then
 * under halved ones. The private helpers supply the hull, the point-in-polygon test, the edge
 * distance and the spacing test, all working directly on degree coordinates.
 */
package com.peltetra.app.geo

import java.util.Random
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.osmdroid.util.GeoPoint

object GridGenerator {

    fun generateGridPoints(
        polygon: List<GeoPoint>,
        targetCount: Int
    ): List<GeoPoint> {
        // Fewer than three vertices cannot enclose an area, and a non-positive target asks for
        // nothing, so both cases return an empty list.
        if (polygon.size < 3 || targetCount <= 0) return emptyList()

        // The generator is unseeded, so the random fill stages can give different points on each
        // call with the same input.
        val rng     = Random()
        val areaM2  = calculatePolygonAreaM2(polygon)

        // ── Spacing dinámico ──────────────────────────────────────────────────
        // Espacio de referencia según el área que corresponde a cada punto pedido.
        val gridSpacingM    = sqrt(areaM2 / targetCount) * 0.50

        // Reglas de limpieza visual — con un mínimo fijo en metros
        val edgeMarginM     = (gridSpacingM * 0.30).coerceAtLeast(2.0)
        // Example: 10,000 m² and 25 points give sqrt(400) × 0.5 = 10 m spacing. That makes the
        // edge margin max(3, 2) = 3 m and the minimum point distance max(6, 3) = 6 m.
        val minPointDistM   = (gridSpacingM * 0.60).coerceAtLeast(3.0)

        // Conversiones m → grados con cos(lat) en longitud
        val centerLat  = polygon.map { it.latitude }.average()
        // This is metres per degree of latitude. Both margins are divided by this one factor, so
        // they become latitude-degree distances.
        val latFactor  = 111_139.0
        // Degrees of longitude shrink with cos(latitude). This factor scales longitude differences
        // in the spacing test, and the 0.1 floor keeps it from reaching zero near the poles.
        val lonFactor  = cos(Math.toRadians(centerLat)).coerceAtLeast(0.1)

        val edgeMarginDeg    = edgeMarginM    / latFactor
        val minPointDistDeg  = minPointDistM  / latFactor

        // ── 1. Convex Hull → Rotating Calipers (rotación óptima) ─────────────
        // El ángulo roto-calipers da el bounding-box mínimo, así la grilla
        // queda alineada sin importar cómo el usuario dibujó el polígono.
        val hull = computeConvexHull(polygon)
        var bestAngle = 0.0
        var minArea = Double.MAX_VALUE

        // Each hull edge is tried in turn as one side of the box. The polygon's vertices give the
        // same box extents as the hull's, so rotating the vertices is enough.
        for (i in hull.indices) {
            val p1 = hull[i]
            val p2 = hull[(i + 1) % hull.size]
            // Alinear el borde (p1→p2) con el eje X
            val theta = atan2(p2.latitude - p1.latitude, p2.longitude - p1.longitude)
            val rot = -theta
            val cosRot = cos(rot); val sinRot = sin(rot)

            var rMinX = Double.MAX_VALUE;  var rMaxX = -Double.MAX_VALUE
            var rMinY = Double.MAX_VALUE;  var rMaxY = -Double.MAX_VALUE

            for (p in polygon) {
                val rx = p.longitude * cosRot - p.latitude * sinRot
                val ry = p.longitude * sinRot + p.latitude * cosRot
                if (rx < rMinX) rMinX = rx;  if (rx > rMaxX) rMaxX = rx
                if (ry < rMinY) rMinY = ry;  if (ry > rMaxY) rMaxY = ry
            }
            // This area is in rotated degree units and is only used to compare the candidate
            // angles.
            val area = (rMaxX - rMinX) * (rMaxY - rMinY)
            if (area < minArea) { minArea = area; bestAngle = theta }
        }

        // Rotar polígono al ángulo óptimo
        val theta  = -bestAngle
        val cosTh  = cos(theta); val sinTh = sin(theta)
        val rotPts = polygon.map { pt ->
            Pair(pt.longitude * cosTh - pt.latitude * sinTh,
                 pt.longitude * sinTh + pt.latitude * cosTh)
        }
        var minX = Double.MAX_VALUE;  var maxX = -Double.MAX_VALUE
        var minY = Double.MAX_VALUE;  var maxY = -Double.MAX_VALUE
        for ((rx, ry) in rotPts) {
            if (rx < minX) minX = rx;  if (rx > maxX) maxX = rx
            if (ry < minY) minY = ry;  if (ry > maxY) maxY = ry
        }
        // The small floor keeps the ratio below from dividing by zero when all vertices lie on one
        // line.
        val boxWidth  = (maxX - minX).coerceAtLeast(1e-5)
        val boxHeight = (maxY - minY).coerceAtLeast(1e-5)

        // ── 2. Celdas exactas para llegar al target (números primos OK) ──────
        // Buscamos entre todas las divisiones posibles (1×N, 2×N/2, ...) la que
        // deja las celdas con proporción más cercana a la del bounding-box, sin
        // generar menos puntos que el target.
        val boxSpanX = maxX - minX   // ancho real del bounding-box rotado (eje X)
        val boxSpanY = maxY - minY   // alto real del bounding-box rotado (eje Y)

        // Proporción ideal: usamos el ratio real del bounding-box para que los
        // puntos queden dentro del polígono y no en un área fantasma inclinada.
        val idealColsOverRows = boxHeight / boxWidth

        // These defaults never survive the search, because the first candidate's score always
        // beats MAX_VALUE.
        var bestCols = 1
        var bestRows = targetCount
        var bestScore = Double.MAX_VALUE

        // Example with target 7 and an ideal ratio of 1.0: 1×7 scores 0.857, 2×4 scores 0.6, 3×3
        // scores 0.2 and 4×2 scores 1.1. So 3×3 wins and nine cells are laid out for seven points.
        // Once cols reaches the target, rows stays at 1.
        for (cols in 1..targetCount * 2) {
            val rows = ceil(targetCount.toDouble() / cols).toInt()
            // Because rows is a ceiling, cols × rows is already at least the target. The excess
            // below is the number of spare cells.
            if (cols * rows < targetCount) continue   // nunca genera menos del target

            // Score: penalizar desviación del ratio ideal y exceso respecto al target
            val ratioError = Math.abs(cols.toDouble() / rows - idealColsOverRows)
            val excess     = (cols * rows - targetCount).toDouble()
            val score      = ratioError + excess * 0.1
            if (score < bestScore) { bestScore = score; bestCols = cols; bestRows = rows }
        }

        // bestRows divides the X extent and bestCols divides the Y extent. So each c below is a
        // band along Y, and each r is a cell along X within that band.
        val cellSpanX = boxWidth / bestRows.toDouble()
        val cellSpanY = boxHeight / bestCols.toDouble()

        val cosR = cos(bestAngle); val sinR = sin(bestAngle)
        // This is the inverse of the rotation applied above. It maps a rotated (x, y) back to a
        // GeoPoint, with latitude first and longitude second.
        val toGeo = { rx: Double, ry: Double -> GeoPoint(rx * sinR + ry * cosR, rx * cosR - ry * sinR) }

        val finalPoints = mutableListOf<GeoPoint>()

        // ── 3. Celdas: boustrophedon — snap al centro del muestreo ──────────
        // Hacemos varios sub-muestreos dentro de cada celda y usamos el centroide
        // del área que realmente cae adentro del polígono. Así:
        // • Celdas completamente adentro → el punto queda en el centro de la celda.
        // • Celdas de borde (donde parte del cuadrado cae afuera) → el punto se
        //   corre automáticamente hacia la zona válida.
        // • Celdas completamente afuera → se descartan.
        val subSamples = 8   // 8×8 = 64 puntos de muestreo por celda

        for (c in 0 until bestCols) {
            // Even bands run r upward and odd bands run it downward, so consecutive points follow
            // a snake path across the field.
            val rowRange = if (c % 2 == 0) (0 until bestRows) else (bestRows - 1 downTo 0)
            for (r in rowRange) {
                // This break only leaves the current band. Later bands re-enter and break at once,
                // so no more than targetCount grid points are kept.
                if (finalPoints.size >= targetCount) break
                val cellMinX = minX + r * cellSpanX
                val cellMinY = minY + c * cellSpanY
                val cellMaxX = cellMinX + cellSpanX
                val cellMaxY = cellMinY + cellSpanY
                val stepX    = (cellMaxX - cellMinX) / subSamples.toDouble()
                val stepY    = (cellMaxY - cellMinY) / subSamples.toDouble()

                // Acumular muestras válidas para obtener el centroide del área inside
                var sumX = 0.0; var sumY = 0.0; var validCount = 0
                for (sj in 0 until subSamples) {
                    for (si in 0 until subSamples) {
                        // Sub-samples sit at the centres of an 8×8 sub-grid. For example, the
                        // first one lies a sixteenth of the cell's width and height from its
                        // corner.
                        val sx = cellMinX + (si + 0.5) * stepX
                        val sy = cellMinY + (sj + 0.5) * stepY
                        val sample = toGeo(sx, sy)
                        if (isPointInPolygon(sample, polygon)) {
                            sumX += sx; sumY += sy; validCount++
                        }
                    }
                }
                if (validCount == 0) continue   // celda completamente afuera
                // Averaging only the inside samples moves the point toward the covered part. A
                // cell whose left half lies outside gets its point at the middle of its right
                // half.
                val rawX = sumX / validCount
                val rawY = sumY / validCount

                val candidate = toGeo(rawX, rawY)
                // For a concave polygon the centroid can still fall outside, or too near an edge
                // or an earlier point. So it is tested again and dropped if it fails.
                if (isValidCandidate(polygon, edgeMarginDeg, finalPoints, lonFactor, minPointDistDeg, candidate)) {
                    finalPoints.add(candidate)
                }
            }
        }

        // ── 4. Relleno aleatorio (si la grilla quedó incompleta) ─────────────
        var fillAttempts = 0
        // Draws uniform random points over the whole rotated box, capped at 2500 tries so an
        // unreachable target cannot loop forever.
        while (finalPoints.size < targetCount && fillAttempts < 2500) {
            fillAttempts++
            val rx = minX + rng.nextDouble() * boxSpanX
            val ry = minY + rng.nextDouble() * boxSpanY
            val candidate = toGeo(rx, ry)
            if (isValidCandidate(polygon, edgeMarginDeg, finalPoints, lonFactor, minPointDistDeg, candidate)) {
                finalPoints.add(candidate)
            }
        }

        // ── 5. Último recurso: distancias relajadas para polígonos diminutos ──
        if (finalPoints.size < targetCount) {
            // This stage halves both the point spacing and the edge margin, and allows up to 2000
            // more tries.
            val relaxedMinDist = minPointDistDeg * 0.5
            fillAttempts = 0
            while (finalPoints.size < targetCount && fillAttempts < 2000) {
                fillAttempts++
                val rx = minX + rng.nextDouble() * boxSpanX
                val ry = minY + rng.nextDouble() * boxSpanY
                val candidate = toGeo(rx, ry)
                if (isPointInPolygon(candidate, polygon) &&
                    minDistanceToPolygonEdges(candidate, polygon) >= edgeMarginDeg * 0.5) {
                    val tooClose = finalPoints.any { other ->
                        val dx = (candidate.longitude - other.longitude) * lonFactor
                        val dy = candidate.latitude  - other.latitude
                        sqrt(dx * dx + dy * dy) < relaxedMinDist
                    }
                    if (!tooClose) finalPoints.add(candidate)
                }
            }
        }

        // The result can hold fewer than targetCount points when every stage runs out of tries.
        return finalPoints.take(targetCount)
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun isValidCandidate(
        polygon: List<GeoPoint>,
        edgeMarginDeg: Double,
        currentPoints: List<GeoPoint>,
        lonFactor: Double,
        minPointDistDeg: Double,
        candidate: GeoPoint
    ): Boolean {
        // Checks run in order: the inside test, then the edge margin, then spacing against every
        // accepted point. The last check costs time linear in the number of points already kept.
        if (!isPointInPolygon(candidate, polygon)) return false
        if (minDistanceToPolygonEdges(candidate, polygon) < edgeMarginDeg) return false
        return currentPoints.none { other ->
            val dx = (candidate.longitude - other.longitude) * lonFactor
            val dy =  candidate.latitude  - other.latitude
            sqrt(dx * dx + dy * dy) < minPointDistDeg
        }
    }

    /**
     * Walks every edge, including the closing edge from the last vertex back to the first. It
     * returns MAX_VALUE for an empty polygon.
     */
    private fun minDistanceToPolygonEdges(pt: GeoPoint, polygon: List<GeoPoint>): Double {
        // Distancia mínima (en grados) del punto a cualquier borde del polígono
        val n = polygon.size
        var minDist = Double.MAX_VALUE
        var i = 0
        while (i < n) {
            val a = polygon[i]; val b = polygon[(i + 1) % n]
            val d = distanceToSegmentDeg(pt, a, b)
            if (d < minDist) minDist = d
            i++
        }
        return minDist
    }

    private fun distanceToSegmentDeg(c: GeoPoint, a: GeoPoint, b: GeoPoint): Double {
        val ax = a.longitude; val ay = a.latitude
        val bx = b.longitude; val by = b.latitude
        val cx = c.longitude; val cy = c.latitude
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        // A zero-length segment, such as one from a repeated vertex, falls back to the plain
        // distance to that vertex.
        if (len2 == 0.0) return sqrt((cx - ax) * (cx - ax) + (cy - ay) * (cy - ay))
        // t is the projection of c onto line AB, as a fraction of AB. Clamping to [0, 1] picks the
        // nearest endpoint when the projection falls past the segment; for example, t = 1.4
        // measures to B.
        val t  = ((cx - ax) * dx + (cy - ay) * dy) / len2
        val tc = t.coerceIn(0.0, 1.0)
        val ex = cx - (ax + tc * dx); val ey = cy - (ay + tc * dy)
        return sqrt(ex * ex + ey * ey)
    }

    /**
     * Uses the monotone chain method: points are sorted by longitude, then latitude, and a lower
     * chain and an upper chain are built.
     */
    private fun computeConvexHull(polygon: List<GeoPoint>): List<GeoPoint> {
        val points = polygon.sortedWith(compareBy({ it.longitude }, { it.latitude }))
        // Three or fewer points are returned sorted, with no hull test, so collinear points are
        // not removed.
        if (points.size <= 3) return points
        val lower = mutableListOf<GeoPoint>()
        for (p in points) {
            // Pops the last point while it fails to make a strict counterclockwise turn, so
            // collinear points are dropped too.
            while (lower.size >= 2 && crossProduct(lower[lower.size - 2], lower.last(), p) <= 0.0)
                lower.removeAt(lower.size - 1)
            lower.add(p)
        }
        val upper = mutableListOf<GeoPoint>()
        for (i in points.size - 1 downTo 0) {
            val p = points[i]
            while (upper.size >= 2 && crossProduct(upper[upper.size - 2], upper.last(), p) <= 0.0)
                upper.removeAt(upper.size - 1)
            upper.add(p)
        }
        // Each chain's last point is the other chain's first, so both are removed to avoid
        // duplicates. The result runs counterclockwise.
        lower.removeAt(lower.size - 1)
        upper.removeAt(upper.size - 1)
        val res = mutableListOf<GeoPoint>()
        res.addAll(lower); res.addAll(upper)
        return res
    }

    /**
     * Positive when o→a→b turns counterclockwise, zero when the three points are collinear.
     */
    private fun crossProduct(o: GeoPoint, a: GeoPoint, b: GeoPoint): Double =
        (a.longitude - o.longitude) * (b.latitude - o.latitude) -
        (a.latitude  - o.latitude)  * (b.longitude - o.longitude)

    /**
     * Uses even-odd ray casting toward increasing longitude: each edge that straddles the point's
     * latitude and crosses to its right flips the result. A point exactly on an edge may land on
     * either side.
     */
    fun isPointInPolygon(point: GeoPoint, polygon: List<GeoPoint>): Boolean {
        val y = point.latitude; val x = point.longitude
        var inside = false
        for (i in polygon.indices) {
            val j = (i + 1) % polygon.size
            val xi = polygon[i].longitude; val yi = polygon[i].latitude
            val xj = polygon[j].longitude; val yj = polygon[j].latitude
            // The && short-circuits, so the division runs only when the edge straddles y. That
            // means yj − yi is never zero there.
            if (((yi > y) != (yj > y)) && (x < (xj - xi) * (y - yi) / (yj - yi) + xi))
                inside = !inside
        }
        return inside
    }

    /**
     * Uses a spherical Earth of radius 6,371,000 m. It sums dLon × (2 + sin lat1 + sin lat2) over
     * the edges and multiplies by R²/2. The abs makes the result the same for either vertex order.
     */
    fun calculatePolygonAreaM2(polygon: List<GeoPoint>): Double {
        if (polygon.size < 3) return 0.0
        val R = 6_371_000.0
        var area = 0.0
        for (i in polygon.indices) {
            val j   = (i + 1) % polygon.size
            val lat1 = Math.toRadians(polygon[i].latitude)
            val lat2 = Math.toRadians(polygon[j].latitude)
            val dLon = Math.toRadians(polygon[j].longitude) - Math.toRadians(polygon[i].longitude)
            area += dLon * (sin(lat1) + 2.0 + sin(lat2))
        }
        return abs(area * R * R / 2.0)
    }
}
