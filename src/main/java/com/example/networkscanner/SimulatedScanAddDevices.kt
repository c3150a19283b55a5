/*
 * Adds the simulated devices for the given tab, refreshes the list and the count, then ends the
 * scan.
 */
package com.example.networkscanner

class SimulatedScanAddDevices(private val selectedTab: Int, private val activity: MainActivity) {
    fun run() {
        val devicesToAdd = when (selectedTab) {
            0 -> activity.simulatedNetworkDevices
            1 -> activity.simulatedBluetoothDevices
            else -> emptyList()
        }
        // The devices are appended without clearing, so devices already listed stay, and tabs
        // other than 0 and 1 add nothing.
        activity.deviceList.addAll(devicesToAdd)
        activity.deviceAdapter.notifyDataSetChanged()
        activity.deviceCountTextView.text = "Appareils détectés : ${activity.deviceList.size}"
        activity.setScanningState(false) // Fin du scan simulé
    }
}
