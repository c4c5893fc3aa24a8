package com.peltetra.app.ui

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
import com.peltetra.app.resetDatabase
import com.peltetra.app.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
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

    @After
    fun tearDown() = resetDatabase()

    /** Main → free sampling card → form typed (1 ha, 20 points by default) and saved → the screen. */
    private fun openScreen(): FieldMeasurementsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.cardStartFreeSampling)!!.performClick()
        val form = Robolectric.buildActivity(FreeSamplingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        form.findViewById<EditText>(R.id.etEstablishment)!!.setText("La Chacra")
        form.findViewById<EditText>(R.id.etLotName)!!.setText("Lote 1")
        form.findViewById<EditText>(R.id.etHectares)!!.setText("1")
        form.findViewById<View>(R.id.btnSaveLot)!!.performClick()
        var next: Intent? = null
        // The form's permission request comes first; the app's own next screen follows the save.
        waitFor { shadowOf(form).nextStartedActivity?.also { next = it }?.component?.className == FieldMeasurementsActivity::class.java.name }
        val screen = Robolectric.buildActivity(FieldMeasurementsActivity::class.java, next).setup().get()
        // The default profile's disc lands in the preferences once the screen's start-up load is done.
        waitFor { screen.getSharedPreferences("grillo_prefs", 0).contains("active_disc_cm") }
        return screen
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun text(a: FieldMeasurementsActivity, id: Int) = a.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun gpsWalkGrowsTrailAndDistanceAndCountsDownToTheNextPoint() {
        val a = openScreen()
        val gps = shadowOf(a.getSystemService(LocationManager::class.java))
        // 0.0001° of latitude is about 11.09 m here; the suggested spacing is √(10000 m² / 20) ≈ 22.4 m.
        for (step in 0..2) gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -34.0 + step * 0.0001; longitude = -58.0; accuracy = 5f; time = 1_000_000L + step * 2000L; elapsedRealtimeNanos = time * 1_000_000L
        }).also { idle() }
        val trail = a.findViewById<MapView>(R.id.mapView)!!.overlays.filterIsInstance<Polyline>().single()
        assertEquals(3, trail.actualPoints.size)
        assertEquals("Distancia: 22 m", text(a, R.id.tvWalkedDistance))
        assertEquals("✓ ¡Punto sugerido! (en zona)", text(a, R.id.tvDistanceCountdown))
    }

    @Test
    fun compassTurnsMapAndDialFromRotationVector() {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        val a = openScreen()
        // A quarter turn about the vertical axis reads as azimuth 270°; the filter moves 35% of the
        // shortest way (−90°) from 0°, to 328.5°.
        val own = a.getSystemService(SensorManager::class.java)!!
        val rotation = own.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(own).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(rotation, floatArrayOf(0f, 0f, 0.70710677f, 0.70710677f)).build())
        assertEquals(-328.5f, a.findViewById<MapView>(R.id.mapView)!!.mapOrientation, 0.01f)
        assertEquals(-328.5f, a.findViewById<View>(R.id.layoutCompassDial)!!.rotation, 0.01f)
    }

    @Test
    fun menuSetsDiscAndStickHeightWithinRangeAndOpensProfilesAndHistory() {
        val a = openScreen()
        val prefs = a.getSharedPreferences("grillo_prefs", 0)
        fun pick(id: Int) {
            a.findViewById<View>(R.id.btnMenu)!!.performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(id))
        }
        fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
        fun choose(i: Int) = dialog().listView.performItemClick(null, i, i.toLong()).also { idle() }
        fun type(value: String) {
            fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
            edit(dialog().window!!.decorView)!!.setText(value)
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        pick(105); choose(3); type("40")
        assertEquals(40f, prefs.getFloat("active_disc_cm", 0f))
        pick(105); choose(3); type("150")
        assertEquals("Diámetro inválido (debe ser entre 5 y 150 cm).", ShadowToast.getTextOfLatestToast())
        assertEquals(40f, prefs.getFloat("active_disc_cm", 0f))

        pick(107); choose(2); type("250")
        assertEquals("Valor inválido (10 a 200 cm).", ShadowToast.getTextOfLatestToast())
        pick(107); choose(2); type("55")
        assertEquals(55f, prefs.getFloat("altura_baston_real", 0f))

        pick(101)
        assertEquals(ProfilesActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        pick(102)
        assertEquals(HistoryActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun exportRefusesWithoutMeasurement() {
        val a = openScreen()
        a.findViewById<View>(R.id.btnExportExcel)!!.performClick()
        assertEquals("Debe registrar al menos una medición.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
