package com.peltetra.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PolygonTrackingViewTest {
    @Test
    fun drawsOutlineTrailDotsAndPosition() {
        // A 0.001° square in a 400 px view: 36 px padding, 328 px per 0.001°, north up.
        val view = PolygonTrackingView(RuntimeEnvironment.getApplication())
        view.layout(0, 0, 400, 400)
        view.setPolygon(listOf(GeoPoint(0.0, 0.0), GeoPoint(0.0, 0.001), GeoPoint(0.001, 0.001), GeoPoint(0.001, 0.0)))
        for (lng in listOf(0.0002, 0.0008)) view.updateUserLocation(Location("gps").apply { latitude = 0.0002; longitude = lng })
        view.addMeasurementPoint(0.0008, 0.0005)
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))

        assertEquals(Color.parseColor("#00E5FF"), bitmap.getPixel(36, 200)) // west edge
        assertEquals(Color.parseColor("#FF8C00"), bitmap.getPixel(200, 102)) // measurement dot
        assertEquals(Color.parseColor("#38FF75"), bitmap.getPixel(298, 298)) // position
        // The dashed trail runs from (102, 298) east: its first dash is lighter than the field beside it.
        assertTrue(Color.red(bitmap.getPixel(106, 298)) > Color.red(bitmap.getPixel(106, 280)) + 40)
    }
}
