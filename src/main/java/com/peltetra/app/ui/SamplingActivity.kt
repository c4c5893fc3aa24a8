/*
 * Shows an OpenStreetMap tile map with pinch and multi-touch gestures, plus a skip button that
 * only shows a toast. The activity's onResume and onPause are forwarded to the MapView so its tile
 * loading follows the screen's lifecycle.
 */
package com.peltetra.app.ui

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.peltetra.app.databinding.ActivitySamplingBinding
import org.osmdroid.tileprovider.tilesource.TileSourceFactory

class SamplingActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySamplingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        binding = ActivitySamplingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // Setup OSM Map View
        binding.mapView.setTileSource(TileSourceFactory.MAPNIK)
        binding.mapView.setMultiTouchControls(true)
        
        binding.btnSkipPoint.setOnClickListener {
            Toast.makeText(this, "Punto marcado como Sin Lectura (Omitido).", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // The binding is set in onCreate, which always runs before onResume, so the lateinit field
        // is initialized here.
        binding.mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.mapView.onPause()
    }
}
