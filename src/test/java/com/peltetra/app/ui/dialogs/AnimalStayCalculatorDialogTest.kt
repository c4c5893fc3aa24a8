/*
 * Shows the stay calculator over a MainActivity with 10 ha at 3180 kg MS/ha and checks the result
 * texts as inputs change. It also checks the two collapsible sections and the messages from the
 * rotational and share buttons. JUnit builds a new instance per test, so each test gets a fresh
 * host and dialog with default inputs, and tearDown resets the database the host opened.
 */
package com.peltetra.app.ui.dialogs

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.peltetra.app.R
import com.peltetra.app.resetDatabase
import com.peltetra.app.ui.MainActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AnimalStayCalculatorDialogTest {

    @After
    fun tearDown() = resetDatabase()

    private val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // AnimalStayCalculator's worked example: 10 ha at 3180 kg MS/ha with the default a 500 and b 280.
    private val dialog = AnimalStayCalculatorDialog(host, 10.0, 3180.0).apply { show() }

    private fun text(id: Int) = dialog.findViewById<TextView>(id)!!.text.toString()
    private fun edit(id: Int, value: String) = dialog.findViewById<EditText>(id)!!.setText(value)
    /**
     * Idles the main looper after the click, so posted work such as a message dialog has happened
     * before the test asserts.
     */
    private fun click(id: Int) = dialog.findViewById<View>(id)!!.performClick().also { shadowOf(Looper.getMainLooper()).idle() }
    private fun latestMessage() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun defaultsGiveTheWorkedExampleAndResultsFollowTheInputs() {
        // Traced: the remnant is 500 + 280 × 6 = 2180, leaving 1000 kg/ha above it, or 10000 kg on
        // 10 ha. At 70% that is 7000 usable. At 10 UG/ha on 10 ha, 7 days means 1000 kg eaten a
        // day.
        assertEquals("7.0 Días", text(R.id.tvResultDays))
        val exit = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 7) }.time
        assertEquals("Fecha sugerida de salida: " + SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(exit), text(R.id.tvExitDate))
        assertEquals("Oferta usable total: 7000 kg MS", text(R.id.tvUsableKgTotal))
        assertEquals("Carga animal: 10.00 UG/ha", text(R.id.tvStockingRate))
        assertTrue(text(R.id.tvBreakdownText).contains("Remanente (6.0 cm): 500.0 + (280.0 × 6.0) = 2180 kg MS/ha"))

        // setText alone updates the results, with no looper idle. Doubling the head count doubles
        // daily demand and halves the days.
        edit(R.id.etAnimalCount, "200")
        assertEquals("3.5 Días", text(R.id.tvResultDays))
        assertEquals("Carga animal: 20.00 UG/ha", text(R.id.tvStockingRate))
        edit(R.id.etIntakePercent, "1.25")
        assertEquals("7.0 Días", text(R.id.tvResultDays))
        // An empty intake field gives the same 3.5 days as before 1.25 was typed, so a blank field
        // falls back to the default percent.
        edit(R.id.etIntakePercent, "")
        assertEquals("3.5 Días", text(R.id.tvResultDays))
        dialog.findViewById<Spinner>(R.id.spEfficiency)!!.setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        // Position 1 uses 60% of the 10000 kg. 6000 over 2000 kg a day for 200 head gives 3.0
        // days.
        assertEquals("Oferta usable total: 6000 kg MS", text(R.id.tvUsableKgTotal))
        assertTrue(text(R.id.tvBreakdownText).contains("Días de permanencia: 6000 / 2000.0 = 3.0 días"))
    }

    @Test
    fun sectionsToggle() {
        for ((button, section) in listOf(R.id.btnToggleBreakdown to R.id.layoutBreakdownContent, R.id.btnToggleAdvanced to R.id.layoutAdvancedContent)) {
            click(button)
            assertEquals(View.VISIBLE, dialog.findViewById<View>(section)!!.visibility)
            click(button)
            assertEquals(View.GONE, dialog.findViewById<View>(section)!!.visibility)
        }
    }

    @Test
    fun rotationalManagementAndShareNotice() {
        // 7 stay days at 70% (daily moves) make 7 paddocks of 10/7 ha, i.e. 100 head on 1.43 ha.
        click(R.id.btnRotationalManagement)
        val message = latestMessage()
        assertTrue(message, message.contains("Tamaño de parcela: 1.43 ha") && message.contains("Carga instantánea: 70.0 cabezas/ha"))
        click(R.id.btnShareReport)
        assertTrue(latestMessage().contains("versión completa de Grillo360"))
    }
}
