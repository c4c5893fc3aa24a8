/*
 * Holds one device reading; Gson fills it from JSON keys named like these properties.
 */
package com.peltetra.app.bluetooth

data class GrilloBtPayload(
  val id: Long,
  val timestamp: Long,
  val lat: Double,
  val lng: Double,
  val lectura_laser_cm: Double
)
