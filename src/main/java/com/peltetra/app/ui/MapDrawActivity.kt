/*
 * Lets the user draw a field boundary on a satellite map and returns it either as a KML file with
 * its area or by passing it straight to saveDrawnLot. Taps in edit mode add vertices. Each vertex
 * is stored twice: as a GeoPoint in polygonPoints and as a draggable Marker at the same index in
 * vertexMarkers. Every edit keeps these two lists aligned and then calls updatePolygonOverlay to
 * redraw the shape and the area label. One shared index tracks the selected vertex and is updated
 * by marker clicks, drags and the delete button. Confirming needs at least three points, computes
 * hectares and the KML, and then branches on the IS_POLYGON_NO_GRID_MODE extra.
 */
package com.peltetra.app.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.peltetra.app.databinding.ActivityMapDrawBinding
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.TilesOverlay

class MapDrawActivity : AppCompatActivity(), MapEventsReceiver {

    private lateinit var binding: ActivityMapDrawBinding
    /**
     * Parallel to vertexMarkers: index i in both lists is the same vertex, and the order is the
     * ring order used for drawing, area and KML.
     */
    private val polygonPoints = mutableListOf<GeoPoint>()
    private val vertexMarkers = mutableListOf<Marker>()
    /**
     * Null until setupMapView creates it, which is why every use goes through a safe call.
     */
    private var osmPolygon: Polygon? = null
    /**
     * Set while a marker is being dragged, so the edit-mode touch listener stops swallowing move
     * events and lets the drag through.
     */
    private var isDraggingMarker = false
    
    private var isEditMode = false
    /**
     * A value of -1 means no vertex is selected; otherwise it indexes both vertex lists and
     * enables the delete button.
     */
    private var selectedVertexIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Cargar configuración de OSMDroid
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        
        // The osmdroid configuration above is loaded first so the map view created by this
        // inflation picks up those settings.
        binding = ActivityMapDrawBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnClose.setOnClickListener {
            finish()
        }

        setupMapView()
        
        // Inicializar estado del botón de edición
        updateEditModeUI()
        
        binding.btnToggleEditMode.setOnClickListener {
            isEditMode = !isEditMode
            updateEditModeUI()
        }

        // Eliminar vértice seleccionado (tacho de basura)
        binding.btnDeleteVertex.setOnClickListener {
            // The bounds check guards against a stale index, for example after the lists shrank
            // without the selection being reset.
            if (selectedVertexIndex != -1 && selectedVertexIndex < polygonPoints.size) {
                polygonPoints.removeAt(selectedVertexIndex)
                // The marker is removed at the same index as the point, which keeps the two lists
                // parallel.
                val marker = vertexMarkers.removeAt(selectedVertexIndex)
                binding.mapView.overlays.remove(marker)
                
                selectedVertexIndex = -1
                binding.btnDeleteVertex.isEnabled = false
                
                // Actualizar iconos restantes por si cambiaron de estado
                refreshMarkerIcons()
                updatePolygonOverlay()
            }
        }

        binding.btnUndoPoint.setOnClickListener {
            if (polygonPoints.isNotEmpty()) {
                // Undo always removes the most recently appended vertex, not the selected one.
                polygonPoints.removeAt(polygonPoints.size - 1)
                if (vertexMarkers.isNotEmpty()) {
                    val lastMarker = vertexMarkers.removeAt(vertexMarkers.size - 1)
                    binding.mapView.overlays.remove(lastMarker)
                }
                // The selection is cleared because it may have pointed at the removed vertex or
                // may now be out of range.
                selectedVertexIndex = -1
                binding.btnDeleteVertex.isEnabled = false
                refreshMarkerIcons()
                updatePolygonOverlay()
            }
        }

