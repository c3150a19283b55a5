package com.example.networkscanner

import android.content.Intent
import android.widget.Button
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceControlActivityTest {

    private fun launch(ip: String = "127.0.0.1", mac: String = "AA:BB:CC:DD:EE:FF"): DeviceControlActivity =
        Robolectric.buildActivity(DeviceControlActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity::class.java)
                .putExtra("DEVICE_NAME", "PC-Salon").putExtra("DEVICE_IP", ip).putExtra("DEVICE_MAC", mac)).setup().get()

    private fun DeviceControlActivity.clickAndWait(id: Int): String {
        val button = findViewById<Button>(id)
        button.performClick()
        waitUntil { button.text.toString() in listOf("Envoyé !", "Erreur") }
        return button.text.toString()
    }

    @Test
    fun showsTheDeviceItWasOpenedFor() {
        val root = launch().window.decorView
        assertEquals(listOf("Nom de l'appareil: PC-Salon", "IP: 127.0.0.1", "MAC: AA:BB:CC:DD:EE:FF"),
            listOf(R.id.deviceNameTextView, R.id.deviceIpTextView, R.id.deviceMacTextView).map { root.text(it) })
    }

    @Test
    fun wakeOnLanBroadcastsTheMagicPacketAndABadMacFails() {
        DatagramSocket(null).use { listener ->
            listener.reuseAddress = true
            listener.bind(InetSocketAddress(9))
            listener.soTimeout = 10000
            assertEquals("Envoyé !", launch().clickAndWait(R.id.wakeOnLanButton))
            val packet = DatagramPacket(ByteArray(200), 200)
            listener.receive(packet)
            val mac = byteArrayOf(0xAA.toByte(), 0xBB.toByte(), 0xCC.toByte(), 0xDD.toByte(), 0xEE.toByte(), 0xFF.toByte())
            assertEquals(102, packet.length)
            assertArrayEquals(ByteArray(6) { -1 }, packet.data.copyOfRange(0, 6))
            assertArrayEquals(mac, packet.data.copyOfRange(96, 102))
        }
        assertEquals("Erreur", launch(mac = "AA-BB-CC-DD-EE-FF").clickAndWait(R.id.wakeOnLanButton))
    }

    @Test
    fun eachCommandReachesThePcSoftwareThenCountsDown() {
        val commands = listOf(R.id.sleepButton, R.id.ringButton, R.id.lockButton, R.id.offMonitorButton, R.id.onMonitorButton)
        commands.forEach { assertEquals("Envoyé !", launch().clickAndWait(it)) }
        val a = launch()
        val lock = a.findViewById<Button>(R.id.lockButton)
        a.clickAndWait(R.id.lockButton)
        waitUntil { lock.text.toString() == "Veuillez patienter (3)" }
        waitUntil(10000) { lock.text.toString() == "Verrouiller" && lock.isEnabled }
    }

    @Test
    fun anErrorStatusShowsErreur() {
        val pc = servePcScan("127.0.0.5", status = 500) { "" }
        try {
            assertEquals("Erreur", launch(ip = "127.0.0.5").clickAndWait(R.id.sleepButton))
        } finally {
            pc.stop(0)
        }
    }

    @Test
    fun aSecondClickWithinFiveSecondsIsRefused() {
        val a = launch()
        a.clickAndWait(R.id.sleepButton)
        a.findViewById<Button>(R.id.ringButton).performClick()
        assertEquals("Veuillez attendre 5 secondes avant de réessayer", ShadowToast.getTextOfLatestToast())
        assertTrue(a.findViewById<Button>(R.id.ringButton).isEnabled)
        assertEquals("Faire sonner", a.findViewById<Button>(R.id.ringButton).text.toString())
    }
}
