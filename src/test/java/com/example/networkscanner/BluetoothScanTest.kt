package com.example.networkscanner

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.widget.Button
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BluetoothScanTest {
    private lateinit var a: MainActivity

    @Before
    fun openBluetoothTab() {
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.tabLayout.getTabAt(1)!!.select()
    }

    private fun scanButton() = a.findViewById<Button>(R.id.scanButton)

    private fun startScan() {
        scanButton().performClick()
        waitUntil { scanButton().text.toString() != "Lancer le scan" }
    }

    private fun device(mac: String, name: String): BluetoothDevice =
        a.bluetoothAdapter!!.getRemoteDevice(mac).also { shadowOf(it).setName(name) }

    @Test
    fun withoutAdapterTheScanStopsWithAToast() {
        a.bluetoothAdapter = null
        scanButton().performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Ce dispositif ne supporte pas le Bluetooth.", ShadowToast.getTextOfLatestToast())
        assertEquals("Lancer le scan", scanButton().text.toString())
    }

    @Test
    fun adapterOffAsksToEnableIt() {
        shadowOf(a.bluetoothAdapter).setEnabled(false)
        scanButton().performClick()
        val started = mutableListOf<String?>()
        waitUntil {
            shadowOf(a).nextStartedActivityForResult?.let { started.add(it.intent.action) }
            BluetoothAdapter.ACTION_REQUEST_ENABLE in started
        }
        assertEquals("Lancer le scan", scanButton().text.toString())
    }

    @Test
    fun classicDiscoveryListsDevicesForTheSetDuration() {
        prefs("Settings").edit().putString("bluetooth_scan_duration", "3").commit()
        shadowOf(a.bluetoothAdapter).setEnabled(true)
        startScan()
        assertTrue(a.bluetoothAdapter!!.isDiscovering)
        a.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device("AA:BB:CC:00:11:22", "Casque"))
            .putExtra(BluetoothDevice.EXTRA_RSSI, (-61).toShort()))
        waitUntil { a.deviceList.isNotEmpty() }
        assertEquals(MainActivity.Device("Casque", "N/A", "AA:BB:CC:00:11:22", -61), a.deviceList.single())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("Lancer le scan", scanButton().text.toString())
        assertTrue(!a.bluetoothAdapter!!.isDiscovering)
    }

    @Test
    fun continuousBleScanRunsUntilStopped() {
        prefs("Settings").edit().putBoolean("continuous_bluetooth_scan", true).commit()
        shadowOf(a.bluetoothAdapter).setEnabled(true)
        startScan()
        val scanner = shadowOf(a.bluetoothAdapter!!.bluetoothLeScanner)
        val callback = scanner.scanCallbacks.single()
        callback.onScanResult(1, ScanResult(device("11:22:33:44:55:66", "Montre"), null, -70, 0L))
        waitUntil { a.deviceList.isNotEmpty() }
        assertEquals("Montre", a.deviceList.single().name)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(1, scanner.scanCallbacks.size)
        scanButton().performClick()
        assertTrue(scanner.scanCallbacks.isEmpty())
        assertEquals("Lancer le scan", scanButton().text.toString())
    }
}
