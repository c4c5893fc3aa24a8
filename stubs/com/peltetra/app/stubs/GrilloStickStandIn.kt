/*
 * Stand-in for the Grillo360 height stick ("bastón"), a Bluetooth LE device these machines lack.
 * It plays the stick on Robolectric's Bluetooth shadows, for tests: advertise() reaches the scans
 * running as Grillo360_Baston with SERVICE_UUID; a connectGatt to it is accepted and offers the
 * MEASURE, COMMAND and STATUS characteristics with their CCCDs (the shadows answer MTU, discovery
 * and descriptor writes with success); every command written to COMMAND is recorded, and PING is
 * answered with PONG while answersPing holds. What it notifies comes from its caller (sendMeasure,
 * battery) and from what the app writes. Like the radio, it answers on the main looper: idle it
 * (the app waits 100 ms between its two CCCD writes).
 */
package com.peltetra.app.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import com.peltetra.app.ble.BleGrilloManager.Companion.CCCD_UUID
import com.peltetra.app.ble.BleGrilloManager.Companion.CHAR_COMMAND_UUID
import com.peltetra.app.ble.BleGrilloManager.Companion.CHAR_MEASURE_UUID
import com.peltetra.app.ble.BleGrilloManager.Companion.CHAR_STATUS_UUID
import com.peltetra.app.ble.BleGrilloManager.Companion.DEVICE_NAME
import com.peltetra.app.ble.BleGrilloManager.Companion.SERVICE_UUID
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class GrilloStickStandIn(address: String = "24:6F:28:A1:B2:C3") {
    /** The stick as the phone sees it. */
    val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(address)
    /** JSON text of each command the app wrote to COMMAND, in order. */
    val commands = mutableListOf<String>()
    /** Characteristics whose CCCD the app set to notify, in order. */
    val subscribed = mutableListOf<UUID>()
    /** The MTU the app asked for, once it has. */
    var mtu: Int? = null
    /** Battery percentage the stick reports (in PONG; sendMeasure sets it too). */
    var battery = 100
    /** Whether PING is answered. */
    var answersPing = true
    /** True while a GATT link to the app is open. */
    val isLinked get() = gatt != null

    private val handler = Handler(Looper.getMainLooper())
    private val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val measure = characteristic(CHAR_MEASURE_UUID, PROPERTY_NOTIFY)
    private val status = characteristic(CHAR_STATUS_UUID, PROPERTY_NOTIFY)
    private var gatt: BluetoothGatt? = null
    private lateinit var app: BluetoothGattCallback

    init {
        characteristic(CHAR_COMMAND_UUID, PROPERTY_WRITE_NO_RESPONSE)
        shadowOf(device).setName(DEVICE_NAME)
        shadowOf(device).setGattConnectionInterceptor(::accept)
    }

    /** One advertisement (name and SERVICE_UUID), heard by every scan running when the looper runs it. */
    fun advertise() {
        val name = DEVICE_NAME.toByteArray()
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE_UUID.leastSignificantBits).putLong(SERVICE_UUID.mostSignificantBits).array()
        val record = byteArrayOf(2, 0x01, 0x06, (name.size + 1).toByte(), 0x09) + name + byteArrayOf(17, 0x07) + uuid
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0)
        handler.post {
            val bt = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!
            shadowOf(bt.adapter.bluetoothLeScanner).scanCallbacks.toList()
                .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        }
    }

    /** The stick's button press: a MEASURE notification with this raw distance and battery. */
    fun sendMeasure(distanceCm: Double, battery: Int) {
        this.battery = battery
        notify(measure, JSONObject().put("type", "MEASURE").put("distance_cm", distanceCm).put("bat", battery))
    }

    private fun characteristic(uuid: UUID, property: Int) =
        BluetoothGattCharacteristic(uuid, property, PERMISSION_WRITE).also {
            it.addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(it)
        }

    private fun notify(c: BluetoothGattCharacteristic, json: JSONObject) {
        val g = checkNotNull(gatt) { "the stick has no GATT link" }
        val bytes = json.toString().toByteArray()
        handler.post {
            if (gatt !== g) return@post // the link dropped meanwhile: nothing arrives
            c.setValue(bytes)
            app.onCharacteristicChanged(g, c, bytes)
        }
    }

    /** Takes the link the app opens: serves the service and answers the app's steps, watching them. */
    private fun accept(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        val appCallback = shadow.gattCallback
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(measure)
        shadow.allowCharacteristicNotification(status)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, s: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) gatt = null
                appCallback.onConnectionStateChange(g, s, newState)
            }
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, s: Int) {
                this@GrilloStickStandIn.mtu = mtu
                appCallback.onMtuChanged(g, mtu, s)
            }
            override fun onServicesDiscovered(g: BluetoothGatt, s: Int) = appCallback.onServicesDiscovered(g, s)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, s: Int) {
                if (d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) subscribed += d.characteristic.uuid
                appCallback.onDescriptorWrite(g, d, s)
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, s: Int) {
                val text = String(c.value)
                commands += text
                if (answersPing && JSONObject(text).optString("cmd") == "PING") {
                    notify(status, JSONObject().put("type", "PONG").put("bat", battery))
                }
                appCallback.onCharacteristicWrite(g, c, s)
            }
        })
        gatt = g
        app = appCallback
        handler.post { shadow.notifyConnection(device.address) }
    }
}
