/*
 * Sends one SSDP M-SEARCH multicast and listens on port 1900 until ssdpDuration milliseconds pass,
 * turning each reply that has a LOCATION header into a device. Each device is keyed by server name
 * and sender IP, reported on the main thread, then stored in activity.discoveredDevices. Any
 * failure shows a toast and is passed to ssdpScanError. Whatever happens, the socket is closed,
 * the scans are stopped and the finish step clears runningSsdpJob.
 */
package com.example.networkscanner

import android.widget.Toast
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Called only from the finally block on the main thread; it drops the job reference before marking
 * the scan finished and redrawing.
 */
private suspend fun finishSsdpScan(activity: MainActivity) {
    activity.runningSsdpJob = null
    activity.markSsdpScanFinished()
    activity.updateUiState()
}

private suspend fun addDiscoveredDevice(activity: MainActivity, device: MainActivity.Device) {
    ssdpDeviceAdded(activity, device)
    activity.updateUiState()
}

private suspend fun reportSsdpError(activity: MainActivity, error: Exception) {
    Toast.makeText(activity, "Erreur lors de la découverte UPnP : ${error.message}", Toast.LENGTH_SHORT).show()
    ssdpScanError(activity, error)
}

suspend fun runSsdpScan(ssdpDuration: Long, activity: MainActivity) {
    var socket: DatagramSocket? = null
    try {
        val ssdpAddress = InetAddress.getByName("239.255.255.250")
        val ssdpPort = 1900
        val message = ("M-SEARCH * HTTP/1.1\r\n" +
            "HOST: 239.255.255.250:1900\r\n" +
            "MAN: \"ssdp:discover\"\r\n" +
            "MX: 3\r\n" +
            "ST: ssdp:all\r\n\r\n").toByteArray(StandardCharsets.UTF_8)
        val packet = DatagramPacket(message, message.size, ssdpAddress, ssdpPort)

        socket = DatagramSocket(null).apply {
            // The 1000 ms timeout makes receive throw an IOException when nothing arrives, so the
            // deadline is checked at least about once a second.
            soTimeout = 1000
            // The socket is created unbound so this flag can be set before bind.
            reuseAddress = true
            bind(InetSocketAddress(ssdpPort))
        }

        socket.send(packet)

        // Replies longer than 1024 bytes are cut to that size, and the same packet object is
        // reused for every receive.
        val responseBuffer = ByteArray(1024)
        val responsePacket = DatagramPacket(responseBuffer, responseBuffer.size)
        val startTime = System.currentTimeMillis()

        // With ssdpDuration 5000, the loop stops once 5 s have passed, plus up to one more second
        // of waiting.
        while (System.currentTimeMillis() - startTime < ssdpDuration) {
            try {
                socket.receive(responsePacket)
                val response = String(responsePacket.data, 0, responsePacket.length)
                // Header names are case-insensitive: "Location:" and "server:" are read too.
                val locationHeader = response.lines().firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }
                val serverHeader = response.lines().firstOrNull { it.startsWith("SERVER:", ignoreCase = true) }

                if (locationHeader != null) {
                    val hostIp = responsePacket.address.hostAddress
                    // "SERVER: Linux UPnP/1.0" gives "Linux UPnP/1.0", since only the text after
                    // the first colon is kept.
                    val deviceName = serverHeader?.substringAfter(":")?.trim() ?: "Appareil UPnP"
                    // The same name at the same IP is added only once.
                    val deviceKey = "${deviceName}:${hostIp}"

                    if (!activity.discoveredDevices.containsKey(deviceKey)) {
                        val device = MainActivity.Device(
                            name = deviceName,
                            ip = hostIp,
                            mac = "N/A"
                        )
                        withContext(Dispatchers.Main) {
                            addDiscoveredDevice(activity, device)
                        }
                        // The key is stored only after the main-thread add has returned.
                        activity.discoveredDevices[deviceKey] = device
                    }
                }
            } catch (e: IOException) {
                // Timeout atteint, continue la boucle
            }
        }

    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            reportSsdpError(activity, e)
        }
    } finally {
        socket?.close()
        activity.stopMdnsSsdpScans()
        // NonCancellable: stopMdnsSsdpScans may have cancelled this very job, and the finish must still run.
        withContext(NonCancellable + Dispatchers.Main) {
            finishSsdpScan(activity)
        }
    }
}
