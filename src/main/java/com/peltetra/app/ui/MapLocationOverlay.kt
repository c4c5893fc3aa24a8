/*
 * Feeds each GPS fix from the map's location overlay to the activity: it stores the fix as the
 * last location and, on the UI thread, updates proximity and distance.
 */
package com.peltetra.app.ui

import android.location.Location
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class MapLocationOverlay(
    provider: GpsMyLocationProvider,
    private val activity: GridSamplingActivity,
    view: MapView
) : MyLocationNewOverlay(provider, view) {
    override fun onLocationChanged(location: Location?, source: IMyLocationProvider?) {
        super.onLocationChanged(location, source)
        // Null fixes are skipped, so the stored location stays as it was.
        location?.let {
            activity.lastGpsLocation = it
            val point = GeoPoint(it.latitude, it.longitude)
            activity.runOnUiThread { activity.updateProximityAndDistance(point) }
        }
    }
}
