/*
 * When run is called, passes the activity's polygonGeoPoints to its displayPolygonOnMap.
 */
package com.peltetra.app.ui

class LoadPolygonPointsTask(private val activity: FieldMeasurementsActivity) {
    fun run() {
        activity.displayPolygonOnMap(activity.polygonGeoPoints)
    }
}
