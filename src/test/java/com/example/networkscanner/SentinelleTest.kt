/*
 * Runs the Sentinelle monitoring screen and its foreground SentinelService under Robolectric
 * against addresses on 127.0.0.x. Some tests start a local server, others choose an address with
 * no server or one that never replies. Clicking start only records a service start request, so the
 * helpers build the service from that recorded intent, and each extra startCommand stands in for
 * one scan cycle. The service and screen share state through the Settings and Settings_sentinelle
 * stores and through the results the screen shows. Services are kept in a list and destroyed after
 * every test so that no scan loop carries over into the next one.
 */
package com.example.networkscanner

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.After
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SentinelleTest {
    /**
     * A single Application instance is shared by the activity, the services and the notification
     * and permission shadows.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<SentinelleActivity>
    /**
     * Every controller built by runService or aSecondStartReplacesTheScanLoop goes here so
     * stopServices can destroy it.
     */
    private val services = mutableListOf<ServiceController<SentinelService>>()

    @After
    fun stopServices() = services.forEach { it.destroy() }

    /**
     * A null ip leaves the Settings store untouched, so the screen opens on its configuration
     * form. The notification permission is granted before setup so alerts can be posted and
     * counted.
     */
    private fun launch(ip: String? = "127.0.0.5"): SentinelleActivity {
        ip?.let { prefs("Settings").edit().putString("software_ip_address", it).commit() }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        controller = Robolectric.buildActivity(SentinelleActivity::class.java).setup()
        return controller.get()
    }

    /** Clicks start and runs the foreground service the screen asked for (the host does that on a device). */
    private fun SentinelleActivity.startMonitoring(): Intent {
        findViewById<Button>(R.id.btnStartScan).performClick()
        val intent = shadowOf(app).nextStartedService
        assertEquals(SentinelService::class.java.name, intent.component!!.className)
        runService(intent)
        return intent
    }

    private fun runService(intent: Intent) {
        // Each call builds a new service instance from the same intent and sends startCommand with
        // startId 1.
        services.add(Robolectric.buildService(SentinelService::class.java, intent).create().startCommand(0, 1))
    }

    private fun SentinelleActivity.status() = window.decorView.text(R.id.tvStatus)

    /**
     * Collects the titles of all posted notifications, so a title can be checked whether or not it
     * is still the latest one.
     */
    private fun notificationTitles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) }

    /**
     * The IP's last octet is the MAC's last character, for example "AA:00:00:00:00:02" gives ip
     * 127.0.0.2.
     */
    private fun device(mac: String, name: String) = """{"ip":"127.0.0.${mac.last()}","mac":"$mac","hostname":"$name"}"""

    @Test
    fun configurationRefusesAnEmptyIpThenSavesIt() {
        // No IP is stored, so the configuration layout must be visible.
        val a = launch(ip = null)
        assertTrue(a.window.decorView.shown(R.id.layoutConfig))
        // Confirming with an empty field has to set an error on the field and save nothing.
        a.findViewById<Button>(R.id.btnConfirmConfig).performClick()
        assertEquals("Adresse IP requise", a.findViewById<EditText>(R.id.etIpAddress).error.toString())
        a.findViewById<EditText>(R.id.etIpAddress).setText("127.0.0.5")
        a.findViewById<Button>(R.id.btnConfirmConfig).performClick()
        assertEquals("127.0.0.5", prefs("Settings").getString("software_ip_address", null))
        // A second launch, also with no IP seeded, skips the form because the IP saved just before
        // is now in the store.
        assertFalse(launch(ip = null).window.decorView.shown(R.id.layoutConfig))
    }

    @Test
    fun monitoringWhitelistsTheFirstScanThenAlertsOnAnUnknownMacUntilStopped() {
        // A var, so that the server's body lambda, which reads devices each time it runs, gives
        // the newer list once it is reassigned.
        var devices = listOf(device("AA:00:00:00:00:01", "pc-salon"))
        val pc = servePcScan("127.0.0.5") { devices.joinToString(",", "[", "]") }
        try {
            val a = launch()
            val intent = a.startMonitoring()
            assertEquals("Arrêter le scan", a.findViewById<Button>(R.id.btnStartScan).text.toString())
            waitUntil { a.status().startsWith("Dernier scan : ") }
            // The first scan's MACs become the whitelist, so the single known device does not
            // raise an alert.
            assertEquals(setOf("AA:00:00:00:00:01"), prefs("Settings_sentinelle").getStringSet("whitelist", null))
            assertEquals(1, a.findViewById<RecyclerView>(R.id.recyclerDevices).adapter!!.itemCount)
            assertTrue(notificationTitles().none { it == "INTRUSION DÉTECTÉE !" })

            // Adds a MAC that is not in the whitelist; the next scan must flag it.
            devices = devices + device("BB:00:00:00:00:02", "inconnu")
            runService(intent) // the next scan
            waitUntil { "INTRUSION DÉTECTÉE !" in notificationTitles() }
            waitUntil { a.findViewById<RecyclerView>(R.id.recyclerDevices).adapter!!.itemCount == 2 }

            // A second click on the same button stops monitoring; it has to record a stop for
            // SentinelService and restore the start label.
            a.findViewById<Button>(R.id.btnStartScan).performClick()
            assertEquals(SentinelService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            assertEquals("Commencer à scanner", a.findViewById<Button>(R.id.btnStartScan).text.toString())
        } finally {
            pc.stop(0)
        }
    }

    @Test
    fun aRecreatedScreenGetsTheResultsOfTheRunningService() {
        // Always serves the same single device; this test only cares about where results are
        // delivered.
        val pc = servePcScan("127.0.0.5") { "[${device("AA:00:00:00:00:01", "pc-salon")}]" }
        try {
            val intent = launch().startMonitoring()
            waitUntil { controller.get().status().startsWith("Dernier scan : ") }
            // recreate() replaces the activity instance. The results of the next scan must reach
            // the new screen, so a listener tied to the old instance would leave the status
            // unchanged.
            controller.recreate()
            val a = controller.get()
            runService(intent) // the next scan
            waitUntil { a.status().startsWith("Dernier scan : ") }
        } finally {
            pc.stop(0)
        }
    }

    @Test
    fun aSecondStartReplacesTheScanLoop() {
        // Two startCommand calls on one instance, startIds 1 and 2, stand for a repeated start.
        val service = Robolectric.buildService(SentinelService::class.java, Intent().putExtra("IP_ADDRESS", "127.0.0.6"))
            .also { services.add(it) }.create().startCommand(0, 1).startCommand(0, 2).get()
        // Reads the service's private scope by reflection and counts the active child jobs of its
        // Job. Exactly one means the second start cancelled or replaced the first loop instead of
        // running alongside it.
        val scope = SentinelService::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(service) as CoroutineScope
        assertEquals(1, scope.coroutineContext[Job]!!.children.count { it.isActive })
    }

    @Test
    fun scanErrorsShowInTheStatus() {
        val a = launch(ip = "127.0.0.6")
        a.startMonitoring()
        waitUntil { a.status().startsWith("Erreur : ") }
    }

    @Test
    fun aTimeoutWhileInBackgroundRaisesTheErrorNotification() {
        ServerSocket(5000, 10, InetAddress.getByName("127.0.0.7")).use {
            val a = launch(ip = "127.0.0.7")
            a.startMonitoring()
            // Pausing the activity puts the screen in the background, where the failure must be
            // reported as a notification rather than on the screen.
            controller.pause()
            // The longer wait leaves room for the scan's timeout to expire.
            waitUntil(80000) { "Erreur Sentinelle" in notificationTitles() }
        }
    }

    @Test
    fun lockButtonTogglesTheWhitelistAndSavesIt() {
        // Seeds one stored device that is not whitelisted, so the list shows a row without any
        // scan.
        prefs("Settings_sentinelle").edit().putString("stored_devices_list", "[${device("AA:00:00:00:00:01", "pc-salon")}]").commit()
        val a = launch()
        val list = a.findViewById<RecyclerView>(R.id.recyclerDevices)
        // Gives the RecyclerView a size so the row's view holder is bound and its lock button can
        // be found.
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        val lock = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageButton>(R.id.imgLock)
        lock.performClick()
        // Advances the main looper one second so that any save the screen posts or delays has run
        // before the stores are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(setOf("AA:00:00:00:00:01"), prefs("Settings_sentinelle").getStringSet("whitelist", null))
        // The toggle has to update both the whitelist set and the isWhitelisted flag inside the
        // stored device JSON.
        assertTrue(SentinelService.parseDevicesFromJson(prefs("Settings_sentinelle").getString("stored_devices_list", null)).single().isWhitelisted)
        lock.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After the second click the set is stored empty, not removed, so the result is an empty
        // set and not null.
        assertEquals(emptySet<String>(), prefs("Settings_sentinelle").getStringSet("whitelist", null))
    }

    @Test
    fun settingsPanelIntervalIsRefusedWhileRunningAndPreviewShowsTheUrl() {
        // Sets developer_mode before launch so the settings panel is in that state when the screen
        // is first built.
        prefs("Settings").edit().putBoolean("developer_mode", true).commit()
        val a = launch(ip = "127.0.0.6")
        a.findViewById<ImageView>(R.id.btnSettings).performClick()
        // The preview is built from the stored IP with port 5000 and the /scan path.
        assertEquals("http://127.0.0.6:5000/scan", a.window.decorView.text(R.id.tvIpPreview))
        a.findViewById<RadioButton>(R.id.rb3Min).performClick()
        assertEquals(3, prefs("Settings_sentinelle").getInt("scan_interval_minutes", 0))
        a.startMonitoring()
        // Once monitoring runs, picking another interval must be refused with a toast, leaving 3
        // stored.
        a.findViewById<RadioButton>(R.id.rb1Min).performClick()
        assertEquals("Impossible de changer la fréquence pendant le scan", ShadowToast.getTextOfLatestToast())
        assertEquals(3, prefs("Settings_sentinelle").getInt("scan_interval_minutes", 0))
    }

    @Test
    fun macroCheckboxNeedsTheFileAndPro() {
        val a = launch()
        val macro = a.findViewById<CheckBox>(R.id.cbSettingsMacro)
        // With no manuf file in filesDir, the checkbox stays unchecked and the missing-module
        // dialog appears.
        macro.performClick()
        assertFalse(macro.isChecked)
        assertEquals("Module Manquant", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Copies the stub database into filesDir, which moves the refusal on to the licence check.
        File(app.filesDir, "manuf").writeText(File("stubs/manuf").readText())
        macro.performClick()
        assertFalse(macro.isChecked)
        assertEquals("Fonctionnalité PRO", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view.text(R.id.proTitle))
        // Only license_type is set here, without is_activated, and that is enough for the macro
        // option to be enabled and saved.
        prefs("AppLicense").edit().putString("license_type", "PRO").commit()
        macro.performClick()
        assertTrue(macro.isChecked && prefs("Settings_sentinelle").getBoolean("macro_enabled", false))
    }

    @Test
    fun resetClearsEverything() {
        prefs("Settings_sentinelle").edit().putStringSet("whitelist", setOf("AA:00:00:00:00:01")).putInt("scan_interval_minutes", 3).commit()
        val a = launch()
        a.findViewById<Button>(R.id.btnResetConfig).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Only the default interval is back, written by the panel's radio group as it resets.
        assertEquals(mapOf("scan_interval_minutes" to 1), prefs("Settings_sentinelle").all)
        assertEquals("Sentinelle réinitialisée", ShadowToast.getTextOfLatestToast())
    }
}
