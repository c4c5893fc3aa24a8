/*
 * Checks GridGenerator on a rectangular lot with four corners. It tests the area in square metres,
 * the point-in-polygon test, and a grid of a requested count that must lie entirely inside the
 * lot.
 */
package com.peltetra.app.geo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.util.GeoPoint

class GridGeneratorTest {
    // The demo lot that History seeds (32.5 ha) and grids with 30 points.
    private val corners = listOf(GeoPoint(-34.4975, -60.5035), GeoPoint(-34.4975, -60.4964),
        GeoPoint(-34.5020, -60.4964), GeoPoint(-34.5020, -60.5035))

    @Test
    fun areaPointInPolygonAndGridCount() {
        assertEquals(32.56, GridGenerator.calculatePolygonAreaM2(corners) / 10000.0, 0.01)
        // Two corners enclose no area. The area is then zero, and the grid for them is empty.
        assertEquals(0.0, GridGenerator.calculatePolygonAreaM2(corners.take(2)), 0.0)
        assertTrue(GridGenerator.isPointInPolygon(GeoPoint(-34.5, -60.5), corners))
        // Latitude -34.497 is north of the lot's -34.4975 edge, so the point is outside.
        assertFalse(GridGenerator.isPointInPolygon(GeoPoint(-34.497, -60.5), corners))

        val grid = GridGenerator.generateGridPoints(corners, 30)
        // The grid has exactly the requested 30 points.
        assertEquals(30, grid.size)
        assertTrue(grid.all { GridGenerator.isPointInPolygon(it, corners) })
        assertTrue(GridGenerator.generateGridPoints(corners.take(2), 30).isEmpty())
    }
}
