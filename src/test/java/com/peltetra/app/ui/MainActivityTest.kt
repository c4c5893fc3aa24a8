/*
 * Drives MainActivity under Robolectric: cards and the popup menu must start the right screens,
 * the Bluetooth and GPS icons must be tinted by system state and open its settings, and the
 * stick's zero and disc settings must land in the grillo_prefs preferences. The helpers chain the
 * steps: click and menu return the next started intent, pick taps list rows in whichever dialog is
 * newest, and typeZero walks the menu down to the manual zero entry. The activity is created only
 * on first use, so each test sets its permission, adapter and GPS shadows first.
 */
package com.peltetra.app.ui

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.location.LocationManager
import android.os.Looper
import android.os.VibratorManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.peltetra.app.R
import com.peltetra.app.stubs.GrilloStickStandIn
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val prefs = app.getSharedPreferences("grillo_prefs", Context.MODE_PRIVATE)
    /**
     * Built but not set up; the lazy activity below runs setup on first access, so shadow changes
     * a test makes before that are seen by onCreate and the first onResume.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity by lazy { controller.setup().get() }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun click(id: Int): Intent? {
        activity.findViewById<View>(id)!!.performClick()
        return shadowOf(activity).nextStartedActivity
    }
    private fun menu(itemId: Int): Intent? {
        click(R.id.btnMenu)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's listener directly with the chosen item rather than clicking a rendered
        // menu row.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
        return shadowOf(activity).nextStartedActivity
    }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Each tap goes to the newest dialog and is followed by an idle, so pick(0, 1) taps row 0 of
     * the first list and then row 1 of the dialog that tap opened.
     */
    private fun pick(vararg items: Int) = items.forEach { dialog().listView.performItemClick(null, it, 0); idle() }
    private fun typeZero(text: String) {
        // Item 107, row 0, then row 1 leads to a dialog whose custom panel holds the text field as
        // its first child.
        menu(107); pick(0, 1)
        (dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(text)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
    }

    @Test
    fun cardsAndMenuOpenTheirScreens() {
        mapOf(R.id.cardStartNoGridSampling to "Muestreo No Grilla", R.id.cardStartKmzSampling to "Muestreo en Grilla con KMZ",
            R.id.cardStartFreeSampling to "Muestreo Libre", R.id.cardHistory to "Historial").forEach { (card, word) ->
            val found = ArrayList<View>().also { activity.findViewById<View>(card)!!.findViewsWithText(it, word, View.FIND_VIEWS_WITH_TEXT) }
            // A card passes only if some TextView with exactly this label is shown and has a
            // visible on-screen rectangle, so a label hidden or clipped away fails.
            assertTrue(word, found.any { it is TextView && it.text.toString() == word && it.isShown && it.getGlobalVisibleRect(Rect()) })
        }
        click(R.id.cardStartNoGridSampling)!!.let {
            assertEquals(FreeSamplingActivity::class.java.name, it.component!!.className)
            assertTrue(it.getBooleanExtra("IS_POLYGON_NO_GRID_MODE", false))
        }
        click(R.id.cardStartKmzSampling)!!.let {
            assertEquals(FreeSamplingActivity::class.java.name, it.component!!.className)
            assertTrue(it.getBooleanExtra("IS_GRID_MODE", false))
        }
        click(R.id.cardStartFreeSampling)!!.let {
            assertEquals(FreeSamplingActivity::class.java.name, it.component!!.className)
            // Free sampling is started with no extras at all, unlike the two modes above.
            assertNull(it.extras)
        }
        assertEquals(HistoryActivity::class.java.name, click(R.id.cardHistory)!!.component!!.className)
        assertEquals(ProfilesActivity::class.java.name, menu(101)!!.component!!.className)
        assertEquals(HistoryActivity::class.java.name, menu(102)!!.component!!.className)
        // Item 107 starts no activity; it opens a dialog instead.
        assertNull(menu(107))
        assertTrue(dialog().isShowing)
    }

    @Test
    fun statusIconsFollowSystemAndOpenSettings_permissionsAskOnlyMissing() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(adapter).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        fun tint(id: Int) = activity.findViewById<ImageView>(id)!!.colorFilter
        fun filter(color: Int) = PorterDuffColorFilter(app.getColor(color), PorterDuff.Mode.SRC_ATOP)

        // Fine location was granted before the activity existed, so only the two Bluetooth
        // permissions are expected in the request.
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(filter(R.color.primary_neon), tint(R.id.ivBtIcon))
        assertEquals(filter(R.color.on_surface_variant_muted), tint(R.id.ivGpsIcon))

        shadowOf(adapter).setEnabled(false)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The icons are expected to re-read adapter and GPS state on resume, which swaps the two
        // tints.
        controller.pause().resume()
        assertEquals(filter(R.color.on_surface_variant_muted), tint(R.id.ivBtIcon))
        assertEquals(filter(R.color.primary_neon), tint(R.id.ivGpsIcon))

        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, click(R.id.ivBtIcon)!!.action)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, click(R.id.ivGpsIcon)!!.action)
    }

    @Test
    fun tareCapturedFromStickIsStored_vibratesAndDropsLink() {
        shadowOf(adapter).setEnabled(true)
        val stick = GrilloStickStandIn()
        // Tare row, then row 0, starts a capture from the stick; the GrilloStickStandIn advertises
        // and gets 200 ms of looper time to link.
        menu(107); pick(0, 0)
        stick.advertise(); idle(200)
        assertTrue(stick.isLinked)

        stick.sendMeasure(58.3, 90); idle()
        // The raw reading of 58.3 is expected to be stored unchanged as the reference height.
        assertEquals(58.3f, prefs.getFloat("altura_baston_real", 0f))
        assertEquals(100L, shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).milliseconds)
        assertFalse(stick.isLinked)
    }

    @Test
    fun onPauseAbandonsCapture() {
        shadowOf(adapter).setEnabled(true)
        val stick = GrilloStickStandIn()
        menu(107); pick(0, 0)
        stick.advertise(); idle(200)
        // Pausing before any reading must close the link and leave the reference height unset.
        controller.pause()
        assertFalse(stick.isLinked)
        assertFalse(prefs.contains("altura_baston_real"))
    }

    @Test
    fun manualZeroRefusedOrStored_resetTo60_discChoiceStored() {
        prefs.edit().putFloat("altura_baston_real", 55f).apply()
        // "0" and an empty entry are both expected to be refused, keeping the 55 set above; 72.5
        // is then accepted.
        typeZero("0")
        typeZero("")
        assertEquals(55f, prefs.getFloat("altura_baston_real", 0f))
        typeZero("72.5")
        assertEquals(72.5f, prefs.getFloat("altura_baston_real", 0f))

        // Row 2 of the tare list resets the height to 60; row 1 of the first list, then row 1 of
        // the disc list, stores 30 cm.
        menu(107); pick(0, 2)
        assertEquals(60f, prefs.getFloat("altura_baston_real", 0f))
        menu(107); pick(1, 1)
        assertEquals(30f, prefs.getFloat("active_disc_cm", 0f))
    }
}
