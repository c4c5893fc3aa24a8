/*
 * Tests the lot form that MainActivity's sampling cards open, and the screens it leads to. Each
 * test goes through the real path: the card starts the form, the form starts the file picker, the
 * notice or the drawing screen, and results are passed back by hand with receiveResult. The
 * helpers share one pattern. An action is performed, then started waits for and consumes the next
 * started intent and checks its class before the test builds that activity from it. Map taps go
 * through the overlay manager rather than the view, so each overlay decides from pixel coordinates
 * alone.
 */
package com.peltetra.app.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.peltetra.app.R
import com.peltetra.app.data.db.GrilloDatabase
import com.peltetra.app.geo.KmzParser
import com.peltetra.app.forgetFileProviderRoots
import com.peltetra.app.resetDatabase
import com.peltetra.app.stubs.GrilloStickStandIn
import com.peltetra.app.ui.dialogs.AnimalStayCalculatorDialog
import com.peltetra.app.waitFor
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FreeSamplingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    // A square of 0.004° a side near the map's start point (about 17 ha), closed on its first vertex.
    private val kml = "<kml><Placemark><Polygon><outerBoundaryIs><LinearRing><coordinates>" +
        "-60.594,-30.792,0 -60.590,-30.792,0 -60.590,-30.788,0 -60.594,-30.788,0 -60.594,-30.792,0" +
        "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark></kml>"

    /**
     * Runs after every test; the refusal test expects no establishments at all, so lots saved by
     * an earlier test must not survive.
     */
    @After fun tearDown() { resetDatabase(); forgetFileProviderRoots() }

    /**
     * Builds a fresh home screen each call, so calling it twice in one test opens two independent
     * forms.
     */
    private fun form(card: Int): FreeSamplingActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.click(card)
        // The home page also asks for permissions; the form's intent is the one the card started.
        val intent = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == FreeSamplingActivity::class.java.name }
        // Drops intents left over from the home page, so later started checks see only what the
        // form and its followers start.
        shadowOf(main).clearNextStartedActivities()
        return Robolectric.buildActivity(FreeSamplingActivity::class.java, intent).setup().get()
    }
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * Work after a click may finish later, so this polls with peek and then consumes the intent,
     * failing if another activity was started first.
     */
    private fun started(a: Activity, cls: Class<*>): Intent {
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }
    }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Clicks list row i with no row view, the way the dialog's own item listener receives it.
     */
    private fun AlertDialog.item(i: Int) = listView.performItemClick(null, i, i.toLong())

    /**
     * With kmz set, the file is a zip holding one doc.kml entry with the square. Otherwise, names
     * ending in .kml get the square as plain text and any other name gets text with no
     * coordinates.
     */
    private fun file(name: String, kmz: Boolean = false) = File(app.filesDir, name).apply {
        if (kmz) ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("doc.kml")); it.write(kml.toByteArray()) }
        else writeText(if (name.endsWith(".kml")) kml else "sin coordenadas")
    }
    /** Taps "load KML/KMZ" and answers the picker with [f]. */
    private fun pick(form: FreeSamplingActivity, f: File) {
        form.click(R.id.btnLoadKml)
        val request = shadowOf(form).nextStartedActivity
        // Answers the exact request the button started, so the form's result handler receives the
        // file's URI.
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    /** Taps the map at pixel (x, y) through its overlays, as a finger would. */
    private fun MapDrawActivity.tap(x: Float, y: Float, action: (MapView, MotionEvent) -> Boolean = { m, e -> m.overlayManager.onSingleTapConfirmed(e, m) }): Boolean {
        val map = findViewById<MapView>(R.id.mapView)!!
        // Markers learn where they are on screen when drawn; tiles are left undrawn (no network).
        map.overlays.filterIsInstance<Marker>().forEach { it.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)), map.projection) }
        val t = SystemClock.uptimeMillis()
        // Only an ACTION_DOWN event is built; the overlay handlers judge it by its coordinates
        // alone.
        return action(map, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    }
    private fun MapDrawActivity.drawTriangle() {
        click(R.id.btnToggleEditMode)
        // Three taps in edit mode make a triangle: two corners along y = 10 and an apex at (150,
        // 50).
        for ((x, y) in listOf(60f to 10f, 240f to 10f, 150f to 50f)) tap(x, y)
    }

    /** Form → "draw on map" → notice → "continue": the drawing screen as the notice starts it. */
    private fun openMapDraw(form: FreeSamplingActivity): Pair<MapNoticeActivity, MapDrawActivity> {
        // The notice is started for a result, and so is the drawing screen it opens. The outline
        // therefore travels back through the notice to the form.
        form.click(R.id.btnDrawOnMap)
        val notice = Robolectric.buildActivity(MapNoticeActivity::class.java, started(form, MapNoticeActivity::class.java)).setup().get()
        notice.click(R.id.btnContinueDraw)
        return notice to Robolectric.buildActivity(MapDrawActivity::class.java, started(notice, MapDrawActivity::class.java)).setup().get()
    }

    @Test
    fun freeModeSavesLotAndOpensFieldMeasurements() {
        val f = form(R.id.cardStartFreeSampling)
        // In free mode the grid section is hidden.
        assertFalse(f.findViewById<View>(R.id.layoutGridSection)!!.isShown)
        assertEquals("Nuevo Lote (Muestreo Libre)", f.text(R.id.tvFormTitle))
        // The save succeeds only with both names and hectares above zero, as the next test shows.
        f.type(R.id.etEstablishment, "La Esperanza"); f.type(R.id.etLotName, "Lote 1"); f.type(R.id.etHectares, "12.5")
        f.click(R.id.btnSaveLot)
        val next = started(f, FieldMeasurementsActivity::class.java)
        // A positive id means a session row was stored before the next screen was started.
        assertTrue(next.getLongExtra("SESSION_ID", 0) > 0)
        assertEquals("La Esperanza", next.getStringExtra("ESTABLISHMENT_NAME"))
        assertEquals("Lote 1", next.getStringExtra("LOT_NAME"))
        assertEquals(12.5, next.getDoubleExtra("HECTARES", 0.0), 0.0)
    }

    @Test
    fun freeModeRefusesEmptyNamesAndHectaresNotAboveZero() {
        val f = form(R.id.cardStartFreeSampling)
        // Each save attempt marks only the first failing field: establishment, then lot name, then
        // hectares. The test fills one field per attempt to reach the next error.
        f.click(R.id.btnSaveLot)
        assertEquals("Ingrese el establecimiento", f.findViewById<EditText>(R.id.etEstablishment)!!.error)
        f.type(R.id.etEstablishment, "La Esperanza"); f.click(R.id.btnSaveLot)
        assertEquals("Ingrese el nombre del lote", f.findViewById<EditText>(R.id.etLotName)!!.error)
        f.type(R.id.etLotName, "Lote 1"); f.type(R.id.etHectares, "0"); f.click(R.id.btnSaveLot)
        // Zero is refused, so the rule is strictly greater than 0.
        assertEquals("Ingrese un valor mayor a 0", f.findViewById<EditText>(R.id.etHectares)!!.error)
        // Drains posted work first, so the empty checks below cannot pass only because a save was
        // still pending.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(f).nextStartedActivity)
        assertTrue(runBlocking { GrilloDatabase.getDatabase(f, f.lifecycleScope).grilloDao().getAllEstablishments() }.isEmpty())
    }

    @Test
    fun gridModeLoadsKmzShowsAreaAndSavesAfterDensityWarning() {
        val f = form(R.id.cardStartKmzSampling)
        // The KMZ card opens the same form with the grid section shown.
        assertTrue(f.findViewById<View>(R.id.layoutGridSection)!!.isShown)
        f.type(R.id.etEstablishment, "La Esperanza"); f.type(R.id.etLotName, "Lote 2")
        pick(f, file("lote.kmz", kmz = true))
        // The message is the assertion text, so a failure prints what the status said. Five
        // coordinates, because the ring repeats its first vertex.
        assertTrue(f.text(R.id.tvPolygonStatus), f.text(R.id.tvPolygonStatus).matches(Regex("✓ Polígono cargado \\(16\\.\\d\\d ha \\| 5 coords\\)")))
        assertEquals("30", f.text(R.id.etGridPoints))
        // A grid count of 30 is proposed, with a toast giving the accepted range for this area.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(Rango: 20 a 40)"))
        // 45 is above the 20 to 40 range, so the save first shows a warning dialog; its positive
        // button carries on with 45.
        f.type(R.id.etGridPoints, "45"); f.click(R.id.btnSaveLot)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val next = started(f, GridSamplingActivity::class.java)
        assertEquals(45, next.getIntExtra("TARGET_POINTS", 0))
        // The extra carries the computed area, about 17 ha, and not the status text's rounded
        // figure.
        assertEquals(17.0, next.getDoubleExtra("HECTARES", 0.0), 0.1)
        // The picked file's URI is passed on as-is, so the grid screen reads the same KMZ.
        assertTrue(next.getStringExtra("POLYGON_URI")!!.endsWith("lote.kmz"))
    }

    @Test
    fun kmlPickerReadsPlainKmlAndRejectsAFileWithoutCoordinates() {
        val f = form(R.id.cardStartKmzSampling)
        pick(f, file("nada.txt"))
        // A file without coordinates gives this toast and leaves the polygon status blank.
        assertEquals("No se encontraron coordenadas válidas en el archivo KML/KMZ.", ShadowToast.getTextOfLatestToast())
        assertEquals("", f.text(R.id.tvPolygonStatus))
        pick(f, file("lote.kml"))
        // Plain KML, not zipped, is accepted by the same picker.
        assertTrue(f.text(R.id.tvPolygonStatus).endsWith("ha | 5 coords)"))
    }

    @Test
    fun mapDrawAddsSelectsDragsDeletesUndoesAndClearsVertices() {
        val (_, d) = openMapDraw(form(R.id.cardStartKmzSampling))
        val delete = d.findViewById<View>(R.id.btnDeleteVertex)!!
        assertFalse(d.tap(60f, 10f))                       // navigation mode: taps add nothing
        d.drawTriangle()
        // Three vertices enclose a nonzero area; the regex allows any one-digit hectare count.
        assertTrue(d.text(R.id.tvAreaCalculated), d.text(R.id.tvAreaCalculated).matches(Regex("Área: [1-9]\\.\\d\\d ha \\| 3 vértices")))
        val area = d.text(R.id.tvAreaCalculated)
        // Undo removes the last vertex, the apex. Nothing is selected, so delete stays disabled.
        d.click(R.id.btnUndoPoint); assertFalse(delete.isEnabled)
        d.tap(60f, 10f)                                    // a tap on a marker selects it, adds nothing
        assertTrue(delete.isEnabled); assertEquals("Área: 0.00 ha | 2 vértices", d.text(R.id.tvAreaCalculated))
        // Re-adding the apex at the same pixel restores the same text, so the area depends only on
        // vertex positions.
        d.tap(150f, 50f)
        assertEquals(area, d.text(R.id.tvAreaCalculated))
        // Dragging the second vertex down-right changes the area live.
        assertTrue(d.tap(240f, 10f) { m, e -> m.overlayManager.onLongPress(e, m) })
        val t = SystemClock.uptimeMillis()
        val map = d.findViewById<MapView>(R.id.mapView)!!
        // The move and release go straight to the overlay manager at (290, 40), so the dragged
        // marker ends there.
        map.overlayManager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 290f, 40f, 0), map)
        map.overlayManager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 290f, 40f, 0), map)
        assertTrue(d.text(R.id.tvAreaCalculated) != area && d.text(R.id.tvAreaCalculated).endsWith("3 vértices"))
        d.click(R.id.btnDeleteVertex)                      // deletes the dragged (selected) vertex
        assertEquals("Área: 0.00 ha | 2 vértices", d.text(R.id.tvAreaCalculated))
        d.click(R.id.btnClearMap)
        // Clear removes every vertex, and the area falls back to 0.00.
        assertEquals("Área: 0.00 ha | 0 vértices", d.text(R.id.tvAreaCalculated))
    }

    @Test
    fun drawnOutlineReturnsToTheFormThroughTheNotice() {
        val f = form(R.id.cardStartKmzSampling)
        val (notice, d) = openMapDraw(f)
        // Only two vertices, so the first confirm must refuse with a toast and keep the screen
        // open.
        d.click(R.id.btnToggleEditMode); d.tap(60f, 10f); d.tap(240f, 10f)
        d.click(R.id.btnConfirmPolygon)
        assertEquals("Debe marcar al menos 3 puntos para formar un polígono.", ShadowToast.getTextOfLatestToast())
        assertFalse(d.isFinishing)
        d.tap(150f, 50f); d.click(R.id.btnConfirmPolygon)
        assertTrue(d.isFinishing)
        val drawn = shadowOf(d).resultIntent
        assertEquals(3, drawn.getDoubleArrayExtra("DRAWN_POINTS_LAT")!!.size)
        // The drawing screen's result is handed to the notice, which finishes and forwards it.
        shadowOf(notice).receiveResult(shadowOf(notice).nextStartedActivityForResult.intent, Activity.RESULT_OK, drawn)
        assertTrue(notice.isFinishing)
        // The form then receives whatever code and intent the notice set as its own result.
        shadowOf(f).receiveResult(shadowOf(f).nextStartedActivityForResult.intent, shadowOf(notice).resultCode, shadowOf(notice).resultIntent)
        val uri = drawn.getStringExtra("DRAWN_KML_URI")!!
        // The drawn outline is written to a file and shared through the app's FileProvider, not
        // passed as raw coordinates.
        assertTrue(uri.startsWith("content://com.peltetra.app.fileprovider/"))
        assertEquals(4, KmzParser.parseKmzPolygon(f, Uri.parse(uri)).size)   // the ring, closed
        val ha = drawn.getDoubleExtra("DRAWN_HECTARES", 0.0)
        // The status shows the drawn hectares with two decimals in US format, for example 1.23
        // rather than 1,23.
        assertEquals("✓ Polígono dibujado en mapa (${"%.2f".format(java.util.Locale.US, ha)} ha)", f.text(R.id.tvPolygonStatus))
        assertEquals("20", f.text(R.id.etGridPoints))
    }

    @Test
    fun polygonModeDrawsFirstWithoutOutlineAndSavesDirectlyWithOne() {
        var f = form(R.id.cardStartNoGridSampling)
        f.type(R.id.etEstablishment, "La Esperanza"); f.type(R.id.etLotName, "Lote 3"); f.type(R.id.etGridPoints, "12")
        // In polygon mode with no outline loaded, save finishes the form and starts the drawing
        // screen first.
        f.click(R.id.btnSaveLot)
        assertTrue(f.isFinishing)
        val d = Robolectric.buildActivity(MapDrawActivity::class.java, started(f, MapDrawActivity::class.java)).setup().get()
        d.drawTriangle(); d.click(R.id.btnConfirmPolygon)
        // Confirming the triangle then goes straight to polygon sampling, carrying the lot name
        // and the 12 typed points.
        var next = started(d, PolygonFreeSamplingActivity::class.java)
        assertTrue(d.isFinishing)
        assertEquals("Lote 3", next.getStringExtra("LOT_NAME")); assertEquals(12, next.getIntExtra("TARGET_POINTS", 0))
        assertEquals(4, KmzParser.parseKmzPolygon(app, Uri.parse(next.getStringExtra("POLYGON_URI"))).size)
        runBlocking {
            val dao = GrilloDatabase.getDatabase(app, d.lifecycleScope).grilloDao()
            val lot = dao.getLotById(dao.getSessionById(next.getLongExtra("SESSION_ID", 0))!!.lotId)!!
            // The stored lot keeps the outline's URI string in geoJsonPolygon, and exactly the
            // passed hectares.
            assertEquals(next.getStringExtra("POLYGON_URI"), lot.geoJsonPolygon)
            assertEquals(next.getDoubleExtra("HECTARES", 0.0), lot.areaHectares, 0.0)
        }
        // Second round: with a KML picked, save skips drawing and opens polygon sampling with that
        // file's URI.
        f = form(R.id.cardStartNoGridSampling)
        f.type(R.id.etEstablishment, "La Esperanza"); f.type(R.id.etLotName, "Lote 4")
        pick(f, file("lote.kml"))
        f.click(R.id.btnSaveLot)
        next = started(f, PolygonFreeSamplingActivity::class.java)
        assertTrue(next.getStringExtra("POLYGON_URI")!!.endsWith("lote.kml"))
    }

    private fun FreeSamplingActivity.menu(id: Int) {
        click(R.id.btnMenu)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's listener directly with the item looked up by id, as a tap on that menu
        // row would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
    }

    @Test
    fun menuOpensStickSettingsProfilesHistoryAndCalculator() {
        val f = form(R.id.cardStartFreeSampling)
        // Items 101 and 102 start screens; item 104 opens a dialog instead.
        f.menu(101); started(f, ProfilesActivity::class.java)
        f.menu(102); started(f, HistoryActivity::class.java)
        f.menu(104); assertTrue(ShadowDialog.getLatestDialog() is AnimalStayCalculatorDialog)
        val prefs = f.getSharedPreferences("grillo_prefs", Context.MODE_PRIVATE)
        // In item 107's list, row 1 then row 1 sets the active disc to 30 cm.
        f.menu(107); dialog().item(1); dialog().item(1)
        assertEquals(30f, prefs.getFloat("active_disc_cm", 0f))
        // Row 0 then row 1 asks for a typed stick height; the edit is the first child of the
        // dialog's custom view.
        f.menu(107); dialog().item(0); dialog().item(1)
        (dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("55.5")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The value is stored only after posted work runs, hence the idle before reading prefs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(55.5f, prefs.getFloat("altura_baston_real", 0f))
        // Row 0 then row 2 sets the height to 60 cm without typing.
        f.menu(107); dialog().item(0); dialog().item(2)
        assertEquals(60f, prefs.getFloat("altura_baston_real", 0f))
    }

    @Test
    fun menuTareCaptureStoresTheStickFirstReading() {
        // Location permission and an enabled Bluetooth adapter are set first, so the form can link
        // to the stick.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        val stick = GrilloStickStandIn()
        val f = form(R.id.cardStartFreeSampling)
        // Row 0 then row 0 waits for the stick's next reading and uses it as the zero.
        f.menu(107); dialog().item(0); dialog().item(0)
        stick.advertise()
        // Gives the screen 200 ms of simulated time to find and link the advertising stick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        stick.sendMeasure(57.5, 80)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(57.5f, f.getSharedPreferences("grillo_prefs", Context.MODE_PRIVATE).getFloat("altura_baston_real", 0f))
        assertEquals("✓ Cero (Tara) fijado en 57.5 cm", ShadowToast.getTextOfLatestToast())
        // After the tare reading is taken, the link is released.
        assertFalse(stick.isLinked)
    }
}
