package com.example.networkscanner

import android.net.wifi.WifiManager
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import kotlin.concurrent.thread
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.scan() = findViewById<Button>(R.id.scanButton).performClick()

    private fun MainActivity.idle() = findViewById<Button>(R.id.scanButton).text.toString() == "Lancer le scan"

    /** Every text the scan button showed: a scan has run once "Arrêter le scan" was among them. */
    private fun MainActivity.buttonTexts() = mutableListOf<String>().also { texts ->
        findViewById<Button>(R.id.scanButton).addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { texts.add(s.toString()) }
        })
    }

    /** Clicks the scan button and waits until that scan has started and ended. */
    private fun MainActivity.scanToEnd(timeoutMs: Long = 15000) {
        val texts = buttonTexts()
        scan()
        try { waitUntil(timeoutMs) { "Arrêter le scan" in texts && idle() } } catch (e: IllegalStateException) { throw AssertionError("texts=$texts list=${deviceList.size} error=${error()}", e) }
    }

    private fun MainActivity.error() = window.decorView.text(R.id.errorTextView)

    private fun setWifiAddress(ip: String) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName(ip))
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }

    private fun settings(vararg pairs: Pair<String, Any>) = prefs("Settings").edit().apply {
        pairs.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else putString(k, v.toString()) }
    }.commit()

    /** Answers each M-SEARCH on the loopback multicast group like a UPnP device named [server]. */
    private fun ssdpResponder(server: String, location: String = "LOCATION", serverHeader: String = "SERVER"): MulticastSocket {
        val group = InetAddress.getByName("239.255.255.250")
        val socket = MulticastSocket(null).apply {
            reuseAddress = true
            bind(InetSocketAddress(group, 1900))
            joinGroup(InetSocketAddress(group, 0), NetworkInterface.getByName("lo"))
        }
        thread(isDaemon = true) {
            val packet = DatagramPacket(ByteArray(1024), 1024)
            while (!socket.isClosed) {
                try { socket.receive(packet) } catch (e: Exception) { break }
                if (!String(packet.data, 0, packet.length).startsWith("M-SEARCH")) continue
                val reply = "HTTP/1.1 200 OK\r\n$location: http://127.0.0.1:8080/desc.xml\r\n$serverHeader: $server\r\nST: upnp:rootdevice\r\n\r\n".toByteArray()
                DatagramSocket().use { it.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
            }
        }
        return socket
    }

    @Test
    fun ssdpScanListsEachReplyAndEnds() {
        settings("ssdp_scan_duration" to "1")
        ssdpResponder("Linux UPnP/1.0 TestBox").use {
            val a = launch()
            a.scan()
            waitUntil { a.idle() && a.deviceList.isNotEmpty() }
            assertEquals(MainActivity.Device("Linux UPnP/1.0 TestBox", "127.0.0.1", "N/A"), a.deviceList.single())
            assertEquals("Appareils détectés : 1", a.window.decorView.text(R.id.deviceCountTextView))
        }
    }

    @Test
    fun ssdpHeadersAreReadInAnyCase() {
        settings("ssdp_scan_duration" to "1")
        ssdpResponder("Linux UPnP/1.0 TestBox", "Location", "server").use {
            val a = launch()
            a.scanToEnd()
            assertEquals(listOf("Linux UPnP/1.0 TestBox"), a.deviceList.map { it.name })
        }
    }

    @Test
    fun ssdpScanWithoutReplyShowsItsError() {
        settings("ssdp_scan_duration" to "1")
        val a = launch()
        a.scan()
        waitUntil { a.idle() && a.window.decorView.shown(R.id.errorLayout) }
        assertTrue(a.error().startsWith("Aucun appareil SSDP n'a été trouvé."))
    }

    @Test
    fun deepScanProbesTheWholeSubnetAndMergesSsdpNames() {
        settings("network_scan_mode" to "Scan Avancé (Deep)")
        setWifiAddress("127.0.0.9")
        ssdpResponder("TestBox UPnP").use {
            val a = launch()
            a.scanToEnd(60000)
            assertEquals(254, a.deviceList.size)
            assertEquals("TestBox UPnP", a.deviceList.first { it.ip == "127.0.0.1" }.name)
            assertEquals("license-server.example", a.deviceList.first { it.ip == "127.0.0.2" }.name)
        }
    }

    @Test
    fun mdnsModeRunsTheDeepScanAndReportsAnEmptySubnet() {
        settings("network_scan_mode" to "mDNS (Multicast)")
        setWifiAddress("127.0.1.9")
        val a = launch()
        a.scanToEnd(60000)
        assertEquals("Aucun appareil détecté. Vérifiez que vous êtes bien connecté au Wi-Fi.", a.error())
    }

    @Test
    fun plainNetworkScanListsReachableHostsWithNames() {
        settings("network_scan_mode" to "Scan Réseau (Ping)")
        setWifiAddress("127.0.0.9")
        val a = launch()
        a.scanToEnd(60000)
        assertEquals(254, a.deviceList.size)
        assertEquals("script.google.com", a.deviceList.first { it.ip == "127.0.0.3" }.name)
        setWifiAddress("127.0.1.9")
        a.scanToEnd(60000)
        assertEquals("Aucun appareil n'a été trouvé.", a.error())
    }

    @Test
    fun softwareScanListsThePcAnswerAndReportsEmptyAndFailedAnswers() {
        settings("network_scan_mode" to "Scan Logiciel", "software_ip_address" to "127.0.0.1")
        val a = launch()
        a.scan()
        waitUntil { a.idle() && a.deviceList.isNotEmpty() }
        assertTrue(a.deviceList.any { it.ip == "127.0.0.1" && it.mac == "00:00:00:00:00:00" })
        val empty = servePcScan("127.0.0.5") { "[]" }
        settings("software_ip_address" to "127.0.0.5")
        a.scan()
        waitUntil { a.idle() && a.window.decorView.shown(R.id.errorLayout) }
        assertEquals("Le logiciel externe n'a détecté aucun appareil.", a.error())
        empty.stop(0)
        a.scan()
        waitUntil { a.idle() && a.error().startsWith("Erreur connexion logiciel externe:") }
    }

    @Test
    fun macroAnalysisLoadsTheDatabaseAndNamesUnknownDevices() {
        File(RuntimeEnvironment.getApplication().filesDir, "manuf").writeText(File("stubs/manuf").readText())
        settings("network_scan_mode" to "Scan Logiciel", "software_ip_address" to "127.0.0.5", "macro_analysis_enabled" to true)
        val pc = servePcScan("127.0.0.5") { """[{"ip":"127.0.0.7","mac":"00:1A:2B:00:00:01","hostname":"Inconnu"},{"ip":"127.0.0.8","mac":"3C:52:82:00:00:02","hostname":"pc-bureau"}]""" }
        val a = launch()
        val texts = a.buttonTexts()
        a.scanToEnd()
        pc.stop(0)
        assertTrue("Chargement BDD..." in texts)
        assertEquals(listOf("Ayecom Technology Co., Ltd.", "pc-bureau"), a.deviceList.map { it.name })
    }

    /** Runs developer mode's simulated scan on [tab] of [a] until its devices are listed. */
    private fun simulatedScan(tab: Int, a: MainActivity = run { settings("developer_mode" to true); launch() }): MainActivity {
        a.tabLayout.getTabAt(tab)!!.select()
        a.scan()
        waitUntil { a.idle() && a.deviceList.isNotEmpty() }
        return a
    }

    @Test
    fun developerModeFillsEitherTabWithTheSimulatedScan() {
        val a = simulatedScan(0)
        assertEquals(a.simulatedNetworkDevices, a.deviceList)
        simulatedScan(1, a)
        assertEquals(a.simulatedBluetoothDevices, a.deviceList)
    }

    @Test
    fun tappingADeviceOpensDeviceControl() {
        val a = simulatedScan(0)
        val list = a.findViewById<RecyclerView>(R.id.deviceRecyclerView)
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(DeviceControlActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf("PC-Salon", "192.168.1.20", "3C:52:82:11:22:33"),
            listOf("DEVICE_NAME", "DEVICE_IP", "DEVICE_MAC").map { intent.getStringExtra(it) })
    }

    @Test
    fun savingTheListStoresItInTheFormSavedScansReads() {
        val a = simulatedScan(1)
        a.findViewById<Button>(R.id.saveScanButton).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("Salon")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val saved = JSONArray(prefs("SavedScans").getString("Salon", null))
        assertEquals(2, saved.length())
        assertEquals("Casque Audio|N/A|11:22:33:44:55:66|-58", saved.getJSONObject(0).let {
            listOf("name", "ip", "mac", "rssi").joinToString("|") { k -> it.get(k).toString() }
        })
    }

    @Test
    fun opensSettingsHelpSavedScansAndSentinelle() {
        val a = launch()
        a.findViewById<Button>(R.id.settingsButton).performClick()
        a.supportFragmentManager.executePendingTransactions()
        assertTrue(a.supportFragmentManager.findFragmentByTag("settings") is SettingsDialogFragment)
        mapOf(R.id.helpButton to HelpActivity::class.java, R.id.savesButton to SaveActivity::class.java,
            R.id.sentinelleButton to SentinelleActivity::class.java).forEach { (button, screen) ->
            a.findViewById<Button>(button).performClick()
            assertEquals(screen.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
    }
}
