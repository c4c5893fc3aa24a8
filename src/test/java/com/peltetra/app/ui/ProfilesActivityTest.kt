/*
 * Drives the calibration-profile screen the way a user reaches it: MainActivity's menu item 101
 * starts ProfilesActivity. Each test then reads the RecyclerView rows, toasts and dialogs, and
 * checks them against the database through the DAO. The dao field opens the database before each
 * test, so the three seeded profiles exist before any test edits them, and tearDown resets it so
 * every test starts from that seed. fillAndSave idles the main looper, but list changes arrive
 * later, so tests wait for them with waitNames or waitFor before asserting.
 */
package com.peltetra.app.ui

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.peltetra.app.R
import com.peltetra.app.data.db.GrilloDao
import com.peltetra.app.data.db.GrilloDatabase
import com.peltetra.app.data.models.CalibrationProfile
import com.peltetra.app.data.models.Establishment
import com.peltetra.app.data.models.Lot
import com.peltetra.app.data.models.SamplingMode
import com.peltetra.app.data.models.SamplingSession
import com.peltetra.app.databinding.ItemCalibrationProfileBinding
import com.peltetra.app.resetDatabase
import com.peltetra.app.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/**
 * The fixed phone-sized screen leaves room for every row. rows() reads only the RecyclerView's
 * laid-out children, so a row off screen would be missed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfilesActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Opens the database as any earlier screen does; runBlocking returns after its three seeded profiles. */
    private val dao: GrilloDao = runBlocking {
        GrilloDatabase.getDatabase(app, this).grilloDao().also { it.getAllProfiles() }
    }

    @After fun tearDown() = resetDatabase()

    /**
     * Taps the ⋮ button, then calls the newest popup's item listener directly with the item of
     * this id. findItem returns null for an id the menu lacks.
     */
    private fun menu(activity: Activity, id: Int) {
        activity.findViewById<View>(R.id.btnMenu)!!.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
    }

    /** Main → ⋮ → 101, as the app opens the screen. */
    private fun open(): ProfilesActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drops anything MainActivity started during setup, so nextStartedActivity below is the
        // intent sent by item 101.
        shadowOf(main).clearNextStartedActivities()
        menu(main, 101)
        return Robolectric.buildActivity(ProfilesActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun rows(a: Activity): List<ItemCalibrationProfileBinding> {
        val rv = a.findViewById<RecyclerView>(R.id.rvProfiles)!!
        return (0 until rv.childCount).map { ItemCalibrationProfileBinding.bind(rv.getChildAt(it)) }
    }

    private fun row(a: Activity, prefix: String) = rows(a).first { it.tvProfileName.text.startsWith(prefix) }

    /**
     * Holds only when the row count equals the number of prefixes and each name starts with its
     * prefix in order, so sorting is checked too. With four rows, waitNames(a, "Alfalfa",
     * "Gramíneas", "Pasturas") stays false.
     */
    private fun waitNames(a: Activity, vararg prefixes: String) = waitFor {
        rows(a).map { it.tvProfileName.text.toString() }.let { n -> n.size == prefixes.size && n.zip(prefixes).all { (s, p) -> s.startsWith(p) } }
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Pre-order walk, each view before its children, so EditTexts come in layout order and
     * fillAndSave can match texts to name, a and b by position.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> views(v: View) = all(v).filterIsInstance<T>()

    /** Fills the latest dialog's fields (name, a, b), picks the disc position and saves. */
    private fun fillAndSave(vararg texts: String, disc: Int? = null) {
        val d = dialog()
        // zip stops at the shorter list, so fewer texts leave the later fields as they are. The
        // edit steps pass only a name for that reason.
        views<EditText>(d.window!!.decorView).zip(texts).forEach { (e, t) -> e.setText(t) }
        disc?.let { views<Spinner>(d.window!!.decorView).single().setSelection(it) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs what the save posted to the main looper, so its toast exists when the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun profiles() = runBlocking { dao.getAllProfiles() }

    @Test
    fun listShowsProfilesAfterRenamingLegacyAndRestoringMissingBuiltIn() {
        val seeded = profiles()
        runBlocking {
            dao.updateProfile(seeded.first { it.name.startsWith("Pasturas") }.copy(name = "Estándar (anterior)"))
            dao.deleteProfile(seeded.first { it.name.startsWith("Alfalfa") })
            // a user's own profile, named with a legacy word and left at the form's default a and b
            dao.insertProfile(CalibrationProfile(name = "Campo General", interceptA = 500.0, slopeB = 280.0))
        }
        val a = open()
        waitNames(a, "Alfalfa", "Campo General", "Gramíneas", "Pasturas Consociadas")
        // The rows come in alphabetical order. The deleted Alfalfa built-in is back. The profile
        // renamed to the legacy name shows its built-in name again and is still in use. Campo
        // General keeps its name with the custom description. The last field is the delete
        // button's visibility: 0 is VISIBLE and 8 is GONE, so only the in-use profile hides it.
        assertEquals(
            listOf(
                "Alfalfa / Verdeos (Primavera / Alta humedad)|Fórmula: 200 + (180 × cm)|Alfalfas puras y verdeos tiernos de alta humedad y rápido consumo.|SELECCIONAR|0",
                "Campo General|Fórmula: 500 + (280 × cm)|Perfil de calibración personalizado.|SELECCIONAR|0",
                "Gramíneas / Pasturas Base (Verano - Otoño / Fibrosas)|Fórmula: 400 + (230 × cm)|Pasturas con mayor fibra, encañadas o diferidas para invierno.|SELECCIONAR|0",
                "Pasturas Consociadas (Festuca / Trébol)|Fórmula: 150 + (130 × cm)|Pasturas templadas densas (Festuca, Trébol, Raigrás, Cebadilla). Máxima densidad y producción.|✓ EN USO|8"
            ),
            rows(a).map { listOf(it.tvProfileName.text, it.tvFormula.text, it.tvUsageDescription.text, it.tvActiveBadge.text, it.btnDeleteProfile.visibility).joinToString("|") }
        )
    }

    @Test
    fun tappingRowOrBadgeMakesThatProfileTheOnlyDefault() {
        val a = open()
        waitNames(a, "Alfalfa", "Gramíneas", "Pasturas")
        row(a, "Gramíneas").root.performClick()
        waitFor { row(a, "Gramíneas").tvActiveBadge.text == "✓ EN USO" }
        assertEquals("Perfil activo: Gramíneas / Pasturas Base (Verano - Otoño / Fibrosas)", ShadowToast.getTextOfLatestToast())
        // The database, not just the list, must hold exactly one default after each tap.
        assertEquals(listOf("Gramíneas"), profiles().filter { it.isDefault }.map { it.name.substringBefore(" ") })
        row(a, "Alfalfa").tvActiveBadge.performClick()
        waitFor { row(a, "Alfalfa").tvActiveBadge.text == "✓ EN USO" }
        // Alfalfa sorts first. The two rows after it must have lost their badge, including
        // Gramíneas, the previous default.
        assertEquals(listOf("SELECCIONAR", "SELECCIONAR"), rows(a).drop(1).map { it.tvActiveBadge.text.toString() })
        assertEquals(listOf("Alfalfa"), profiles().filter { it.isDefault }.map { it.name.substringBefore(" ") })
    }

    @Test
    fun addEditAndDeleteProfilesRefusingBlankNamesAndTheDefault() {
        val a = open()
        waitNames(a, "Alfalfa", "Gramíneas", "Pasturas")
        a.findViewById<View>(R.id.btnAddProfile)!!.performClick()
        // A name of only a space is refused: the next waitNames shows no extra row.
        fillAndSave(" ", "1", "1")
        a.findViewById<View>(R.id.btnAddProfile)!!.performClick()
        fillAndSave("Raigrás Otoño", "320.5", "210", disc = 1)
        waitNames(a, "Alfalfa", "Gramíneas", "Pasturas", "Raigrás Otoño")
        assertEquals("Perfil creado con éxito.", ShadowToast.getTextOfLatestToast())
        assertEquals("Fórmula: 320.5 + (210 × cm)|Perfil de calibración personalizado.",
            row(a, "Raigrás").let { "${it.tvFormula.text}|${it.tvUsageDescription.text}" })
        val added = profiles().single { it.name == "Raigrás Otoño" }
        assertEquals(30.0, added.discDiameterCm, 0.0)

        row(a, "Raigrás").btnEditProfile.performClick()
        // Blanking the name in the edit dialog must save nothing, since the next dialog still
        // shows the old values.
        fillAndSave("")
        row(a, "Raigrás").btnEditProfile.performClick()
        val fields = views<EditText>(dialog().window!!.decorView)
        // The dialog shows stored values as Double text, so the typed 210 comes back as 210.0.
        assertEquals(listOf("Raigrás Otoño", "320.5", "210.0"), fields.map { it.text.toString() })
        fields[2].setText("215") // only b changes: a keeps its decimals
        fillAndSave("Raigrás Invierno")
        waitFor { row(a, "Raigrás").tvFormula.text == "Fórmula: 320.5 + (215 × cm)" }
        // Comparing the whole entity checks that id, a, disc and every other field survive the
        // edit.
        assertEquals(added.copy(name = "Raigrás Invierno", slopeB = 215.0), profiles().single { it.id == added.id })

        // Pasturas is the seeded default, so the delete is refused at once with a toast and the
        // count stays at 4.
        row(a, "Pasturas").btnDeleteProfile.performClick()
        assertEquals("No puede eliminar el perfil activo por defecto. Seleccione otro primero.", ShadowToast.getTextOfLatestToast())
        assertEquals(4, profiles().size)
        row(a, "Raigrás").btnDeleteProfile.performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitNames(a, "Alfalfa", "Gramíneas", "Pasturas")
        assertEquals("Perfil eliminado.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deletingAProfileThatSessionsUseKeepsItWithAMessage() {
        runBlocking {
            // Links a sampling session to Alfalfa through a new establishment and lot, so the
            // profile is in use when the screen tries to delete it.
            val lot = dao.insertLot(Lot(establishmentId = dao.insertEstablishment(Establishment(name = "Aromos")), name = "Potrero 1"))
            dao.insertSession(SamplingSession(lotId = lot, calibrationProfileId = profiles().first { it.name.startsWith("Alfalfa") }.id,
                dateTimeFormatted = "2026-09-08 10:30", autogeneratedName = "s", targetPointCount = 0, samplingMode = SamplingMode.SIMPLIFICADO))
        }
        val a = open()
        waitNames(a, "Alfalfa", "Gramíneas", "Pasturas")
        row(a, "Alfalfa").btnDeleteProfile.performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The refusal toast is waited for, not read straight after the click, and all three
        // profiles remain.
        waitFor { ShadowToast.getTextOfLatestToast() == "El perfil está en uso por sesiones de muestreo y no se puede eliminar." }
        assertEquals(3, profiles().size)
        waitNames(a, "Alfalfa", "Gramíneas", "Pasturas")
    }

    @Test
    fun menuStoresStickSettingsAndOpensHistory() {
        val a = open()
        val prefs = a.getSharedPreferences("grillo_prefs", Context.MODE_PRIVATE)
        // Opens menu item 107 and clicks the given positions one after another, each in whatever
        // dialog is newest. So choose(0, 0) picks the first entry, then the first entry of the
        // dialog that opens.
        fun choose(vararg items: Int) {
            menu(a, 107)
            items.forEach { dialog().listView.performItemClick(null, it, 0) }
        }
        choose(0, 0)
        // The typed value is stored as a float under altura_baston_real.
        fillAndSave("58.25")
        assertEquals(58.25f, prefs.getFloat("altura_baston_real", 0f))
        choose(0, 1)
        assertEquals(60.0f, prefs.getFloat("altura_baston_real", 0f))
        choose(1, 1)
        assertEquals(30.0f, prefs.getFloat("active_disc_cm", 0f))
        assertEquals("Plato activo: 30.0 cm", ShadowToast.getTextOfLatestToast())
        // On this screen item 101 starts HistoryActivity, while on MainActivity the same id opened
        // this screen.
        menu(a, 101)
        assertEquals(HistoryActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
