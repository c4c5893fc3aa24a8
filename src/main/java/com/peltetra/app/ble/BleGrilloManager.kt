/*
 * Finds the cane over BLE, connects to it as a GATT client, and turns its JSON notifications into
 * listener callbacks that carry the phone's own location. Control runs from a scan match to
 * connect, then an MTU request, service discovery, and enabling MEASURE and then STATUS
 * notifications one after the other. After that the link is ready, so the clock is synced and the
 * ping loop and GPS start. Connection flags, cached characteristics, lastLocation and pendingPong
 * are shared between GATT callbacks and runnables on the main looper. Every listener call is
 * posted to that looper.
 */
package com.peltetra.app.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID
import org.json.JSONObject

/**
 * Holds one GATT link at a time; connect refuses a new one while gatt is set or a connection is
 * pending or ready.
 */
class BleGrilloManager(
    private val context: Context,
    private val listener: BleListener
) {
    companion object {
        private const val TAG = "BleGrilloManager"

        // UUIDs GATT definidos en el hardware Grillo360
        val SERVICE_UUID: UUID      = UUID.fromString("12345678-1234-1234-1234-1234567890AB")
        /**
         * Its notifications carry JSON text that processNotification routes by its "type" field,
         * not by which characteristic sent it.
         */
        val CHAR_MEASURE_UUID: UUID = UUID.fromString("12345678-1234-1234-1234-1234567890AC") // Notify
        /**
         * Commands are written here as UTF-8 JSON with no write response.
         */
        val CHAR_COMMAND_UUID: UUID = UUID.fromString("12345678-1234-1234-1234-1234567890AD") // Write
        val CHAR_STATUS_UUID: UUID  = UUID.fromString("12345678-1234-1234-1234-1234567890AE") // Notify
        /**
         * enableNotification writes the enable-notification value to this descriptor on each
         * notifying characteristic.
         */
        val CCCD_UUID: UUID         = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Scan callbacks also accept any name containing the substring check or any advertisement
         * listing SERVICE_UUID, so this exact name is only one of three ways to match.
         */
        const val DEVICE_NAME = "Grillo360_Baston"
        /**
         * A ping goes out every 30 s and must be answered within 10 s. For example, a ping at 30 s
         * is checked at 40 s, and the next ping is sent at 60 s.
         */
        const val PING_INTERVAL_MS = 30_000L // 30 segundos
        const val PING_TIMEOUT_MS  = 10_000L // 10 segundos
    }

    /**
     * Every method is invoked through handler, so implementations run on the main thread.
     */
    interface BleListener {
        fun onConnected()
        fun onDisconnected()
        fun onError(message: String)
        fun onMeasurementReceived(heightCm: Double, lat: Double, lon: Double, timestamp: Long, battery: Int)
        fun onBatteryUpdated(batteryPct: Int)
        fun onPingTimeout()
    }

    private val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val btAdapter: BluetoothAdapter = btManager.adapter
    /**
     * Posts all listener calls, the ping loop, its timeout checks and the delayed STATUS enable
     * onto the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Set by connectGatt and cleared on disconnect or a disconnected state, so while it is
     * non-null no second connection starts.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Becomes true only after both notifications are enabled, not when the link itself connects,
     * and sendCommand depends on it.
     */
    private var isConnected = false
    private var isConnecting = false
    private var isScanning = false

    // Características GATT cacheadas
    private var measureChar: BluetoothGattCharacteristic? = null
    /**
     * Stays null until service discovery finds it, and sendCommand drops every command while it is
     * null.
     */
    private var commandChar: BluetoothGattCharacteristic? = null
    private var statusChar: BluetoothGattCharacteristic? = null

    // GPS fallback cache
    private var lastLocation: Location? = null
    /**
     * Only keeps the latest fix. handleMeasure reads it when a measurement arrives.
     */
    private val locationListener = object : android.location.LocationListener {
        override fun onLocationChanged(location: Location) {
            lastLocation = location
        }
        override fun onProviderDisabled(provider: String) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    // Heartbeat / Ping loop
    private var pendingPong = false
    /**
     * Reschedules itself each run and stops on its own once isConnected is false. Each run also
     * posts a separate timeout check that fires onPingTimeout only if no PONG has cleared
     * pendingPong.
     */
    private val pingRunnable = object : Runnable {
        override fun run() {
            if (!isConnected) return
            sendCommand("{\"cmd\":\"PING\"}")
            pendingPong = true
            handler.postDelayed({
                if (pendingPong && isConnected) {
                    listener.onPingTimeout()
                }
            }, PING_TIMEOUT_MS)
            handler.postDelayed(this, PING_INTERVAL_MS)
        }
    }

    fun isConnected(): Boolean = isConnected

    // --- Scanning ---
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val scanRecord = result.scanRecord
            // Falls back from the advertised name to the device's cached name to an empty string,
            // and an empty string matches none of the three checks unless the UUID is advertised.
            val name = scanRecord?.deviceName ?: result.device.name ?: ""
            val hasTargetUuid = scanRecord?.serviceUuids?.any { it.uuid == SERVICE_UUID } == true

            // Log de depuración de todo lo encontrado
            Log.d(TAG, "Dispositivo BLE detectado: '$name' [MAC: ${result.device.address}]")

            // Stopping the scan before connecting keeps later results from matching. connect also
            // rejects duplicates if one slips through.
            if (name == DEVICE_NAME || name.contains("Grillo360") || hasTargetUuid) {
                Log.d(TAG, "¡Bastón Grillo360 encontrado! Conectando a ${result.device.address}...")
                stopScan()
                connect(result.device)
            }
        }

        // Same matching rules as single results, but only the first match in the batch is used.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            for (result in results) {
                val scanRecord = result.scanRecord
                val name = scanRecord?.deviceName ?: result.device.name ?: ""
                val hasTargetUuid = scanRecord?.serviceUuids?.any { it.uuid == SERVICE_UUID } == true
                
                if (name == DEVICE_NAME || name.contains("Grillo360") || hasTargetUuid) {
                    stopScan()
                    connect(result.device)
                    break
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // Clearing the flag lets a later startScan retry.
            isScanning = false
            Log.e(TAG, "Scan fallido: $errorCode")
            handler.post { listener.onError("Error de escaneo BLE ($errorCode)") }
        }
    }

    fun startScan() {
        // Does nothing while a scan is running or the adapter is off.
        if (isScanning || !btAdapter.isEnabled) return
        try {
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            // Escaneo sin filtros; la selección del bastón se hace en el callback.
            btAdapter.bluetoothLeScanner.startScan(null, settings, scanCallback)
            // Set only after startScan returns, so a thrown exception leaves the flag false and a
            // retry possible.
            isScanning = true
            Log.d(TAG, "Escaneando BLE...")
        } catch (e: Exception) {
            Log.e(TAG, "Error iniciando escaneo: ${e.message}")
        }
    }

    fun stopScan() {
        if (!isScanning) return
        try {
            btAdapter.bluetoothLeScanner.stopScan(scanCallback)
        } catch (e: Exception) {}
        // Cleared even if stopScan threw.
        isScanning = false
    }

    // --- GATT Client ---
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    isConnecting = false
                    Log.d(TAG, "GATT Conectado. Solicitando MTU 256...")
                    // Service discovery is deferred until onMtuChanged, so only one GATT operation
                    // runs at a time.
                    g.requestMtu(256) // Negociación de MTU
                }
                // Closes and clears the handle, which lets connect run again, and stops the ping
                // loop and GPS before notifying the listener.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    isConnecting = false
                    isConnected = false
                    Log.d(TAG, "GATT Desconectado.")
                    gatt?.close()
                    gatt = null
                    stopPingLoop()
                    stopGps()
                    handler.post { listener.onDisconnected() }
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            Log.d(TAG, "MTU Negociado: $mtu. Descubriendo servicios...")
            // Discovery starts whatever MTU the peripheral grants.
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                handler.post { listener.onError("Error descubriendo servicios GATT ($status)") }
                return
            }

            val service = g.getService(SERVICE_UUID)
            if (service == null) {
                // The link stays open here but isConnected stays false, so commands are dropped
                // until disconnect.
                handler.post { listener.onError("Servicio Grillo360 no encontrado en el ESP32") }
                return
            }

            // Any of these may be null. enableNotification returns early on null, which stops the
            // enable chain.
            measureChar = service.getCharacteristic(CHAR_MEASURE_UUID)
            commandChar = service.getCharacteristic(CHAR_COMMAND_UUID)
            statusChar  = service.getCharacteristic(CHAR_STATUS_UUID)

            Log.d(TAG, "Servicios descubiertos. Habilitando notificaciones MEASURE...")
            // Only one descriptor write can be in flight, so STATUS is enabled from this write's
            // callback rather than right away.
            enableNotification(g, measureChar) // Comenzar habilitando MEASURE
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: android.bluetooth.BluetoothGattDescriptor, status: Int) {
            Log.d(TAG, "Descriptor write OK [${descriptor.characteristic.uuid}] status=$status")
            // The status is only logged. The chain advances on any write result.
            when (descriptor.characteristic.uuid) {
                CHAR_MEASURE_UUID -> {
                    // Habiendo asegurado MEASURE, habilitamos STATUS
                    Log.d(TAG, "MEASURE notify habilitado. Habilitando STATUS...")
                    // Waits 100 ms on the main looper before starting the second descriptor write.
                    handler.postDelayed({
                        enableNotification(g, statusChar)
                    }, 100)
                }
                CHAR_STATUS_UUID -> {
                    // Ambos notify activos. Conexión lista.
                    Log.d(TAG, "STATUS notify habilitado. Conexión BLE lista.")
                    // Set before posting, so the sendCommand inside sendSyncTime passes its
                    // isConnected guard. A link torn down before the post runs starts nothing.
                    isConnected = true
                    handler.post {
                        if (!isConnected) return@post
                        listener.onConnected()
                        // Order matters: time sync goes out first, the first ping comes one
                        // interval later, and GPS starts last.
                        sendSyncTime()      // 1. Sincronizar reloj
                        startPingLoop()     // 2. Iniciar heartbeat
                        startGps()          // 3. Fuente GPS del celular
                    }
                }
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Decodes the whole value from offset 0 as a string, with null treated as blank.
            val raw = characteristic.getStringValue(0) ?: ""
            processNotification(characteristic.uuid, raw)
        }
    }

    private fun processNotification(uuid: UUID, raw: String) {
        Log.d(TAG, "NOTIFY Recibido [$uuid]: $raw")
        // Blank payloads, unknown or missing types, and invalid JSON are all ignored; the last is
        // logged.
        if (raw.isBlank()) return
        try {
            val json = JSONObject(raw)
            when (json.optString("type")) {
                "MEASURE" -> handleMeasure(json)
                "PONG"    -> handlePong(json)
                "ERROR"   -> handleBleError(json)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parseando JSON recibido: ${e.message} | Raw: $raw")
        }
    }

    private fun handleMeasure(json: JSONObject) {
        // Distancia cruda reportada por el bastón (distance_cm, lectura_laser_cm o h_cm)
        val rawCm = when {
            json.has("distance_cm")      -> json.optDouble("distance_cm", 0.0)
            json.has("lectura_laser_cm") -> json.optDouble("lectura_laser_cm", 0.0)
            else                         -> json.optDouble("h_cm", 0.0)
        }

        // A missing battery field reports 0.
        val batt = json.optInt("bat", 0)

        // Última ubicación conocida del celular
        val loc = lastLocation
        // With no fix yet, coordinates are sent as 0.0, 0.0.
        val lat = loc?.latitude ?: 0.0
        val lng = loc?.longitude ?: 0.0
        // The phone's reception time in Unix seconds, not a time sent by the cane.
        val ts = System.currentTimeMillis() / 1000

        Log.d(TAG, "Medición BLE recibida: rawDistance=${rawCm} cm | bat=${batt}% | lat=${lat} | lon=${lng}")

        // La distancia cruda se entrega sin ajustar.
        // The measurement callback always comes before the battery update from the same payload.
        handler.post {
            listener.onMeasurementReceived(rawCm, lat, lng, ts, batt)
            listener.onBatteryUpdated(batt)
        }
    }

    private fun handlePong(json: JSONObject) {
        // Clearing this makes the pending timeout check do nothing.
        pendingPong = false
        val batt = json.optInt("bat", 0)
        handler.post { listener.onBatteryUpdated(batt) }
        Log.d(TAG, "PONG ok. Batería: $batt%")
    }

    private fun handleBleError(json: JSONObject) {
        val code = json.optInt("code", 0)
        val msg = json.optString("msg", "Error")
        // For example, {"code":3,"msg":"x"} reaches the listener as "Error bastón [3]: x". A
        // missing msg becomes "Error".
        handler.post { listener.onError("Error bastón [$code]: $msg") }
    }

    private fun startGps() {
        try {
            // Registers GPS every 2 s and network every 3 s, both with a 1 m minimum move. The
            // network last-known fix seeds lastLocation only if GPS gave none.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2_000, 1f, locationListener)
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3_000, 1f, locationListener)
                if (lastLocation == null) {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                }
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Permiso GPS: ${e.message}")
        }
    }

    private fun stopGps() {
        try {
            locationManager.removeUpdates(locationListener)
        } catch (e: Exception) {}
    }

    private fun sendCommand(jsonStr: String) {
        // Silently drops the command when there is no handle, no command characteristic, or no
        // ready connection.
        val g = gatt ?: return
        val char = commandChar ?: return
        if (!isConnected) return

        try {
            val bytes = jsonStr.toByteArray(Charsets.UTF_8)
            char.setValue(bytes)
            char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            g.writeCharacteristic(char)
        } catch (e: Exception) {
            Log.e(TAG, "Error enviando comando: ${e.message}")
        }
    }

    private fun sendSyncTime() {
        // Unix seconds, matching the measurement timestamps.
        val now = System.currentTimeMillis() / 1000
        sendCommand("{\"cmd\":\"SYNC_TIME\",\"ts\":$now}")
    }

    // Enviar nuevos parámetros de calibración dinámica al bastón por BLE
    fun sendCalibrationConfig(interceptA: Double, slopeB: Double) {
        // Values go through Double's string form, so a=1.5, b=0.98 gives
        // {"cmd":"CONFIG","a":1.5,"b":0.98}. The command is dropped when not connected.
        sendCommand("{\"cmd\":\"CONFIG\",\"a\":$interceptA,\"b\":$slopeB}")
    }

    private fun enableNotification(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic?) {
        // Enables notification locally first, then writes the CCCD. With no CCCD the chain stops
        // and isConnected never becomes true.
        if (characteristic == null) return
        g.setCharacteristicNotification(characteristic, true)
        val descriptor = characteristic.getDescriptor(CCCD_UUID) ?: run {
            Log.e(TAG, "CCCD no encontrado para ${characteristic.uuid}")
            return
        }
        descriptor.value = android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        val writeOk = g.writeDescriptor(descriptor)
        Log.d(TAG, "Habilitando notificaciones [${characteristic.uuid}] éxito=$writeOk")
    }

    private fun startPingLoop() {
        // The first ping is sent one full interval after the link is ready.
        handler.postDelayed(pingRunnable, PING_INTERVAL_MS)
    }

    private fun stopPingLoop() {
        handler.removeCallbacks(pingRunnable)
        // Clearing pendingPong makes any timeout check already posted do nothing.
        pendingPong = false
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    private fun connect(device: BluetoothDevice) {
        // Synchronized, together with this three-way check, so that matches from scan callbacks
        // cannot open a second link.
        if (gatt == null && !isConnecting && !isConnected) {
            isConnecting = true
            Log.d(TAG, "Iniciando conexión GATT a ${device.address}...")
            // No auto-connect; the LE transport is forced.
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } else {
            Log.w(TAG, "Conexión BLE ya activa o en proceso. Omitiendo duplicado.")
        }
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    fun disconnect() {
        // Tears down scan, ping, GPS and flags before closing the handle. onDisconnected is not
        // called from here.
        stopScan()
        stopPingLoop()
        stopGps()
        isConnecting = false
        isConnected = false
        try {
            gatt?.disconnect()
            gatt?.close()
        } catch (e: Exception) {}
        gatt = null
    }
}
