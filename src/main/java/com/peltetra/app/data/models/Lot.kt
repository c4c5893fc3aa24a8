/*
 * Serializable record of a lot: owning establishment, name, optional GeoJSON outline and area in
 * hectares.
 */
package com.peltetra.app.data.models

import java.io.Serializable

data class Lot(
    val id: Long = 0,
    val establishmentId: Long,
    val name: String,
    val geoJsonPolygon: String? = null,
    val areaHectares: Double = 0.0
) : Serializable
