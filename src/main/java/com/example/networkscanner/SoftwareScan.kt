/*
 * Queries an external service at port 5000 of the given host, turns its JSON device array into
 * Device entries, and reports them or any exception on the main thread.
 */
package com.example.networkscanner

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

suspend fun softwareScan(activity: MainActivity, ipAddress: String) {
    try {
        val url = URL("http://$ipAddress:5000/scan")
        // Network errors, bad JSON or a missing ip, mac or hostname key all go to the catch.
        val response = url.openConnection().getInputStream().bufferedReader().use { it.readText() }
        val jsonArray = JSONArray(response)

        val devicesFound = mutableListOf<MainActivity.Device>()
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            val ip = jsonObject.getString("ip")
            val mac = jsonObject.getString("mac")
            val hostname = jsonObject.getString("hostname")

            // With macro analysis on, a blank, "Inconnu" or IP-echo hostname becomes the MAC's
            // vendor, or stays if none is found.
            val displayName = if (activity.isMacroAnalysisEnabled && (hostname.isNullOrBlank() || hostname == "Inconnu" || hostname == ip)) {
                activity.getVendorFromMac(mac) ?: hostname
            } else {
                hostname
            }
            devicesFound.add(MainActivity.Device(displayName, ip, mac))
        }

        withContext(Dispatchers.Main) {
            softwareScanUpdate(activity, devicesFound)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            softwareScanError(activity, e)
        }
    }
}
