/*
 * Opens the settings dialog fragment from the main screen and checks how it reads and writes the
 * Settings and AppLicense stores. The helpers seed a licence, open the dialog, confirm the newest
 * AlertDialog and point at the manuf database file. Tests cover the scan-mode fields, the licence
 * panel, downloading and removing the manufacturer database and the theme picker. Network and file
 * work inside the dialog runs asynchronously, so checks wait for visible state or for the file
 * before reading it, and the main looper is idled after every click that posts work.
 */
package com.example.networkscanner

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.Permission
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsDialogTest {
    /**
     * Kept as a field so tests can reach the current MainActivity, which is a new instance after a
     * theme change.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /** Opens the dialog from the main screen's settings button; returns its view. */
    private fun open(): View {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        a.findViewById<Button>(R.id.settingsButton).performClick()
        // Runs the pending fragment transaction and idles the looper, so the fragment tagged
        // "settings" is added and its dialog exists before the !! dereferences.
        a.supportFragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
        return (a.supportFragmentManager.findFragmentByTag("settings") as SettingsDialogFragment).dialog!!.window!!.decorView
    }

    /**
     * Every call writes an activated licence with the given type and a user name; only the type
     * differs between tests.
     */
    private fun storeLicence(type: String) = prefs("AppLicense").edit().putBoolean("is_activated", true)
        .putString("license_key", "KEY-1234").putString("license_type", type).putString("user_name", "Alice").commit()

    private fun confirmLatestDialog() {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A getter, so each access builds a fresh File and exists() reflects the disk at that moment.
     */
    private val manuf get() = File(RuntimeEnvironment.getApplication().filesDir, "manuf")

    @Test
    fun settingsAreShownAndSavedAndTheModeShowsItsFields() {
        prefs("Settings").edit().putString("network_scan_mode", "Scan Logiciel").putString("software_ip_address", "127.0.0.1")
            .putString("ssdp_scan_duration", "7").commit()
        val v = open()
        assertEquals("127.0.0.1", v.findViewById<EditText>(R.id.adresseipEditText).text.toString())
        // With the software scan mode stored, only the IP field is shown and the SSDP duration
        // field is hidden.
        assertTrue(v.shown(R.id.adresseiplayout) && !v.shown(R.id.ssdpDurationLayout))
        // Spinner position 0 is the SSDP mode, which swaps which field is visible.
        v.findViewById<Spinner>(R.id.networkScanModeSpinner).setSelection(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(v.shown(R.id.ssdpDurationLayout) && !v.shown(R.id.adresseiplayout))
        v.findViewById<EditText>(R.id.ssdpScanDurationEditText).setText("9")
        // Values are written when the dialog is closed, so the store is checked after close and an
        // idle.
        v.findViewById<Button>(R.id.close_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("9", prefs("Settings").getString("ssdp_scan_duration", null))
        assertEquals("SSDP (UPnP)", prefs("Settings").getString("network_scan_mode", null))
    }

    @Test
    fun licencePanelMasksRevealsCopiesLinksAndRemovesTheKeyThenRestarts() {
        storeLicence("PRO")
        val v = open()
        // The key starts masked and shows in full only after the eye button is pressed.
        assertEquals("xxxx-xxxx-xxxx", v.text(R.id.license_key_text))
        assertEquals("Enregistré sous : Alice", v.text(R.id.license_user_text))
        v.findViewById<ImageView>(R.id.btn_toggle_key).performClick()
        assertEquals("KEY-1234", v.text(R.id.license_key_text))
        v.findViewById<ImageView>(R.id.btn_copy_key).performClick()
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        assertEquals("KEY-1234", clipboard.primaryClip!!.getItemAt(0).text)
        v.findViewById<Button>(R.id.btn_contact_support).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).nextStartedActivity.action)

        v.findViewById<Button>(R.id.btn_remove_license).performClick()
        // Removing the licence is expected to end the process. This manager turns that exit into a
        // SecurityException carrying the status, and its empty checkPermission allows the manager
        // to be installed and later removed.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // If no exit happens, no exception is thrown and the checks below still run.
            confirmLatestDialog()
        } catch (e: SecurityException) {
            assertEquals("exit 0", e.message)
        } finally {
            System.setSecurityManager(null)
        }
        assertFalse(prefs("AppLicense").contains("license_key"))
        val restart = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(StartActivity::class.java.name, restart.component!!.className)
        // The restart has to clear the task, so no earlier screen remains behind StartActivity.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun manufacturerDatabaseIsDownloadedUpdatedAndUninstalledForPro() {
        storeLicence("PRO")
        val v = open()
        v.findViewById<Button>(R.id.btn_download_macro).performClick()
        // The download runs in the background; the installed layout shows when it has finished.
        waitUntil { v.shown(R.id.macro_installed_layout) }
        assertEquals(File("stubs/manuf").readText(), manuf.readText())
        // Overwrites the file so a successful update can be told apart by its content.
        manuf.writeText("ancienne version")
        v.findViewById<Button>(R.id.btn_update_macro).performClick()
        confirmLatestDialog()
        // Waits for the file as well as the layout, so the content is not read while the update is
        // still rewriting it.
        waitUntil { v.shown(R.id.macro_installed_layout) && manuf.exists() }
        assertEquals(File("stubs/manuf").readText(), manuf.readText())
        v.findViewById<Button>(R.id.btn_uninstall_macro).performClick()
        confirmLatestDialog()
        // Uninstall is checked right away, without waiting, so it must delete the file before
        // confirmLatestDialog returns.
        assertFalse(manuf.exists())
        assertTrue(v.shown(R.id.btn_download_macro))
    }

    @Test
    fun aDownloadCutShortLeavesNoDatabase() {
        storeLicence("PRO")
        val v = open()
        val gzip = ByteArrayOutputStream().also { out ->
            GZIPOutputStream(out).use { gz -> repeat(3000) { gz.write("00:%02X:%02X\tV$it\tVendeur $it\n".format(it / 256, it % 256).toByteArray()) } }
        }.toByteArray()
        // Port 0 lets the system pick a free port, which is read back from address for both URLs.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = if (exchange.requestURI.path == "/manuf.gz") gzip.copyOf(gzip.size / 2)
                    else """{"success":true,"downloadUrl":"http://127.0.0.1:${address.port}/manuf.gz"}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val fragment = controller.get().supportFragmentManager.findFragmentByTag("settings")!!
            // Replaces the private GAS_URL on this fragment instance so its first request goes to
            // the local server.
            SettingsDialogFragment::class.java.getDeclaredField("GAS_URL").apply { isAccessible = true }
                .set(fragment, "http://127.0.0.1:${server.address.port}/exec?action=manuf")
            v.findViewById<Button>(R.id.btn_download_macro).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Erreur") == true }
            shadowOf(Looper.getMainLooper()).idle()
            // A truncated archive must leave no partial file behind, and the download button must
            // come back.
            assertFalse(manuf.exists())
            assertTrue(v.shown(R.id.btn_download_macro))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun manufacturerDatabaseNeedsPro() {
        // An ESSAIE licence is activated but not PRO.
        storeLicence("ESSAIE")
        val v = open()
        val download = v.findViewById<Button>(R.id.btn_download_macro)
        assertFalse(download.isEnabled)
        // performClick calls the click listener even on a disabled view, so this checks the
        // handler itself refuses and shows the PRO dialog.
        download.performClick()
        val shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view
        assertEquals("Fonctionnalité PRO", shown.findViewById<android.widget.TextView>(R.id.proTitle).text.toString())
        assertFalse(manuf.exists())
    }

    @Test
    fun choosingAThemeSavesItAndRecreatesTheScreen() {
        val v = open()
        val group = v.findViewById<RadioGroup>(R.id.theme_group)
        // Only one theme choice is visible until "show more" is pressed; after that, seven are.
        assertEquals(1, (0 until group.childCount).count { group.getChildAt(it).visibility == View.VISIBLE })
        v.findViewById<android.widget.TextView>(R.id.btn_show_more_themes).performClick()
        assertEquals(7, (0 until group.childCount).count { group.getChildAt(it).visibility == View.VISIBLE })
        val before = controller.get()
        v.findViewById<RadioButton>(R.id.theme_green).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("green", prefs("Settings").getString("theme", null))
        val screen = controller.get()
        // Choosing a theme must recreate the activity, so the controller now holds a different
        // instance.
        assertTrue(screen !== before)
        // Reads colorPrimary from the new screen's theme and compares it with the value that theme
        // is expected to give.
        val primary = android.util.TypedValue().also { screen.theme.resolveAttribute(R.attr.colorPrimary, it, true) }
        assertEquals(0xFF2E7D32.toInt(), primary.data)
    }
}
