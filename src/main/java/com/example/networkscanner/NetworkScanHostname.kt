/*
 * Looks up the host name for an IP and adds the device to deviceList and discoveredDevices if that
 * IP is not yet known, with its MAC set to "Non disponible".
 */
package com.example.networkscanner

import android.util.Log

import java.net.InetAddress

/**
 * Résout le nom d'hôte d'une IP et ajoute l'appareil s'il n'est pas encore connu.
 */
internal suspend fun MainActivity.networkScanHostname(targetIp: String) {
    try {
        val inetAddress = InetAddress.getByName(targetIp)
        // canonicalHostName returns the address text when no name resolves, so the device may be
        // named by its IP.
        val deviceName = inetAddress.canonicalHostName
        val device = MainActivity.Device(deviceName, targetIp, "Non disponible")
        if (!discoveredDevices.containsKey(device.ip)) {
            deviceList.add(device)
            deviceAdapter.notifyDataSetChanged()
            deviceCountTextView.text = "Appareils détectés : ${deviceList.size}"
            discoveredDevices[device.ip] = device
        }
    } catch (e: Exception) {
        // A failed lookup is only logged, and the host is not added.
        Log.e("NetworkScanner", "Impossible de récupérer le nom d'hôte pour $targetIp: ${e.message}")
    }
}
