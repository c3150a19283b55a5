/*
 * Pings one host of a subnet with the given timeout and reports it to the activity only if it
 * answers.
 */
package com.example.networkscanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NetworkScanPingTask(
    private val subnet: String,
    private val hostNumber: Int,
    private val activity: MainActivity,
    private val scanTimeout: Int
) {
    suspend fun run() {
        // The host address is the subnet prefix joined to the host number with a dot.
        val host = "$subnet.$hostNumber"
        if (activity.isReachableByPing(host, scanTimeout)) {
            // Only the report for a found device is moved to Dispatchers.Main; an unreachable host
            // triggers no call.
            withContext(Dispatchers.Main) {
                activity.reachableDeviceFound(host, activity)
            }
        }
    }
}
