/*
 * Tests the finger-path screen end to end. A simulated swipe over the drawing overlay must come
 * back as numbered, evenly spaced markers. Redraw must clear them. Confirm must save a session and
 * start the grid screen with the same outline. The test then builds the grid screen from that
 * started intent, so the extras written on confirm are checked by the screen that reads them.
 */
package com.peltetra.app.ui

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.peltetra.app.R
import com.peltetra.app.data.db.GrilloDatabase
import com.peltetra.app.resetDatabase
import com.peltetra.app.waitFor
import java.time.Duration
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FingerPathDrawActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao = GrilloDatabase.getDatabase(app, GlobalScope).grilloDao()
    /**
     * The four corners of a rectangle, in order; index i of this array and of lngs together make
     * one vertex.
     */
    private val lats = doubleArrayOf(-34.5, -34.5, -34.5018, -34.5018)
    private val lngs = doubleArrayOf(-60.5, -60.4978, -60.4978, -60.5)

    @After fun tearDown() = resetDatabase()

    @Test
    fun traceResampledIntoNumberedPoints_redrawClears_confirmStoresSessionAndOpensGrid() {
        // The default profile is seeded asynchronously. Without this wait, getAllProfiles could
        // hold fewer than two rows, and the destructuring on the next line would throw.
        waitFor { runBlocking { dao.getDefaultProfile() } != null }
        val active = runBlocking { // the first profile gives way to another and is deleted
            val (first, other) = dao.getAllProfiles().sortedBy { it.id }
            dao.updateProfile(other.copy(isDefault = true)); dao.updateProfile(first.copy(isDefault = false)); dao.deleteProfile(first)
            // This id is what the saved session must name later, so the check shows the screen
            // takes the profile that is default at confirm time rather than the lowest id.
            other.id
        }
        val screen = Robolectric.buildActivity(FingerPathDrawActivity::class.java,
            Intent(app, FingerPathDrawActivity::class.java).putExtra("ESTABLISHMENT_NAME", "La Esperanza")
                .putExtra("LOT_NAME", "Lote 7").putExtra("HECTARES", 4.0).putExtra("TARGET_POINTS", 5)
                .putExtra("POLYGON_POINTS_LAT", lats).putExtra("POLYGON_POINTS_LNG", lngs)).setup().get()
        // Runs tasks posted during start-up, for up to one simulated second, before any touch is
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val map = screen.findViewById<MapView>(R.id.mapView)!!
        // A lambda rather than a list, because redraw and each new trace replace the map's
        // overlays.
        val markers = { map.overlays.filterIsInstance<Marker>() }
        val confirm = screen.findViewById<View>(R.id.btnConfirmPath)!!
        fun trace() {
            val t = SystemClock.uptimeMillis()
            // A swipe at y = 200 from x = 40 to 280 is a 240 px path. Split into 5 points it gives
            // a 60 px step, hence 40, 100, 160, 220, 280 below. Every event shares one timestamp.
            listOf(MotionEvent.ACTION_DOWN to 40f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_MOVE to 280f, MotionEvent.ACTION_UP to 280f)
                .forEach { (action, x) -> screen.findViewById<View>(R.id.drawOverlayView)!!.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 200f, 0)) }
        }

        trace()
        assertEquals((1..5).map { "Punto #$it" }, markers().map { it.title })
        assertEquals(listOf(40, 100, 160, 220, 280).map { map.projection.fromPixels(it, 200) }, markers().map { it.position })
        assertEquals("✅ RUTA GENERADA: 5 PUNTOS EQUIDISTANTES", screen.findViewById<TextView>(R.id.tvStatus)!!.text.toString())
        assertTrue(confirm.isEnabled)
        screen.findViewById<View>(R.id.btnRedraw)!!.performClick()
        // The sum is zero only when both the markers and the traced polyline are gone.
        assertEquals(0, markers().size + map.overlays.filterIsInstance<Polyline>().size)
        assertFalse(confirm.isEnabled)

        trace()
        val traced = markers().map { it.position }
        confirm.performClick()
        assertFalse(confirm.isEnabled) // no second tap while the save runs
        var grid: Intent? = null
        // The save finishes later, so this polls. nextStartedActivity consumes the intent, which
        // is why it is kept in grid.
        waitFor { shadowOf(screen).nextStartedActivity?.also { grid = it } != null }
        val sessionId = grid!!.getLongExtra("SESSION_ID", 0)
        val session = runBlocking { dao.getSessionById(sessionId)!! }
        val lot = runBlocking { dao.getLotById(session.lotId)!! }
        assertEquals(active, session.calibrationProfileId)
        // Hectares come back as Double's toString, and the 5 target points as the session's point
        // count.
        assertEquals(listOf("La Esperanza", "Lote 7", "4.0", "5"), listOf(
            runBlocking { dao.getEstablishmentById(lot.establishmentId)!!.name }, lot.name, "${lot.areaHectares}", "${session.targetPointCount}"))
        assertEquals(traced.map { it.latitude to it.longitude }, runBlocking { dao.getPointsBySession(sessionId) }
            .sortedBy { it.sequenceOrder }.map { it.latitude to it.longitude })
        // The stored outline writes longitude before latitude, so the third corner reads
        // -60.4978,-34.5018,0.
        assertTrue(lot.geoJsonPolygon!!.contains("-60.4978,-34.5018,0"))
        assertArrayEquals(lats, grid!!.getDoubleArrayExtra("POLYGON_POINTS_LAT"), 0.0)
        assertArrayEquals(lngs, grid!!.getDoubleArrayExtra("POLYGON_POINTS_LNG"), 0.0)
        assertTrue(screen.isFinishing)

        val sampling = Robolectric.buildActivity(GridSamplingActivity::class.java, grid).setup().get()
        // The grid screen builds its outline only from the two arrays: four corners give four
        // polygon points, with no repeated closing vertex.
        assertEquals(4, sampling.findViewById<MapView>(R.id.mapView)!!.overlays.filterIsInstance<Polygon>().single().actualPoints.size)
    }
}