        binding.btnClearMap.setOnClickListener {
            polygonPoints.clear()
            for (marker in vertexMarkers) {
                binding.mapView.overlays.remove(marker)
            }
            vertexMarkers.clear()
            selectedVertexIndex = -1
            binding.btnDeleteVertex.isEnabled = false
            // With both lists empty, this empties the polygon and resets the label to 0.00 ha and
            // 0 vertices. No icon refresh is needed because no markers remain.
            updatePolygonOverlay()
        }

        binding.btnConfirmPolygon.setOnClickListener {
            if (polygonPoints.size < 3) {
                Toast.makeText(this, "Debe marcar al menos 3 puntos para formar un polígono.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The area and KML are computed on the main thread from the current vertex list before
            // either branch runs.
            val hectareasCalculadas = calculatePolygonAreaHectares(polygonPoints)
            val isPolygonNoGridMode = intent.getBooleanExtra("IS_POLYGON_NO_GRID_MODE", false)
            val kmlBuilt = buildKmlString(polygonPoints)

            if (isPolygonNoGridMode) {
                val estName = intent.getStringExtra("ESTABLISHMENT_NAME") ?: "Establecimiento"
                val loteName = intent.getStringExtra("LOT_NAME") ?: "Lote"
                // If the launcher supplied no names or point count, the defaults
                // "Establecimiento", "Lote" and 20 are used.
                val targetPoints = intent.getIntExtra("TARGET_POINTS", 20)
                
                // Guardar directamente sin cuadrícula
                lifecycleScope.launch(Dispatchers.IO) {
                    saveDrawnLot(this@MapDrawActivity, estName, loteName, kmlBuilt, hectareasCalculadas, targetPoints)
                }
            } else {
                try {
                    // A millisecond timestamp makes each confirmation write a new file in the app
                    // cache instead of overwriting an earlier one.
                    val kmlFile = File(cacheDir, "drawn_polygon_${System.currentTimeMillis()}.kml")
                    kmlFile.writeText(kmlBuilt)
                    
                    // The authority must match a FileProvider declared for this package. If it
                    // does not, getUriForFile throws, and the catch below shows a toast and keeps
                    // the activity open.
                    val uri = FileProvider.getUriForFile(
                        this,
                        "${packageName}.fileprovider",
                        kmlFile
                    )
                    
                    val resultIntent = Intent()
                    resultIntent.putExtra("DRAWN_KML_URI", uri.toString())
                    resultIntent.putExtra("DRAWN_HECTARES", hectareasCalculadas)
                    // The latitude and longitude arrays are parallel and follow the drawing order.
                    // For three taps, both arrays have length 3 and are not closed.
                    resultIntent.putExtra("DRAWN_POINTS_LAT", polygonPoints.map { it.latitude }.toDoubleArray())
                    resultIntent.putExtra("DRAWN_POINTS_LNG", polygonPoints.map { it.longitude }.toDoubleArray())
                    
                    setResult(RESULT_OK, resultIntent)
                    finish()
                } catch (e: Exception) {
                    Toast.makeText(this, "Error al generar polígono: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun updateEditModeUI() {
        if (isEditMode) {
            binding.mapView.setMultiTouchControls(false)
            // In edit mode, move gestures are consumed so the map does not pan, and pinch zoom is
            // turned off above. During a marker drag the listener returns false so the drag still
            // receives the moves.
            binding.mapView.setOnTouchListener { _, event ->
                event.action == android.view.MotionEvent.ACTION_MOVE && !isDraggingMarker
            }
            binding.btnToggleEditMode.text = "✓ Finalizar Edición"
            binding.btnToggleEditMode.setTextColor(ContextCompat.getColor(this, com.peltetra.app.R.color.primary_neon))
            binding.btnToggleEditMode.setStrokeColorResource(com.peltetra.app.R.color.primary_neon)
            Toast.makeText(this, "Modo Edición Activo: Toque para agregar y arrastre vértices.", Toast.LENGTH_SHORT).show()
        } else {
            // Navigation mode restores pinch zoom and removes the listener, so panning works
            // normally.
            binding.mapView.setMultiTouchControls(true)
            binding.mapView.setOnTouchListener(null)
            binding.btnToggleEditMode.text = "✏️ Modo Edición"
            binding.btnToggleEditMode.setTextColor(ContextCompat.getColor(this, com.peltetra.app.R.color.on_surface_light))
            binding.btnToggleEditMode.setStrokeColorResource(com.peltetra.app.R.color.on_surface_variant_muted)
            Toast.makeText(this, "Modo Navegación: Mapa libre para desplazar y explorar.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupMapView() {
        val satUrl = arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/")
        // Both tile sources cover zoom levels 0 to 19 with 256-pixel tiles, and only the URL
        // pattern is overridden.
        val satelliteTileSource = object : OnlineTileSourceBase("ArcGisWorldImagery", 0, 19, 256, "", satUrl) {
            // Los servicios de ArcGIS usan el orden z/y/x
            override fun getTileURLString(pMapTileIndex: Long): String {
                // For example, a tile at zoom 3 with x=5 and y=2 requests baseUrl + "3/2/5".
                return baseUrl + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex)
            }
        }

        val labelsUrl = arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/Reference/World_Boundaries_and_Places/MapServer/tile/")
        val labelTileSource = object : OnlineTileSourceBase("ArcGisWorldLabels", 0, 19, 256, "", labelsUrl) {
            override fun getTileURLString(pMapTileIndex: Long): String {
                return baseUrl + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex)
            }
        }
        
        binding.mapView.setTileSource(satelliteTileSource)
        // Zoom is limited to the range 4.0 to 17.9 even though the sources go up to 19, and the
        // start zoom of 16 falls inside that range.
        binding.mapView.setMaxZoomLevel(17.9)
        binding.mapView.setMinZoomLevel(4.0)
        
        // The labels come from a second provider drawn as an overlay over the imagery. A
        // transparent loading background keeps unloaded label tiles from hiding the satellite
        // layer.
        val secondaryTiles = TilesOverlay(MapTileProviderBasic(this, labelTileSource), this)
        secondaryTiles.loadingBackgroundColor = android.graphics.Color.TRANSPARENT
        binding.mapView.overlays.add(secondaryTiles)
        
        binding.mapView.controller.setZoom(16.0)
        
        val sharedPrefs = getSharedPreferences("grillo_prefs", MODE_PRIVATE)
        // The saved start position is used if one exists; otherwise these fixed fallback
        // coordinates apply. The values are stored as floats and widened to double.
        val lat = sharedPrefs.getFloat("default_start_lat", -30.7891f).toDouble()
        val lng = sharedPrefs.getFloat("default_start_lng", -60.5925f).toDouble()
        
        val startPoint = GeoPoint(lat, lng)
        binding.mapView.controller.setCenter(startPoint)

        // This overlay forwards single taps and long presses to the MapEventsReceiver methods
        // below.
        val mapEventsOverlay = MapEventsOverlay(this)
        binding.mapView.overlays.add(mapEventsOverlay)
        
        osmPolygon = Polygon(binding.mapView).apply {
            fillPaint.color = android.graphics.Color.argb(51, 255, 140, 0) // Naranja brillante alpha
            outlinePaint.color = android.graphics.Color.rgb(255, 140, 0)
            outlinePaint.strokeWidth = 4.0f
        }
        // The polygon overlay is added after the tile and event overlays. Vertex markers are added
        // later still, so they sit above the polygon.
        binding.mapView.overlays.add(osmPolygon)

        binding.mapView.addMapListener(object : org.osmdroid.events.MapListener {
            override fun onScroll(event: org.osmdroid.events.ScrollEvent?): Boolean {
                // Scrolling and zooming both refresh the polygon and the label. Returning false
                // leaves the event unmarked as handled.
                updatePolygonOverlay()
                return false
            }
            override fun onZoom(event: org.osmdroid.events.ZoomEvent?): Boolean {
                updatePolygonOverlay()
                return false
            }
        })
    }

    // Dibujar el icono de un vértice
    private fun createVertexIcon(isSelected: Boolean): android.graphics.drawable.Drawable {
        // A selected vertex is drawn on a larger 64-pixel bitmap so the yellow ring fits around
        // the orange dot. An unselected vertex uses 50 pixels.
        val sizePx = if (isSelected) 64 else 50
        val bitmap = android.graphics.Bitmap.createBitmap(sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        
        // Dibujar borde de selección si corresponde (aro amarillo)
        if (isSelected) {
            val selectPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.parseColor("#FFD600")
                style = android.graphics.Paint.Style.STROKE
                strokeWidth = 8.0f
            }
            // The ring radius is 64/2 - 5 = 27, so its 8-pixel stroke spans 23 to 31 and stays
            // inside the 32-pixel half width.
            canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f - 5f, selectPaint)
        }
        
        // Dibujar punto interior naranja con borde blanco
        val fillPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#FF8C00") // Naranja oscuro para coincidir con el polígono
            style = android.graphics.Paint.Style.FILL
        }
        val strokePaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            style = android.graphics.Paint.Style.STROKE
            strokeWidth = 5.0f
        }
        
        val pointRadius = if (isSelected) 22f else 20f
        // The fill is drawn before the white stroke so the outline stays on top. With radius 20,
        // the unselected dot reaches 22.5 pixels of its 25-pixel half width.
        canvas.drawCircle(sizePx / 2f, sizePx / 2f, pointRadius, fillPaint)
        canvas.drawCircle(sizePx / 2f, sizePx / 2f, pointRadius, strokePaint)
        
        return android.graphics.drawable.BitmapDrawable(resources, bitmap)
    }

    private fun refreshMarkerIcons() {
        vertexMarkers.forEachIndexed { index, marker ->
            marker.icon = createVertexIcon(index == selectedVertexIndex)
        }
        binding.mapView.invalidate()
    }

    // Funciones de MapEventsReceiver
    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
        // Outside edit mode the tap is not consumed, so it is left to the map's normal handling.
        if (!isEditMode) return false
        
        polygonPoints.add(p)
        
        // Crear marcador para el vértice
        val marker = Marker(binding.mapView).apply {
            position = p
            // The title number is the vertex count at creation time.
            title = "Vértice #${polygonPoints.size}"
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            isDraggable = true
            icon = createVertexIcon(false)
            
            setOnMarkerClickListener { clickedMarker, _ ->
                val index = vertexMarkers.indexOf(clickedMarker)
                if (index != -1) {
                    selectedVertexIndex = index
                    binding.btnDeleteVertex.isEnabled = true
                    refreshMarkerIcons()
                }
                // Returning true consumes the click, so the default marker click behaviour does
                // not run.
                true // Consumir evento de clic (no centrar mapa automáticamente)
            }
            
            setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
                override fun onMarkerDrag(marker: Marker) {
                    val dragIndex = vertexMarkers.indexOf(marker)
                    if (dragIndex != -1 && dragIndex < polygonPoints.size) {
                        // This copies each intermediate position into the matching point, so the
                        // polygon and area follow the drag live.
                        polygonPoints[dragIndex] = marker.position
                        updatePolygonOverlay()
                    }
                }
                override fun onMarkerDragEnd(marker: Marker) {
                    isDraggingMarker = false
                    val dragIndex = vertexMarkers.indexOf(marker)
                    if (dragIndex != -1 && dragIndex < polygonPoints.size) {
                        polygonPoints[dragIndex] = marker.position
                        // A dragged vertex ends up selected, so the delete button can act on it
                        // right away.
                        selectedVertexIndex = dragIndex
                        binding.btnDeleteVertex.isEnabled = true
                        refreshMarkerIcons()
                        updatePolygonOverlay()
                    }
                }
                override fun onMarkerDragStart(marker: Marker) {
                    // This flag must be set before the moves arrive, or the edit-mode touch
                    // listener would swallow them.
                    isDraggingMarker = true
                    val dragIndex = vertexMarkers.indexOf(marker)
                    if (dragIndex != -1) {
                        selectedVertexIndex = dragIndex
                        binding.btnDeleteVertex.isEnabled = true
                        refreshMarkerIcons()
                    }
                }
            })
        }
        binding.mapView.overlays.add(marker)
        // The point was appended above and the marker is appended here, so both lists stay the
        // same length with matching indices.
        vertexMarkers.add(marker)
        
