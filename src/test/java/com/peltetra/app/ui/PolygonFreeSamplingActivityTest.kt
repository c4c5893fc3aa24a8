/*
 * Exercises PolygonFreeSamplingActivity end to end: a lot outline arrives from a KML file, inline
 * KML or vertex arrays, stick readings become stored points and session averages, and the map,
 * compass, Bluetooth dialog, export and menu respond. Each test first builds the launching intent
 * the way the app does, through FreeSamplingActivity's form or saveDrawnLot, then open checks and
 * starts it, while GrilloStickStandIn, simulated GPS fixes and rotation-sensor events feed it. All
 * tests share one four-vertex square around -34.6, -58.4 and read results back through dao. setUp
 * grants location, turns Bluetooth on and registers the rotation sensor before any activity
 * exists.
 */
package com.peltetra.app.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.peltetra.app.R
import com.peltetra.app.data.db.GrilloDatabase
import com.peltetra.app.forgetFileProviderRoots
import com.peltetra.app.resetDatabase
import com.peltetra.app.stubs.GrilloStickStandIn
import com.peltetra.app.ui.dialogs.AnimalStayCalculatorDialog
import com.peltetra.app.waitFor
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PolygonFreeSamplingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("grillo_prefs", Context.MODE_PRIVATE)
    /**
     * runBlocking hands its own scope to getDatabase, and the property is ready only once
     * getDefaultProfile has returned.
     */
    private val dao by lazy { runBlocking { GrilloDatabase.getDatabase(app, this).grilloDao().also { it.getDefaultProfile() } } }
    private val stick = GrilloStickStandIn()
    private val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
    /**
     * Latitudes and longitudes pair up by index into a square 0.004 degrees a side centred on
     * -34.6, -58.4, listed without repeating the first corner.
     */
    private val lats = doubleArrayOf(-34.602, -34.602, -34.598, -34.598)
    private val lngs = doubleArrayOf(-58.402, -58.398, -58.398, -58.402)
    /**
     * KML coordinates go longitude first, as lng,lat,0 tuples separated by spaces, so the parsed
     * outline should equal square point for point.
     */
    private val kml = "<kml><Placemark><Polygon><outerBoundaryIs><LinearRing><coordinates>" +
        lats.indices.joinToString(" ") { "${lngs[it]},${lats[it]},0" } + "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark></kml>"
    private val square = lats.indices.map { GeoPoint(lats[it], lngs[it]) }
    private lateinit var controller: ActivityController<PolygonFreeSamplingActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(rotation)
        dao // opened and seeded before the app's screens use it
    }

    @After
    fun tearDown() { resetDatabase(); forgetFileProviderRoots() }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun click(id: Int): Intent? {
        activity.findViewById<View>(id)!!.performClick()
        return shadowOf(activity).nextStartedActivity
    }
    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun title() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    /**
     * single() throws unless the map holds exactly one Polygon overlay; marker does the same for
     * Marker.
     */
    private fun outline() = activity.findViewById<MapView>(R.id.mapView)!!.overlays.filterIsInstance<Polygon>().single().actualPoints
    private fun marker() = activity.findViewById<MapView>(R.id.mapView)!!.overlays.filterIsInstance<Marker>().single()

    /** The form's polygon-without-grid mode: [button] opens the picker or the map, answered with [result]; then save. */
    private fun fromForm(button: Int, result: Intent): Intent {
        val form = Robolectric.buildActivity(FreeSamplingActivity::class.java,
            Intent(app, FreeSamplingActivity::class.java).putExtra("IS_POLYGON_NO_GRID_MODE", true)).setup().get()
        form.findViewById<EditText>(R.id.etEstablishment)!!.setText("La Esperanza")
        form.findViewById<EditText>(R.id.etLotName)!!.setText("Lote 7")
        form.findViewById<View>(button)!!.performClick()
        // The intent the form just started, to the picker or the map, is answered with RESULT_OK
        // and result as though that screen had returned.
        shadowOf(form).receiveResult(shadowOf(form).nextStartedActivity, Activity.RESULT_OK, result)
        form.findViewById<View>(R.id.btnSaveLot)!!.performClick()
        waitFor { form.isFinishing }
        // Saving finishes the form; the intent it started last is the one open expects to target
        // PolygonFreeSamplingActivity.
        return shadowOf(form).nextStartedActivity
    }
    private fun fromKmlFile(): Intent =
        fromForm(R.id.btnLoadKml, Intent().setData(Uri.fromFile(File(app.filesDir, "lote.kml").apply { writeText(kml) })))

    /** MapDrawActivity's confirm in polygon-without-grid mode: saveDrawnLot passes the outline as inline KML. */
    private fun fromDrawnLot(): Intent {
        // Only built, not set up: the lifecycleScope and the finishing check are all this path
        // touches. The 10.0 passed below is the area the session totals later use, not one
        // computed from the outline.
        val draw = Robolectric.buildActivity(MapDrawActivity::class.java).get()
        draw.lifecycleScope.launch(Dispatchers.IO) { saveDrawnLot(draw, "La Esperanza", "Lote 7", kml, 10.0, 20) }
        waitFor { draw.isFinishing }
        return shadowOf(draw).nextStartedActivity
    }

    private fun open(intent: Intent) {
        assertEquals(PolygonFreeSamplingActivity::class.java.name, intent.component!!.className)
        controller = Robolectric.buildActivity(PolygonFreeSamplingActivity::class.java, intent).setup()
        waitFor { prefs.contains("active_disc_cm") } // the default profile has loaded
    }
    private fun linkStick() {
        stick.advertise(); idle(200)
        assertTrue(stick.isLinked)
    }
    private fun points() = runBlocking { dao.getPointsBySession(activity.intent.getLongExtra("SESSION_ID", 0)) }
    /**
     * Waits until the session holds one point per reading sent in this call, so it assumes the
     * session had no points before.
     */
    private fun measure(vararg rawCm: Double) {
        rawCm.forEach { stick.sendMeasure(it, 90); idle() }
        waitFor { points().size == rawCm.size }
    }
    private fun fix(lat: Double, accuracy: Float? = null) =
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = -58.4; accuracy?.let { this.accuracy = it }
            // Advancing the looper a second before stamping lets earlier work run and gives each
            // fix later wall-clock and elapsed-realtime times than the one before.
            idle(1000); time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })

    @Test
    fun outlineFromKmlFile_arrowDistanceAndDialFollowGpsAndCompass() {
        open(fromKmlFile())
        assertEquals(square, outline())

        // The first two fixes are 0.001 degree of latitude apart, about 111 m, which the label
        // shows as 110 m; the marker stays on the second fix.
        fix(-34.600); fix(-34.601)
        fix(-34.700, 50f) // a fix worse than 25 m is dropped
        assertEquals("Distancia: 110 m", text(R.id.tvWalkedDistance))
        assertEquals(GeoPoint(-34.601, -58.4), marker().position)

        // A rotation-vector event whose values are expected to turn both the dial and the heading
        // marker to -90 degrees.
        shadowOf(app.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(rotation).setValues(floatArrayOf(0f, 0f, -0.70710677f, 0.70710677f)).build())
        assertEquals(-90f, activity.findViewById<View>(R.id.layoutCompassDial)!!.rotation, 0.01f)
        assertEquals(-90f, marker().rotation, 0.01f)
    }

    @Test
    fun outlineFromInlineKmlOrFromPointArrays() {
        open(fromDrawnLot())
        assertEquals(square, outline())
        // The first screen goes through destroy before the second open replaces the controller.
        controller.pause().stop().destroy()

        // The drawn KML has gone from the cache: the vertex arrays the map returned draw the outline.
        open(fromForm(R.id.btnDrawOnMap, Intent().putExtra("DRAWN_KML_URI", "content://com.peltetra.app.fileprovider/cache/gone.kml")
            .putExtra("DRAWN_HECTARES", 16.0).putExtra("DRAWN_POINTS_LAT", lats).putExtra("DRAWN_POINTS_LNG", lngs)))
        assertEquals(square, outline())
    }

    @Test
    fun stickReadingsStoredAsPointsAndCounted_reopeningRestoresThem() {
        val intent = fromDrawnLot()
        open(intent)
        linkStick()
        fix(-34.6)
        measure(40.0, 50.0) // tare 60 cm: 21.66 and 11.66 cm of pasture; default profile 150 + 130 h
        val points = points()
        // Points are numbered from 1 in arrival order and keep the raw readings. Worked: 150 + 130
        // × 21.66 = 2965.8 kg MS/ha for the first one.
        assertEquals(listOf(1, 2), points.map { it.sequenceOrder })
        assertEquals(listOf(40.0, 50.0), points.map { it.rawLaserReadingCm })
        assertEquals(21.66, points[0].compressedHeightCm, 1e-9)
        assertEquals(2965.8, points[0].calculatedKgMsHa, 1e-9)
        assertEquals(-34.6, points[1].latitude, 0.0)
        // The session row keeps the averages that History and the growth comparison read: 10 ha here.
        val sessionId = intent.getLongExtra("SESSION_ID", 0)
        // The session row is updated after the points, so this waits for the average to land
        // between 16 and 17 before reading it.
        waitFor { runBlocking { dao.getSessionById(sessionId)!!.avgCompressedHeightCm } in 16.0..17.0 }
        runBlocking { dao.getSessionById(sessionId)!! }.run {
            // Worked: (21.66 + 11.66) / 2 = 16.66 cm and (2965.8 + 1665.8) / 2 = 2315.8 kg MS/ha,
            // where 1665.8 = 150 + 130 × 11.66; times 10 ha gives 23158 kg MS.
            assertEquals(16.66, avgCompressedHeightCm, 1e-9)
            assertEquals(2315.8, avgAvailabilityKgMsHa, 1e-9)
            assertEquals(23158.0, totalOfferKgMs, 1e-6)
        }
        fun hud() = listOf(text(R.id.tvMeasurementCounter), text(R.id.tvAvailabilityKgMsHa), text(R.id.tvTotalOfferKgMs))
        // The HUD uses a dot for thousands and a comma for decimals, and shows the total without
        // decimals.
        val shown = listOf("2", "2.315,8 kg MS/ha", "23.158 kg MS")
        assertEquals(shown, hud())

        // 2.5 s of looper time is enough for an unlinked screen to show its Bluetooth dialog, as
        // the Bluetooth test relies on.
        idle(2500)
        assertNull(ShadowDialog.getLatestDialog()) // linked in time: no Bluetooth dialog

        controller.pause().stop().destroy()
        // Reopening with the same intent and session id must restore the counter and totals from
        // stored points rather than start at zero.
        open(intent)
        waitFor { hud() == shown }
    }

    @Test
    fun centreLot_animalStayAndForraje360UseTheLotNumbers() {
        open(fromDrawnLot())
        val map = activity.findViewById<MapView>(R.id.mapView)!!
        // Moving the map far away first makes the recentring observable; the square's centre is
        // -34.6, -58.4, checked within 0.002 degree.
        map.controller.setCenter(GeoPoint(0.0, 0.0))
        click(R.id.btnCenterLot); idle(1000)
        assertEquals("Mapa centrado en el lote.", ShadowToast.getTextOfLatestToast())
        assertEquals(-34.6, map.mapCenter.latitude, 0.002)
        assertEquals(-58.4, map.mapCenter.longitude, 0.002)

        linkStick()
        measure(40.0)
        click(R.id.btnAnimalStay)
        val stay = ShadowDialog.getLatestDialog() as AnimalStayCalculatorDialog
        // One reading on 10 ha: 2965.8 kg MS/ha shows rounded to 2966 here, and Forraje360's total
        // is 2965.8 × 10 = 29658.0 kg MS.
        assertEquals("Lote: 10.00 ha | Oferta: 2966 kg MS/ha", stay.findViewById<TextView>(R.id.tvLotSummary)!!.text.toString())
        stay.dismiss()
        click(R.id.btnForraje360)
        assertEquals("FORRAJE360: Oferta Total = 29658.0 kg MS.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bluetoothDialogShowsByItselfWhileUnlinked_statusButtonRetriesAndTellsTheLink() {
        open(fromDrawnLot())
        // Nothing links within 2.5 s, so the unlinked dialog shows without any tap.
        idle(2500)
        assertEquals("⚠️ Bastón Desconectado", title())
        // The positive button starts a new search, announced by a toast.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Buscando bastón Bluetooth...", ShadowToast.getTextOfLatestToast())
        // While unlinked the status button opens the unlinked dialog again; linking afterwards
        // closes it and tints the button.
        click(R.id.btnBtStatus)
        val unlinked = dialog()
        linkStick()
        assertFalse(unlinked.isShowing) // the link closes it
        assertEquals(PorterDuffColorFilter(app.getColor(R.color.primary_neon), PorterDuff.Mode.SRC_ATOP),
            activity.findViewById<ImageView>(R.id.btnBtStatus)!!.colorFilter)
        click(R.id.btnBtStatus)
        assertEquals("📡 Bastón Conectado", title())
    }

    @Test
    fun exportNeedsAReading_thenOpensResultsWithSessionAndOutline() {
        val intent = fromKmlFile()
        open(intent)
        // With no reading, export starts nothing and only toasts.
        assertNull(click(R.id.btnExportExcel))
        assertEquals("Debe registrar al menos una medición.", ShadowToast.getTextOfLatestToast())

        linkStick()
        measure(40.0)
        val results = click(R.id.btnExportExcel)!!
        assertEquals(ResultsActivity::class.java.name, results.component!!.className)
        // Results get the names, polygon uri, session id and hectares unchanged from the sampling
        // intent, plus the outline's vertices as two parallel arrays in its order.
        for (key in listOf("ESTABLISHMENT_NAME", "LOT_NAME", "POLYGON_URI")) assertEquals(intent.getStringExtra(key), results.getStringExtra(key))
        assertEquals(intent.getLongExtra("SESSION_ID", 0), results.getLongExtra("SESSION_ID", -1))
        assertEquals(intent.getDoubleExtra("HECTARES", 0.0), results.getDoubleExtra("HECTARES", -1.0), 0.0)
        assertArrayEquals(outline().map { it.latitude }.toDoubleArray(), results.getDoubleArrayExtra("POLYGON_POINTS_LAT"), 0.0)
        assertArrayEquals(outline().map { it.longitude }.toDoubleArray(), results.getDoubleArrayExtra("POLYGON_POINTS_LNG"), 0.0)
    }

    @Test
    fun menuSetsDiscAndZero_opensStickSettingsProfilesAndHistory() {
        open(fromDrawnLot())
        fun menu(itemId: Int): Intent? {
            click(R.id.btnMenu)
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
            return shadowOf(activity).nextStartedActivity
        }
        // Item 105 lists discs and row 1 stores 30 cm; item 106 takes a typed zero, 55 here, from
        // the dialog's custom panel.
        menu(105); dialog().listView.performItemClick(null, 1, 0)
        assertEquals(30f, prefs.getFloat("active_disc_cm", 0f))
        menu(106)
        (dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("55")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(55f, prefs.getFloat("altura_baston_real", 0f))
        assertNull(menu(107))
        // Item 107's two rows are expected to print the values just set, so the list reflects
        // stored settings each time it opens.
        assertEquals(listOf("📐 Calibrar Cero (Tara) [Ref: 55.0 cm]", "🔘 Seleccionar Plato [Actual: 30.0 cm]"),
            (0..1).map { dialog().listView.adapter.getItem(it).toString() })
        assertEquals(ProfilesActivity::class.java.name, menu(101)!!.component!!.className)
        assertEquals(HistoryActivity::class.java.name, menu(102)!!.component!!.className)
    }
}
