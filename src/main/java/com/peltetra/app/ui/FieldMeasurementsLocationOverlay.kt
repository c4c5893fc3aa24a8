/*
 * Shows the device location on a map from a GPS provider. Its location callback only forwards to
 * MyLocationNewOverlay, so behaviour stays that of the parent overlay.
 */
package com.peltetra.app.ui

import android.location.Location

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class FieldMeasurementsLocationOverlay(provider: GpsMyLocationProvider, mapView: MapView) :
    MyLocationNewOverlay(provider, mapView) {

    override fun onLocationChanged(location: Location?, source: IMyLocationProvider?) {
        super.onLocationChanged(location, source)
    }
}