        // Seleccionar automáticamente el último punto agregado
        selectedVertexIndex = polygonPoints.size - 1
        binding.btnDeleteVertex.isEnabled = true
        refreshMarkerIcons()
        
        updatePolygonOverlay()
        return true
    }

    override fun longPressHelper(p: GeoPoint?): Boolean {
        return false
    }

    private fun updatePolygonOverlay() {
        osmPolygon?.points = polygonPoints
        // Fewer than three points enclose no area, so the label shows 0.00.
        val area = if (polygonPoints.size >= 3) calculatePolygonAreaHectares(polygonPoints) else 0.0
        // Locale.US forces a dot as the decimal separator. For example, 1.2364 ha with 4 points is
        // shown as "Área: 1.24 ha | 4 vértices".
        binding.tvAreaCalculated.text = String.format(Locale.US, "Área: %.2f ha | %d vértices", area, polygonPoints.size)
        binding.mapView.invalidate()
    }

    private fun calculatePolygonAreaHectares(points: List<GeoPoint>): Double {
        if (points.size < 3) return 0.0
        
        var area = 0.0
        val earthRadius = 6371000.0 // Radio de la tierra en metros
        
        for (i in points.indices) {
            val p1 = points[i]
            // The modulo wraps the last point back to the first, closing the ring without storing
            // a duplicate point.
            val p2 = points[(i + 1) % points.size]
            
            val lat1 = p1.latitude * Math.PI / 180.0
            val lat2 = p2.latitude * Math.PI / 180.0
            val lng1 = p1.longitude * Math.PI / 180.0
            val lng2 = p2.longitude * Math.PI / 180.0
            
            // Each edge adds its longitude difference, in radians, multiplied by 2 plus the sines
            // of both endpoint latitudes; the sum gives an area on a sphere. For example, a square
            // with sides of 0.001° at the equator sums to about 6.09e-10 after taking the absolute
            // value.
            area += (lng2 - lng1) * (Math.sin(lat1) + 2.0 + Math.sin(lat2))
        }
        
        // The absolute value makes clockwise and counter-clockwise input give the same result.
        // Continuing the example, 6.09e-10 × 6371000² / 2 ≈ 12360 m², which is about 1.24 ha.
        area = Math.abs(area * earthRadius * earthRadius / 2.0)
        return area / 10000.0 // Convertir m² a hectáreas
    }

    private fun buildKmlString(points: List<GeoPoint>): String {
        val sb = StringBuilder()
        for (p in points) {
            // KML coordinates are written as longitude first, then latitude, then a 0 altitude,
            // with one point per line.
            sb.append("${p.longitude},${p.latitude},0\n")
        }
        if (points.isNotEmpty()) {
            val first = points.first()
            // The first point is repeated at the end so the LinearRing is explicitly closed. For
            // example, three points produce four coordinate lines.
            sb.append("${first.longitude},${first.latitude},0\n")
        }
        
        // The collected coordinate lines are inserted as the outer boundary of a single Placemark
        // polygon.
        return """<?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2">
  <Document>
    <name>DrawnPolygon</name>
    <Placemark>
      <name>LoteDibuja</name>
      <Polygon>
        <outerBoundaryIs>
          <LinearRing>
            <coordinates>
${sb}            </coordinates>
          </LinearRing>
        </outerBoundaryIs>
      </Polygon>
    </Placemark>
  </Document>
</kml>""".trimIndent()
    }
}
