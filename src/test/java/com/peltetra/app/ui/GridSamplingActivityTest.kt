/*
 * Tests the grid sampling screen. openFromForm reaches it as a user would, through the home card,
 * a picked 200 m KML square and the form's save. linkStick and readAt then drive it with stick
 * measurements, each paired with a simulated GPS fix. A reading completes the nearest grid point
 * within 25 m, is stored with its kg MS/ha, and updates the session averages. Other tests cover
 * editing the point count, tracing a walking route, choosing a start point, CSV export, menu
 * settings, reopening, and continuing from history. Assertions go to the shared DAO and prefs as
 * well as to the views.
 */
package com.peltetra.app.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.peltetra.app.R
import com.peltetra.app.data.db.GrilloDatabase
import com.peltetra.app.resetDatabase
import com.peltetra.app.stubs.GrilloStickStandIn
import com.peltetra.app.waitFor
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GridSamplingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("grillo_prefs", Context.MODE_PRIVATE)
    /**
     * GlobalScope ties the database to no activity, so queries still work after the screen is
     * rebuilt.
     */
    private val dao = GrilloDatabase.getDatabase(app, GlobalScope).grilloDao()
    /**
     * A new instance per test, since JUnit creates one test object per test method.
     */
    private val stick = GrilloStickStandIn()
    /**
     * Set by openFromForm, or reassigned by tests that rebuild the screen. The getters below read
     * it on each access, so they follow the newest instance.
     */
    private lateinit var activity: GridSamplingActivity
    private val map get() = activity.findViewById<MapView>(R.id.mapView)!!
    private val markers get() = map.overlays.filterIsInstance<Marker>()
    private val sessionId get() = activity.intent.getLongExtra("SESSION_ID", 0)

    @Before
    fun phone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        waitFor { runBlocking { dao.getDefaultProfile() } != null } // seeded profile: a = 150, b = 130
    }

    @After fun tearDown() = resetDatabase()

    /**
     * With 0 it runs only tasks already due, without advancing the clock.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    private fun view(id: Int) = activity.findViewById<View>(id)!!
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * The first child of the dialog's custom view holder, where the screen's own input is placed.
     */
    private fun custom() = dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0)
    private fun pick(item: Int) { dialog().listView.performItemClick(null, item, 0); idle() }
    private fun ok() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
    /**
     * Returns and consumes the next started intent; for items that open a dialog instead, callers
     * ignore it.
     */
    private fun menu(itemId: Int): Intent? {
        view(R.id.btnMenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
        return shadowOf(activity).nextStartedActivity
    }

    /** Main → grid card → form with a 200 m square KML picked → save; starts the grid screen it opens. */
    private fun openFromForm() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.cardStartKmzSampling)!!.performClick()
        val form = Robolectric.buildActivity(FreeSamplingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val kml = File(app.filesDir, "lote.kml").apply {
            // Corners 0.0022° of longitude apart and 0.0018° of latitude apart, with the first
            // vertex repeated, so the polygon has 5 points.
            writeText("<kml><coordinates>-60.5,-34.5,0 -60.4978,-34.5,0 -60.4978,-34.5018,0 -60.5,-34.5018,0 -60.5,-34.5,0</coordinates></kml>")
        }
        form.findViewById<View>(R.id.btnLoadKml)!!.performClick()
        shadowOf(form).receiveResult(shadowOf(form).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(kml)))
        form.findViewById<EditText>(R.id.etEstablishment)!!.setText("La Esperanza")
        form.findViewById<EditText>(R.id.etLotName)!!.setText("Lote 7")
        form.findViewById<View>(R.id.btnSaveLot)!!.performClick()
        var next: Intent? = null
        // Skips started intents that carry no component, keeping the first intent aimed at a
        // concrete screen.
        waitFor { shadowOf(form).nextStartedActivity?.takeIf { it.component != null }?.also { next = it } != null }
        activity = Robolectric.buildActivity(GridSamplingActivity::class.java, next).setup().get()
        // its start-up IO (default profile, then stored points) has run once the menu names the profile
        waitFor { view(R.id.btnMenu).performClick(); "Pasturas" in ShadowPopupMenu.getLatestPopupMenu().menu.findItem(100).title!! }
    }

    /**
     * Advertising plus 200 ms of simulated time lets the screen find and link the stick.
     */
    private fun linkStick() { stick.advertise(); idle(200) }

    /** The phone is at marker [i] (or at [at]) when the stick reads 50 cm. */
    private fun readAt(i: Int, at: GeoPoint = markers[i].position) {
        idle(2000) // the stick's GPS listener takes a fix every 2 s
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = at.latitude; longitude = at.longitude; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        // A 50 cm reading. With the seeded profile it gives the 1665.8 kg MS/ha worked through in
        // the first test.
        stick.sendMeasure(50.0, 80); idle()
    }

    /** A finger tap on marker [i] as the map shows it. */
    private fun tap(i: Int) {
        // Drawing the map first makes the projection and marker positions current, so toPixels
        // lands on the marker.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        val p = map.projection.toPixels(markers[i].position, null)
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.x.toFloat(), p.y.toFloat(), 0))
        }
        // Down and up share one point and timestamp. The 400 ms passes Android's 300 ms double-tap
        // timeout, after which a single tap is confirmed.
        idle(400)
    }

    @Test
    fun stickReadingCompletesNearestPointAndStoresAverages_skipAndTapMoveTarget() {
        openFromForm()
        linkStick()
        // The picked KML ring repeats its first vertex, so the outline shows 5 points.
        assertEquals(5, map.overlays.filterIsInstance<Polygon>().single().actualPoints.size)
        assertEquals((1..20).map { "Punto #$it" }, markers.map { it.title })
        assertEquals("Punto 1 de 20 (✓ 0)", text(R.id.tvCurrentTargetPoint))

        readAt(4) // 60 − 50 + 1.66 = 11.66 cm → 130 × 11.66 + 150 = 1665.8 kg MS/ha
        assertEquals("✓ Punto #5 completado.", ShadowToast.getTextOfLatestToast())
        assertEquals("Punto 6 de 20 (✓ 1)", text(R.id.tvCurrentTargetPoint))
        // Spanish (Argentina) grouping: dot for thousands, comma for decimals.
        assertEquals("1.665,8 kg MS/ha", text(R.id.tvAvailabilityKgMsHa))
        // Total offer is availability times the lot area: 1665.8 × 4.035 = 6721.5, shown as 6.722
        // kg MS.
        assertEquals("6.722 kg MS", text(R.id.tvTotalOfferKgMs))
        // Session averages are written after the view updates, so this polls before reading the
        // row.
        waitFor { runBlocking { dao.getSessionById(sessionId)!!.avgAvailabilityKgMsHa } > 0 }
        val point = runBlocking { dao.getPointsBySession(sessionId) }.single()
        // The fix was taken at marker 5, so the stored point carries that marker's coordinates.
        assertEquals(markers[4].position.latitude, point.latitude, 0.0)
        assertEquals(1665.8, point.calculatedKgMsHa, 1e-9)
        val session = runBlocking { dao.getSessionById(sessionId)!! }
        assertEquals(11.66, session.avgCompressedHeightCm, 1e-9)
        assertEquals(1665.8 * 4.035, session.totalOfferKgMs, 1.0)

        // 30 m north of the lot no point is within 25 m: stored, nothing completed, target kept
        readAt(0, GeoPoint(-34.4997, -60.4989))
        assertEquals("Punto 6 de 20 (✓ 1)", text(R.id.tvCurrentTargetPoint))
        // The off-grid reading is still stored as a second point, even though no target changed.
        waitFor { runBlocking { dao.getPointsBySession(sessionId) }.size == 2 }

        // Skip moves the target from #6 to #7 without marking anything done.
        view(R.id.btnSkipPoint).performClick()
        assertEquals("Punto 7 de 20 (✓ 1)", text(R.id.tvCurrentTargetPoint))
        tap(2)
        assertEquals("Objetivo seleccionado: Punto #3", ShadowToast.getTextOfLatestToast())
        // A tap on a marker makes it the target directly, here #3.
        assertEquals("Punto 3 de 20 (✓ 1)", text(R.id.tvCurrentTargetPoint))
    }

    @Test
    fun pointCountEditRefusesOutside3To200_regeneratesGridAndStoresCount() {
        openFromForm()
        for (input in listOf("2", "201", "12")) {
            // Clearing toasts first means each round's assertion sees only the toast that round
            // produced.
            ShadowToast.reset()
            view(R.id.btnEditTargetPoints).performClick()
            (custom() as EditText).setText(input)
            ok()
            // 2 and 201 are refused, so the accepted range is 3 to 200 inclusive.
            if (input != "12") assertEquals("Ingrese un número válido entre 3 y 200.", ShadowToast.getTextOfLatestToast())
        }
        // The grid is rebuilt later, so this polls for exactly 12 markers.
        waitFor { markers.size == 12 }
        assertEquals("Grilla regenerada con 12 puntos.", ShadowToast.getTextOfLatestToast())
        assertEquals("Punto 1 de 12 (✓ 0)", text(R.id.tvCurrentTargetPoint))
        // The new count is also saved on the session row.
        assertEquals(12, runBlocking { dao.getSessionById(sessionId)!!.targetPointCount })
    }

    @Test
    fun routeTraceAndStartPointReorderWalk_centreLot_toolBarAndMetricsSheet() {
        openFromForm()
        view(R.id.btnRoute).performClick(); idle(1000)
        // Route mode swaps the map action bar for the trace bar.
        assertEquals(View.VISIBLE, view(R.id.layoutTraceRouteBar).visibility)
        assertEquals(View.GONE, view(R.id.layoutGridMapActions).visibility)
        tap(2); tap(0)
        assertEquals("✍️ Trazados: 2 de 20", text(R.id.tvTraceStatus))
        view(R.id.btnResetTrace).performClick()
        // Reset clears the traced count back to 0 of 20.
        assertEquals("✍️ Deslice o toque los puntos (0/20)", text(R.id.tvTraceStatus))
        tap(2); tap(0)
        val before = markers.map { it.position }
        view(R.id.btnSaveTrace).performClick()
        // Saving puts traced points first, in tap order (#3, then #1), followed by the rest in
        // their old order.
        assertEquals(listOf(before[2], before[0], before[1], before[3]), markers.take(4).map { it.position })
        assertEquals(View.GONE, view(R.id.layoutTraceRouteBar).visibility)
        assertEquals(View.VISIBLE, view(R.id.layoutGridMapActions).visibility)

        view(R.id.btnSetStartPoint).performClick()
        val fifth = markers[4].position
        tap(4)
        // Resolves the floating background colour of the dialog's theme, which is what the
        // contrast is measured against.
        val backdrop = TypedValue().also { dialog().context.theme.resolveAttribute(android.R.attr.colorBackgroundFloating, it, true) }.data
        // The negative button's text must have a contrast ratio above 3 against that background.
        assertTrue(ColorUtils.calculateContrast(dialog().getButton(AlertDialog.BUTTON_NEGATIVE).currentTextColor, backdrop) > 3)
        ok()
        // Confirming the chosen start moves the former #5 to the front and resets the target to
        // point 1.
        assertEquals(fifth, markers[0].position)
        assertEquals("Punto 1 de 20 (✓ 0)", text(R.id.tvCurrentTargetPoint))

        map.controller.setCenter(GeoPoint(0.0, 0.0))
        view(R.id.btnCenterLot).performClick(); idle(1000)
        assertEquals("Mapa centrado en el lote.", ShadowToast.getTextOfLatestToast())
        // The lot's centre: latitude midway between -34.5 and -34.5018 is -34.5009, longitude
        // midway between -60.5 and -60.4978 is -60.4989.
        assertEquals(-34.5009, map.mapCenter.latitude, 0.0005)
        assertEquals(-60.4989, map.mapCenter.longitude, 0.0005)

        view(R.id.btnToggleTopActions).performClick()
        assertEquals(View.GONE, view(R.id.layoutGridMapActions).visibility)
        // Collapsing the tools changes the toggle's label to ▼ Herramientas; a second tap shows
        // them again.
        assertEquals("▼ Herramientas", text(R.id.tvToggleTopActionsText))
        view(R.id.btnToggleTopActions).performClick()
        assertEquals(View.VISIBLE, view(R.id.layoutGridMapActions).visibility)

        val sheet = BottomSheetBehavior.from(view(R.id.bottomMetricsCard))
        // Each tap on the handle flips the bottom sheet between expanded and collapsed; a second
        // of idle lets it settle.
        view(R.id.layoutDragHandleArea).performClick(); idle(1000)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        view(R.id.layoutDragHandleArea).performClick(); idle(1000)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)
    }

    @Test
    fun csvExportWritesRowPerPoint_completionDialogAndMenu109OpenResults() {
        openFromForm()
        linkStick()
        for (i in 0 until 20) readAt(i)
        waitFor { runBlocking { dao.getPointsBySession(sessionId) }.size == 20 }
        // The twentieth reading opens the completion dialog.
        assertEquals("¡Muestreo Completado!", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        ok()
        // Confirming it starts the results screen for this session; menu item 109 opens the same
        // screen.
        assertEquals(sessionId, shadowOf(activity).nextStartedActivity.getLongExtra("SESSION_ID", 0))
        assertEquals(ResultsActivity::class.java.name, menu(109)!!.component!!.className)

        view(R.id.btnExportCsv).performClick()
        val picker = shadowOf(activity).nextStartedActivity
        // The file name suggested to the picker turns the spaces in the establishment and lot
        // names into underscores.
        assertEquals("Grillo360_La_Esperanza_Lote_7_Grilla.csv", picker.getStringExtra(Intent.EXTRA_TITLE))
        val csv = File(app.filesDir, "out.csv")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(csv)))
        // The CSV is written later, so this polls until the file has content.
        waitFor { csv.exists() && csv.length() > 0 }
        val lines = csv.readLines()
        // Row 1 holds the quoted names and the 4.035 ha area; the point table's header is row 3.
        assertTrue(lines[1].startsWith("\"La Esperanza\",\"Lote 7\",4.035"))
        assertEquals("NUMERO,LATITUD,LONGITUD,ALTURA_CM,KG_MS_HA", lines[3])
        // Every row after the header starts with its point number, 1 to 20, once each and in
        // order.
        assertEquals((1..20).toList(), lines.drop(4).filter { it.isNotBlank() }.map { it.substringBefore(",").toInt() })
    }

    @Test
    fun menuStoresStartCoordsDiscAndZero_opensProfilesHistory_stayCalculatorGetsLot() {
        openFromForm()
        linkStick()
        menu(104)
        (custom() as LinearLayout).let { (it.getChildAt(0) as EditText).setText("-31.5"); (it.getChildAt(1) as EditText).setText("-61.25") }
        ok()
        assertEquals(listOf(-31.5f, -61.25f), listOf(prefs.getFloat("default_start_lat", 0f), prefs.getFloat("default_start_lng", 0f)))
        // Item 105, row 1, sets the disc to 30 cm. Item 107, rows 1 then 0, sets it to 35.5 cm.
        menu(105); pick(1)
        assertEquals(30f, prefs.getFloat("active_disc_cm", 0f))
        menu(107); pick(1); pick(0)
        assertEquals(35.5f, prefs.getFloat("active_disc_cm", 0f))

        menu(106); pick(1); (custom() as EditText).setText("55.5"); ok()
        assertEquals(55.5f, prefs.getFloat("altura_baston_real", 0f))
        menu(106); pick(2)
        assertEquals(60f, prefs.getFloat("altura_baston_real", 0f))
        // Row 0 of item 106 makes the next stick reading the new zero instead of a sample.
        menu(106); pick(0)
        stick.sendMeasure(58.5, 90); idle()
        assertEquals(58.5f, prefs.getFloat("altura_baston_real", 0f))
        // The zero reading completed no point, so the count stays at ✓ 0.
        assertEquals("Punto 1 de 20 (✓ 0)", text(R.id.tvCurrentTargetPoint))

        assertEquals(ProfilesActivity::class.java.name, menu(101)!!.component!!.className)
        assertEquals(HistoryActivity::class.java.name, menu(102)!!.component!!.className)
        view(R.id.btnAnimalStay).performClick()
        // 4.035 ha is rounded to 4.04; the offer is 0 because no sample was taken.
        assertEquals("Lote: 4.04 ha | Oferta: 0 kg MS/ha",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvLotSummary)!!.text.toString())
    }

    @Test
    fun readingsOutOfOrderComeBackMarkedOnTheSamePointsAfterReopening() {
        openFromForm()
        linkStick()
        for (i in listOf(4, 1, 8)) readAt(i)
        waitFor { runBlocking { dao.getPointsBySession(sessionId) }.size == 3 }
        // A new screen built from the same intent must restore the three readings from the
        // database.
        activity = Robolectric.buildActivity(GridSamplingActivity::class.java, activity.intent).setup().get()
        waitFor { text(R.id.tvCurrentTargetPoint).endsWith("(✓ 3)") }
        // The target goes back to the first unread point even though #5, #2 and #9 are done.
        assertEquals("Punto 1 de 20 (✓ 3)", text(R.id.tvCurrentTargetPoint)) // the first point not yet read
        linkStick()
        readAt(4) // #5 is done and no other point lies within 25 m
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Medición guardada."))
        readAt(0)
        assertEquals("✓ Punto #1 completado.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newStartPointKeepsDoneMarksOnTheirPoints() {
        openFromForm()
        linkStick()
        readAt(4)
        val done = markers[4].position
        view(R.id.btnSetStartPoint).performClick()
        tap(19); ok()
        // The start point moved, so the done point is found again by position rather than by
        // index.
        readAt(markers.indexOfFirst { it.position == done }) // that point is done: no other lies within 25 m
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Medición guardada."))
    }

    @Test
    fun turningTheScreenBeforeTheStickCheckShowsOnlyTheNewScreensDialog() {
        openFromForm()
        // The first instance is finished, so it cannot add dialogs after the baseline count below.
        activity.finish()
        val before = ShadowDialog.getShownDialogs().size
        Robolectric.buildActivity(GridSamplingActivity::class.java, activity.intent).setup().recreate()
        idle(2500)
        // Only the rebuilt instance's dialog is shown; the instance that recreate replaced adds
        // none.
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun historyContinueReopensGridSessionWithItsStoredPoints() {
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val list = history.findViewById<RecyclerView>(R.id.rvHistory)!!
        waitFor { list.adapter != null }
        // Creates and binds the first history row directly, without waiting for layout to bind it.
        val row = (list.adapter as HistoryAdapter).run { createViewHolder(list, 0).also { bindViewHolder(it, 0) } }
        row.binding.btnContinueSession.performClick()
        activity = Robolectric.buildActivity(GridSamplingActivity::class.java, shadowOf(history).nextStartedActivity).setup().get()
        // That session is a grid session with 30 points, all read, so every point comes back
        // marked.
        waitFor { text(R.id.tvCurrentTargetPoint) == "Punto 30 de 30 (✓ 30)" }
        val avg = runBlocking { dao.getPointsBySession(sessionId) }.map { it.calculatedKgMsHa }.average()
        // The shown availability is the mean of the stored points, in Spanish (Argentina) format
        // with one decimal.
        assertEquals(String.format(Locale("es", "AR"), "%,.1f kg MS/ha", avg), text(R.id.tvAvailabilityKgMsHa))
        // The outline comes back with one point more than its four corners, because the ring
        // repeats its first vertex.
        assertEquals(4, map.overlays.filterIsInstance<Polygon>().single().actualPoints.size - 1)
    }
}
