/*
 * Runs FieldMeasurementsActivity end to end under Robolectric. Each test reaches the screen
 * through MainActivity and the free sampling form, so a real lot and session exist in the app's
 * database. The tests then feed in stick notifications, GPS fixes, rotation-sensor events, clicks
 * and dialog answers. The database singleton is opened by the test first and reset after each
 * test. The helpers advance the main looper after each action so that handlers and IO results land
 * before the assertions.
 */
package com.peltetra.app.ui

import android.bluetooth.BluetoothManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.peltetra.app.R
import com.peltetra.app.data.db.GrilloDatabase
import com.peltetra.app.resetDatabase
import com.peltetra.app.stubs.GrilloStickStandIn
import com.peltetra.app.waitFor
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FieldMeasurementsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The Bluetooth adapter is switched on only by tests that want the screen's scan to find the
     * stick.
     */
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /** The app's database, opened here first so that its seeding (the default profile) is done on return. */
    private val dao by lazy { runBlocking { GrilloDatabase.getDatabase(app, this).grilloDao().also { it.getDefaultProfile() } } }

    @After
    fun tearDown() = resetDatabase()

    /**
     * Main → free sampling card → form typed (2 ha, 20 points by default) and saved → the screen,
     * once its start-up load is done. The default profile gets a 500, b 280 first.
     */
    private fun openScreen(): FieldMeasurementsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The profile is changed before the form saves, so the worked biomass figures use 500 +
        // 280 × height.
        runBlocking { dao.updateProfile(dao.getDefaultProfile()!!.copy(interceptA = 500.0, slopeB = 280.0)) }
        main.findViewById<View>(R.id.cardStartFreeSampling)!!.performClick()
        // The form's start intent is taken from MainActivity and built here. Robolectric records
        // started activities but does not start them.
        val form = Robolectric.buildActivity(FreeSamplingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        form.findViewById<EditText>(R.id.etEstablishment)!!.setText("La Chacra")
        form.findViewById<EditText>(R.id.etLotName)!!.setText("Lote 1")
        // The lot has 2 ha, which doubles every total offer below.
        form.findViewById<EditText>(R.id.etHectares)!!.setText("2")
        form.findViewById<View>(R.id.btnSaveLot)!!.performClick()
        var next: Intent? = null
        // The form's permission request comes first; the app's own next screen follows the save.
        waitFor { shadowOf(form).nextStartedActivity?.also { next = it }?.component?.className == FieldMeasurementsActivity::class.java.name }
        // The screen is built from the intent the form started, carrying its session.
        return reopen(next!!)
    }

    private fun reopen(intent: Intent): FieldMeasurementsActivity {
        // Each build goes through setup(), and the screen is not returned until its start-up load
        // has finished.
        val screen = Robolectric.buildActivity(FieldMeasurementsActivity::class.java, intent).setup().get()
        // The default profile's disc lands in the preferences once the start-up load is done.
        waitFor { screen.getSharedPreferences("grillo_prefs", 0).contains("active_disc_cm") }
        return screen
    }

    /** Bluetooth on before the screen starts its scan; the stick answers it. */
    private fun linkedStick() = GrilloStickStandIn().also { shadowOf(adapter).setEnabled(true) }
    private fun GrilloStickStandIn.link() = apply { advertise(); idle(200) }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun text(a: FieldMeasurementsActivity, id: Int) = a.findViewById<TextView>(id)!!.text.toString()
    /**
     * Each click is followed by a zero-length idle, so work posted by the click has run before the
     * check.
     */
    private fun click(a: FieldMeasurementsActivity, id: Int) = a.findViewById<View>(id)!!.performClick().also { idle() }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun title() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun positive() = dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }
    /**
     * Each step moves the fix 0.0001° north and 2 s later, at an accuracy of 5 m.
     * elapsedRealtimeNanos is matched to that time in nanoseconds.
     */
    private fun fix(a: FieldMeasurementsActivity, northSteps: Int) {
        // 0.0001° of latitude is about 11.09 m here.
        shadowOf(a.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -34.0 + northSteps * 0.0001; longitude = -58.0; accuracy = 5f
            time = 1_000_000L + northSteps * 2000L; elapsedRealtimeNanos = time * 1_000_000L
        })
        idle()
    }
    private fun markers(a: FieldMeasurementsActivity) = a.findViewById<MapView>(R.id.mapView)!!.overlays.filterIsInstance<Marker>()

    @Test
    fun eachMeasureBecomesAStoredPointWithMarkerAndAveragesAndReopeningShowsThem() {
        // The tare of 58 is stored before the screen opens, so the height figures below use it.
        app.getSharedPreferences("grillo_prefs", 0).edit().putFloat("altura_baston_real", 58f).commit()
        val stick = linkedStick()
        val a = openScreen()
        stick.link()
        fix(a, 0)
        // The session the form created arrives as the SESSION_ID extra.
        val sessionId = a.intent.getLongExtra("SESSION_ID", 0)
        fun stored() = runBlocking { dao.getSessionById(sessionId)!! }
        // Tare 58: 50 cm reads 9.66 cm (8 + 1.66) → 500 + 280 × 9.66 = 3204.8; 48 cm reads 11.66 → 3764.8.
        stick.sendMeasure(50.0, 90); idle()
        // The averages are stored off the main thread after each point, so the test polls the row
        // until the first point shows up.
        waitFor { stored().avgCompressedHeightCm > 0 }
        stick.sendMeasure(48.0, 88); idle()
        // An average above 10 means the second point is included: (9.66 + 11.66) / 2 = 10.66.
        waitFor { stored().avgCompressedHeightCm > 10 }
        assertEquals("2", text(a, R.id.tvMeasurementCounter))
        // (3204.8 + 3764.8) / 2 = 3484.8 is shown with a dot for thousands and a comma for
        // decimals. The total, 3484.8 × 2 ha = 6969.6, is shown rounded to 6.970.
        assertEquals("3.484,8 kg MS/ha", text(a, R.id.tvAvailabilityKgMsHa))
        assertEquals("6.970 kg MS", text(a, R.id.tvTotalOfferKgMs))
        // The battery shown is the one from the latest notification.
        assertEquals("88%", text(a, R.id.tvBatteryStatus))
        // Marker titles give the sequence number and the height at one decimal, in measure order.
        assertEquals(listOf("#1 (9.7 cm)", "#2 (11.7 cm)"), markers(a).map { it.title })
        assertEquals(-34.0, markers(a)[0].position.latitude, 1e-9)

        val points = runBlocking { dao.getPointsBySession(sessionId) }
        assertEquals(listOf(1, 2), points.map { it.sequenceOrder })
        assertEquals(listOf(50.0, 48.0), points.map { it.rawLaserReadingCm })
        assertEquals(9.66, points[0].compressedHeightCm, 1e-9)
        assertEquals(3764.8, points[1].calculatedKgMsHa, 1e-9)
        assertEquals(-58.0, points[1].longitude, 1e-9)
        val session = stored()
        assertEquals(10.66, session.avgCompressedHeightCm, 1e-9)
        assertEquals(3484.8, session.avgAvailabilityKgMsHa, 1e-9)
        assertEquals(6969.6, session.totalOfferKgMs, 1e-9)

        // Reopening with the same intent rebuilds the counter, the average and the two markers
        // from the stored points.
        val again = reopen(a.intent)
        waitFor { markers(again).size == 2 }
        assertEquals("2", text(again, R.id.tvMeasurementCounter))
        assertEquals("3.484,8 kg MS/ha", text(again, R.id.tvAvailabilityKgMsHa))
    }

    @Test
    fun screenWithoutSessionClosesAndIsDestroyedWithoutStickLink() {
        // With no SESSION_ID extra, the screen finishes during create and shows a toast.
        // Destroying it afterwards must work even though no stick link was ever set up.
        val screen = Robolectric.buildActivity(FieldMeasurementsActivity::class.java).create()
        assertTrue(screen.get().isFinishing)
        assertEquals("Sesión inválida. Vuelva a registrar el lote.", ShadowToast.getTextOfLatestToast())
        screen.destroy()
    }

    @Test
    fun gpsWalkGrowsTrailAndDistanceAndCountsDownToTheNextPoint() {
        val a = openScreen()
        // Suggested spacing: √(20000 m² / 20) ≈ 31.6 m.
        for (step in 0..2) fix(a, step)
        assertEquals("Distancia: 22 m", text(a, R.id.tvWalkedDistance))
        assertEquals("Faltan 9 m para prox. muestra", text(a, R.id.tvDistanceCountdown))
        // The fourth fix brings the walk to about 33 m, past 31.6 m, so a point is suggested. The
        // trail polyline then holds all four fixes.
        fix(a, 3)
        assertEquals(4, a.findViewById<MapView>(R.id.mapView)!!.overlays.filterIsInstance<Polyline>().single().actualPoints.size)
        assertEquals("Distancia: 33 m", text(a, R.id.tvWalkedDistance))
        assertEquals("✓ ¡Punto sugerido! (en zona)", text(a, R.id.tvDistanceCountdown))
    }

    @Test
    fun compassTurnsMapAndDialFromRotationVector() {
        // The rotation-vector sensor must exist before the screen opens so that the screen can
        // register for it.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        val a = openScreen()
        // A quarter turn about the vertical axis reads as azimuth 270°; the filter moves 35% of the
        // shortest way (−90°) from 0°, to 328.5°.
        val sensors = a.getSystemService(SensorManager::class.java)!!
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
            sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), floatArrayOf(0f, 0f, 0.70710677f, 0.70710677f)).build())
        // The map and the compass dial are both turned by the negative of the filtered azimuth.
        assertEquals(-328.5f, a.findViewById<MapView>(R.id.mapView)!!.mapOrientation, 0.01f)
        assertEquals(-328.5f, a.findViewById<View>(R.id.layoutCompassDial)!!.rotation, 0.01f)
    }

    @Test
    fun bluetoothStatusDialogShowsByItselfAndRetryScansAgain() {
        // Bluetooth is still off, so the scan does not start, and after 2.5 s the status dialog
        // appears without any tap.
        val a = openScreen()
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        idle(2500)
        assertEquals("⚠️ Bastón Desconectado", title())
        assertTrue(scanner.scanCallbacks.isEmpty())
        // Bluetooth switched on, then "Reintentar Conexión": the scan starts and finds the stick.
        shadowOf(adapter).setEnabled(true)
        // The positive button retries the connection, and with Bluetooth now on, one scan callback
        // is registered.
        positive()
        assertEquals("Buscando bastón Bluetooth...", ShadowToast.getTextOfLatestToast())
        assertEquals(1, scanner.scanCallbacks.size)
        // Advertising after the retry links the stick, and the screen confirms the link with a
        // toast.
        val stick = GrilloStickStandIn().link()
        assertTrue(stick.isLinked)
        assertEquals("✓ Bastón conectado.", ShadowToast.getTextOfLatestToast())
        // The status button opens the dialog again, now with the connected title.
        click(a, R.id.btnBtStatus)
        assertEquals("📡 Bastón Conectado", title())
    }

    @Test
    fun menuSetsDiscTareAndStickHeightWithinRangeAndOpensProfilesAndHistory() {
        val stick = linkedStick()
        val a = openScreen()
        stick.link()
        val prefs = a.getSharedPreferences("grillo_prefs", 0)
        // Opens the popup menu and fires the item with the given id directly through its click
        // listener.
        fun pick(id: Int) {
            click(a, R.id.btnMenu)
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(id))
        }
        fun choose(i: Int) = dialog().listView.performItemClick(null, i, i.toLong()).also { idle() }
        // Types into the EditText that the dialog holds as its custom view, then confirms.
        fun type(value: String) {
            (dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(value)
            positive()
        }
        // Item 105 sets the disc. Its fourth list entry asks for a typed diameter, and 40 is
        // stored.
        pick(105); choose(3); type("40")
        assertEquals(40f, prefs.getFloat("active_disc_cm", 0f))
        // 150 is rejected and the stored disc stays at 40.
        pick(105); choose(3); type("150")
        assertEquals("Diámetro inválido (debe ser entre 5 y 150 cm).", ShadowToast.getTextOfLatestToast())
        assertEquals(40f, prefs.getFloat("active_disc_cm", 0f))

        // After item 106 is confirmed, the next stick reading of 57.5 cm is stored as
        // altura_baston_real and not counted as a measurement.
        pick(106); positive()
        stick.sendMeasure(57.5, 90); idle()
        assertEquals(57.5f, prefs.getFloat("altura_baston_real", 0f))
        assertEquals("0", text(a, R.id.tvMeasurementCounter))

        // Item 107's third entry takes a typed stick height: 250 is rejected and 55 is accepted.
        pick(107); choose(2); type("250")
        assertEquals("Valor inválido (10 a 200 cm).", ShadowToast.getTextOfLatestToast())
        pick(107); choose(2); type("55")
        assertEquals(55f, prefs.getFloat("altura_baston_real", 0f))

        // Items 101 and 102 open the profiles and history screens.
        pick(101)
        assertEquals(ProfilesActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        pick(102)
        assertEquals(HistoryActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun exportNeedsAMeasurementThenOpensResults_forraje360ShowsTotalOffer() {
        val stick = linkedStick()
        val a = openScreen()
        stick.link()
        // Exporting before any measurement only shows a toast and starts no activity.
        click(a, R.id.btnExportExcel)
        assertEquals("Debe registrar al menos una medición.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)

        // Default tare 60: 50 cm reads 11.66 cm → 500 + 280 × 11.66 = 3764.8 kg MS/ha, × 2 ha.
        stick.sendMeasure(50.0, 90); idle()
        click(a, R.id.btnForraje360)
        // 3764.8 kg MS/ha × 2 ha = 7529.6 kg MS.
        assertEquals("FORRAJE360: Oferta Total = 7529.6 kg MS.", ShadowToast.getTextOfLatestToast())
        click(a, R.id.btnExportExcel)
        // Once a measurement exists, export opens ResultsActivity with the session id,
        // establishment, lot and hectares.
        val results = shadowOf(a).nextStartedActivity
        assertEquals(ResultsActivity::class.java.name, results.component!!.className)
        assertEquals(a.intent.getLongExtra("SESSION_ID", 0), results.getLongExtra("SESSION_ID", -1))
        assertEquals("La Chacra", results.getStringExtra("ESTABLISHMENT_NAME"))
        assertEquals("Lote 1", results.getStringExtra("LOT_NAME"))
        assertEquals(2.0, results.getDoubleExtra("HECTARES", 0.0), 0.0)
    }
}
