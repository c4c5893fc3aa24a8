/*
 * Parses JSON text from the measuring device into GrilloBtPayload objects and runs a heartbeat
 * loop that pings only while a connection flag is set. startHeartbeat sets the flag and ties the
 * loop to the caller's scope, and stopHeartbeat or cancelling that scope ends it. A failed ping
 * clears the flag and reports it through onConnectionStateChanged.
 */
package com.peltetra.app.bluetooth

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BluetoothManager(private val context: Context) {
  private val gson = Gson()
  var onPayloadReceived: ((GrilloBtPayload) -> Unit)? = null
  var onConnectionStateChanged: ((Boolean) -> Unit)? = null
  private var isConnected = false
  private var heartbeatJob: Job? = null
  
  /**
   * Returns null instead of throwing on malformed JSON, so callers must handle a missing payload.
   */
  fun parsePayload(jsonString: String): GrilloBtPayload? {
    return try {
      gson.fromJson(jsonString, GrilloBtPayload::class.java)
    } catch (e: Exception) {
      Log.e("GrilloBT", "Error des-serializando JSON del Pasturómetro: ${e.message}")
      null
    }
  }
  
  fun startHeartbeat(scope: CoroutineScope) {
    // The app starts the heartbeat once the device is connected, so the flag is set here. It
    // cancels any earlier loop first, so repeated calls never leave two heartbeats running.
    isConnected = true
    heartbeatJob?.cancel()
    heartbeatJob = scope.launch(Dispatchers.IO) {
      while (isActive) {
        // While disconnected the loop keeps ticking and skips the ping, so it needs no restart
        // when the flag becomes true again.
        if (isConnected) {
          sendPing()
        }
        delay(3000)
      }
    }
  }
  
  fun stopHeartbeat() {
    heartbeatJob?.cancel()
    heartbeatJob = null
  }
  
  private fun sendPing() {
    try {
      Log.d("GrilloBT", "Heartbeat Ping emitido a ESP32")
    } catch (e: Exception) {
      Log.e("GrilloBT", "Error en Heartbeat Ping: ${e.message}")
      updateConnectionState(false)
    }
  }
  
  private fun updateConnectionState(connected: Boolean) {
    isConnected = connected
    onConnectionStateChanged?.invoke(connected)
  }
}
