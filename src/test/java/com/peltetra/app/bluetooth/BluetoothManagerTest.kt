/*
 * Checks two parts of BluetoothManager. One is its JSON payload parser. The other is the heartbeat
 * launched on a scope the test owns, which should log a ping under the GrilloBT tag.
 */
package com.peltetra.app.bluetooth

import com.peltetra.app.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BluetoothManagerTest {
    private val manager = BluetoothManager(RuntimeEnvironment.getApplication())

    @Test
    fun parsesEveryPayloadFieldAndGivesNullForTextThatDoesNotParse() {
        assertEquals(GrilloBtPayload(7, 1700000000123, -34.61, -58.38, 42.5),
            manager.parsePayload("""{"id":7,"timestamp":1700000000123,"lat":-34.61,"lng":-58.38,"lectura_laser_cm":42.5}"""))
        // Text that does not parse as the payload gives null instead of an exception.
        assertNull(manager.parsePayload("lectura: 42,5"))
    }

    @Test
    fun heartbeatStartedAfterConnectingPings() {
        // The scope has a Job of its own, so the test can cancel whatever startHeartbeat launched
        // on it.
        val scope = CoroutineScope(Job())
        manager.startHeartbeat(scope)
        // waitFor pumps the main looper and sleeps between checks, which gives the heartbeat real
        // time to log.
        waitFor { ShadowLog.getLogsForTag("GrilloBT").any { it.msg == "Heartbeat Ping emitido a ESP32" } }
        scope.cancel()
    }
}
