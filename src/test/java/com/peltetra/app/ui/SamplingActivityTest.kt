/*
 * Starts SamplingActivity with an intent carrying no extras and checks two things after setup. The
 * map view must be shown with a non-zero height, and the skip button must raise the toast for a
 * point marked as skipped.
 */
package com.peltetra.app.ui

import android.content.Intent
import android.view.View
import com.peltetra.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SamplingActivityTest {
    @Test
    fun showsTheMapAndSkipButtonShowsItsNotice() {
        val intent = Intent(RuntimeEnvironment.getApplication(), SamplingActivity::class.java)
        val activity = Robolectric.buildActivity(SamplingActivity::class.java, intent).setup().get()
        val map = activity.findViewById<MapView>(R.id.mapView)!!
        // isShown only checks visibility up the view tree, so height > 0 proves that layout gave
        // the map space.
        assertTrue(map.isShown && map.height > 0)
        activity.findViewById<View>(R.id.btnSkipPoint)!!.performClick()
        assertEquals("Punto marcado como Sin Lectura (Omitido).", ShadowToast.getTextOfLatestToast())
    }
}
