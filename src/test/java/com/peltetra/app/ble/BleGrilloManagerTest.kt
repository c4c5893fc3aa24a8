/*
 * Runs BleGrilloManager against a GrilloStickStandIn under Robolectric. Before each test, location
 * permission is granted, Bluetooth is on, the GPS provider has a last known fix, and a scan has
 * started that the stick answers, so every test begins linked. Listener callbacks are recorded as
 * strings in events, so one list comparison checks both their order and their content. The main
 * looper is advanced by hand, and nothing from the stick or the ping timer is handled until it is.
 */
package com.peltetra.app.ble

import android.Manifest
import android.bluetooth.BluetoothManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.peltetra.app.ble.BleGrilloManager.Companion.CHAR_MEASURE_UUID
import com.peltetra.app.ble.BleGrilloManager.Companion.CHAR_STATUS_UUID
import com.peltetra.app.ble.BleGrilloManager.Companion.PING_INTERVAL_MS
import com.peltetra.app.ble.BleGrilloManager.Companion.PING_TIMEOUT_MS
import com.peltetra.app.stubs.GrilloStickStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleGrilloManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private val stick = GrilloStickStandIn()
    /**
     * Each callback adds one string to events. A measure entry holds the height, latitude,
     * longitude and battery, but not the timestamp, so the assertions do not depend on the clock.
     */
    private val manager = BleGrilloManager(app, object : BleGrilloManager.BleListener {
        override fun onConnected() { events += "connected" }
        override fun onDisconnected() { events += "disconnected" }
        override fun onError(message: String) { events += "error $message" }
        override fun onMeasurementReceived(heightCm: Double, lat: Double, lon: Double, timestamp: Long, battery: Int) {
            events += "measure $heightCm $lat $lon $battery"
        }
        override fun onBatteryUpdated(batteryPct: Int) { events += "battery $batteryPct" }
        override fun onPingTimeout() { events += "ping timeout" }
    })

    /**
     * Runs the main-looper tasks that fall due within ms. idleFor(0) runs only the tasks that are
     * already due.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before
    fun linkToStick() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        // The fix set here is the one the measure event later carries (-34.6, -58.4). The manager
        // is expected to use this fix rather than any position coming from the stick.
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -34.6; longitude = -58.4 })
        // The scan starts before the stick advertises. The 200 ms that follow let the whole link
        // sequence run before a test body starts.
        manager.startScan()
        stick.advertise()
        idleFor(200)
    }

    @Test
    fun linkSequenceThenMeasureCarriesPhoneLocation() {
        // The link sequence leaves a trace on the stick: an MTU of 256, subscriptions to the
        // measure and status characteristics in that order, and exactly one command, SYNC_TIME.
        assertEquals(256, stick.mtu)
        assertEquals(listOf(CHAR_MEASURE_UUID, CHAR_STATUS_UUID), stick.subscribed)
        assertEquals(listOf("connected"), events)
        assertTrue(manager.isConnected())
        assertTrue(stick.commands.single().startsWith("{\"cmd\":\"SYNC_TIME\",\"ts\":"))

        stick.sendMeasure(57.5, 81)
        // The notification is handled only when the looper runs. It then yields a measure with the
        // phone's fix, followed by a separate battery update.
        idleFor(0)
        assertEquals(listOf("connected", "measure 57.5 -34.6 -58.4 81", "battery 81"), events)

        manager.sendCalibrationConfig(1.5, 0.98)
        assertEquals("{\"cmd\":\"CONFIG\",\"a\":1.5,\"b\":0.98}", stick.commands.last())
        manager.disconnect()
        assertFalse(stick.isLinked)
    }

    @Test
    fun pingTimeoutOnlyWithoutPong() {
        stick.battery = 64
        // While the stick answers the ping, one interval plus the timeout adds a PING command and
        // a battery event, and no ping timeout.
        idleFor(PING_INTERVAL_MS + PING_TIMEOUT_MS)
        assertEquals("{\"cmd\":\"PING\"}", stick.commands.last())
        assertEquals(listOf("connected", "battery 64"), events)

        stick.answersPing = false
        // Once answers stop, one more interval brings a third command and ends the events with
        // ping timeout.
        idleFor(PING_INTERVAL_MS)
        assertEquals(3, stick.commands.size)
        assertEquals("ping timeout", events.last())
    }
}
