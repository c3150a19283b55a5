/*
 * Drives the saved-scans screen with Robolectric from a single stored scan named Salon, which
 * holds one device with an IP and MAC and one with no IP but a signal value. Each test launches
 * the activity, reaches rows by laying out the RecyclerView, picks popup menu entries and confirms
 * the resulting AlertDialogs, all through the private helpers. It checks that renames, deletes,
 * shares, exports and AI replies act on that stored JSON. The main looper is idled after each menu
 * pick or dialog confirmation so that work the screen posts has run before anything is asserted.
 */
package com.example.networkscanner

import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SaveActivityTest {
    /**
     * Two devices, so the list shows "2 appareils"; only the second carries rssi, which is why the
     * first device's signal reads N/A and the second shows -60 dBm.
     */
    private val saved = """[{"name":"Inconnu","ip":"127.0.0.5","mac":"AA:BB:CC:00:00:05"},{"name":"Casque","ip":"N/A","mac":"11:22:33:44:55:66","rssi":-60}]"""
    private lateinit var a: SaveActivity

    /**
     * Runs before every test, so each launch finds exactly one scan under the key Salon; commit
     * writes it before the activity reads it.
     */
    @Before
    fun storeOneScan() {
        prefs("SavedScans").edit().putString("Salon", saved).commit()
    }

    private fun launch() {
        // setup() takes the activity through create, start and resume so the list is bound before
        // any lookup.
        a = Robolectric.buildActivity(SaveActivity::class.java).setup().get()
    }

    /**
     * The RecyclerView has no size under Robolectric until it is measured and laid out; without
     * that, findViewHolderForAdapterPosition returns null and the !! throws. A height of 2000
     * leaves room for both detail rows, so position 1 is bound as well.
     */
    private fun row(listId: Int, position: Int = 0): View {
        val list = a.findViewById<RecyclerView>(listId)
        list.measure(0, 0); list.layout(0, 0, 480, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Picks [title] in the menu of [button]. */
    private fun menu(button: View, title: String) {
        button.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // Matches on the visible title, so a renamed menu string fails here with
        // NoSuchElementException rather than silently picking another item.
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }
        // Calls the item's own invoke method by reflection, which sends the selection to the
        // popup's listener the way a tap does.
        item.javaClass.getMethod("invoke").invoke(item)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Always uses the first saved row, which is the Salon scan.
     */
    private fun rowMenu(title: String) = menu(row(R.id.savesRecyclerView).findViewById<ImageButton>(R.id.menuButton), title)

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Searches the dialog's view tree depth-first and returns the first EditText. A child group
     * that has none makes firstNotNullOf throw, and runCatching turns that into null so the search
     * moves on. At the top level the exception is left to fail the test.
     */
    private fun View.editText(): EditText = if (this is EditText) this else
        (0 until (this as ViewGroup).childCount).firstNotNullOf { (getChildAt(it) as? ViewGroup ?: getChildAt(it) as? EditText)?.let { v -> runCatching { v.editText() }.getOrNull() } }

    private fun confirm(text: String? = null) {
        // Text is typed only when given, so confirm() with no argument simply accepts a yes/no
        // dialog such as the delete prompt.
        text?.let { dialog().window!!.decorView.editText().setText(it) }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Opens the detail view of the first saved scan from a fresh launch.
     */
    private fun openDetail() {
        launch()
        row(R.id.savesRecyclerView).findViewById<Button>(R.id.openButton).performClick()
    }

    @Test
    fun listsScansOrTheEmptyViewAndOpensOneInDetail() {
        launch()
        // The subtitle counts devices from the stored JSON array, which has two entries.
        assertEquals("2 appareils", row(R.id.savesRecyclerView).text(R.id.scanSubtitle))
        row(R.id.savesRecyclerView).findViewById<Button>(R.id.openButton).performClick()
        val root = a.window.decorView
        assertTrue(root.shown(R.id.detailLayout))
        assertEquals("Salon", root.text(R.id.titleTextView))
        assertEquals("Appareils enregistrés : 2", root.text(R.id.detailCountText))
        // Row 1 is Casque. Its ip is N/A, and the expectation is that this field then shows the
        // signal instead.
        assertEquals("Signal: -60 dBm", row(R.id.detailRecyclerView, 1).text(R.id.deviceIp))
        a.findViewById<ImageButton>(R.id.backButton).performClick()
        assertTrue(root.shown(R.id.savesRecyclerView) && !root.shown(R.id.detailLayout))
        // Clearing the store and launching again checks the empty case on a new activity, not a
        // refresh of the old one.
        prefs("SavedScans").edit().clear().commit()
        launch()
        assertTrue(a.window.decorView.shown(R.id.emptyView))
    }

    @Test
    fun renamesShowsStorageAndDeletes() {
        launch()
        rowMenu("Renommer")
        confirm("Bureau")
        // After the rename, the store must hold only the new key, so the old Salon entry has been
        // removed and not copied.
        assertEquals(setOf("Bureau"), prefs("SavedScans").all.keys)
        rowMenu("Stockage utilisé")
        // The size is the UTF-8 byte count of the stored JSON string, which is the value the
        // dialog has to report.
        assertEquals("Cette sauvegarde occupe ${saved.toByteArray().size} o sur le disque interne.",
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        rowMenu("Supprimer")
        // No text is passed because the delete dialog only asks for confirmation.
        confirm()
        assertTrue(prefs("SavedScans").all.isEmpty())
        assertTrue(a.window.decorView.shown(R.id.emptyView))
    }

    @Test
    fun sharesAndExportsAsTextAndJsonToDownloads() {
        launch()
        rowMenu("Partager")
        val chooser = shadowOf(a).nextStartedActivity
        // Share goes through a chooser, so the real text is in the intent wrapped under
        // EXTRA_INTENT.
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared.contains("Nom de la sauvegarde : Salon") && shared.contains("Signal : -60 dBm") && shared.contains("IP     : 127.0.0.5"))

        val resolver = shadowOf(a.contentResolver)
        fun export(title: String): String {
            rowMenu(title)
            assertEquals("Sauvegardé dans Téléchargements", ShadowToast.getTextOfLatestToast())
            // Each insert gets the next row id of the table: read back the row just written.
            val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, resolver.insertStatements.size.toLong())
            return a.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
        }
        // The text export runs first, so it takes the first insert and the JSON export takes the
        // second.
        assertTrue(export("Convertir en texte").startsWith("=== RAPPORT DE SCAN ===\nNom de la sauvegarde : Salon\nNombre d'appareils : 2"))
        val json = JSONObject(export("Convertir en JSON"))
        assertEquals(2, json.getJSONObject("info_scan").getInt("nombre_appareil"))
        assertEquals("11:22:33:44:55:66", json.getJSONArray("appareils").getJSONObject(1).getString("mac"))
        val names = resolver.insertStatements.map { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) }
        // Names are read in insert order. The digits between the scan name and the extension are
        // not fixed, so only their shape is checked.
        assertTrue(names[0].matches(Regex("Scan_Salon_\\d+\\.txt")) && names[1].matches(Regex("Scan_Salon_\\d+\\.json")))
    }

    @Test
    fun copiesADeviceAndTracerAndFinderAreOutsideTheApp() {
        // Uses the first detail row, which is device Inconnu; it has no rssi, so the copied text
        // ends with Signal: N/A.
        openDetail()
        val more = row(R.id.detailRecyclerView).findViewById<ImageButton>(R.id.moreOptionsButton)
        menu(more, "Tracer l'appareil")
        assertEquals("Module introuvable", ShadowToast.getTextOfLatestToast())
        // The toast record is reset so that the second "Module introuvable" is shown to come from
        // the finder entry and not left over from the tracer entry.
        ShadowToast.reset()
        menu(more, "Ouvrir Trouver l'appareil")
        assertEquals("Module introuvable", ShadowToast.getTextOfLatestToast())
        menu(more, "Copier les infos")
        val clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("Nom: Inconnu\nIP: 127.0.0.5\nMAC: AA:BB:CC:00:00:05\nSignal: N/A", clip.getItemAt(0).text)
    }

    @Test
    fun aiActionsNeedPro() {
        openDetail()
        // No licence is stored here, so the summary button must open the PRO dialog and must not
        // start a request.
        a.findViewById<Button>(R.id.btnIaSummary).performClick()
        assertEquals("Fonctionnalité PRO", dialog().window!!.decorView.text(R.id.proTitle))
        assertFalse(a.window.decorView.shown(R.id.iaProgressBar))
    }

    @Test
    fun aiSummaryQuestionAndNamesGoThroughTheAppsScript() {
        // Marks the licence as activated PRO, which lets all three AI buttons run their requests.
        prefs("AppLicense").edit().putBoolean("is_activated", true).putString("license_type", "PRO").commit()
        openDetail()
        val root = a.window.decorView
        a.findViewById<Button>(R.id.btnIaSummary).performClick()
        // The reply arrives asynchronously, so the test polls until the response container
        // appears.
        waitUntil { root.shown(R.id.iaResponseContainer) }
        assertEquals("Le scan contient 2 appareils : Inconnu, Casque.", root.text(R.id.tvIaResponse))
        // Closing the response hides the container, so the next waitUntil only passes once a new
        // reply is shown.
        a.findViewById<Button>(R.id.btnCloseIaResponse).performClick()

        a.findViewById<Button>(R.id.btnIaQuestion).performClick()
        confirm("Quels appareils ?")
        waitUntil { root.shown(R.id.iaResponseContainer) }
        assertEquals("Le scan contient 2 appareils : Inconnu, Casque.", root.text(R.id.tvIaResponse))
        a.findViewById<Button>(R.id.btnCloseIaResponse).performClick()

        a.findViewById<Button>(R.id.btnIaNames).performClick()
        waitUntil { root.shown(R.id.iaResponseContainer) }
        assertEquals("Succès ! 2 appareils ont été renommés automatiquement.", root.text(R.id.tvIaResponse))
        val stored = JSONArray(prefs("SavedScans").getString("Salon", null))
        // The new names have to be written back into the stored JSON in device order, not just
        // shown on screen.
        assertEquals(listOf("Hôte 5", "Appareil 5566"), (0 until 2).map { stored.getJSONObject(it).getString("name") })
        assertEquals("Hôte 5", row(R.id.detailRecyclerView).text(R.id.deviceName))
    }

    @Test
    fun aiNamesArrivingAfterBackAreNotSavedUnderAnotherName() {
        prefs("AppLicense").edit().putBoolean("is_activated", true).putString("license_type", "PRO").commit()
        openDetail()
        a.findViewById<Button>(R.id.btnIaNames).performClick()
        // Back is pressed while the naming request is still running. Once the progress bar goes
        // away, the store must still hold exactly the original JSON under Salon and nothing under
        // any other key.
        a.onBackPressed()
        waitUntil { !a.window.decorView.shown(R.id.iaProgressBar) }
        assertEquals(mapOf("Salon" to saved), prefs("SavedScans").all)
    }
}
