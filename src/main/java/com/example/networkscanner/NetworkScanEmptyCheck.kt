/*
 * Ends a network scan, first showing an error if the activity's device list is still empty.
 */
package com.example.networkscanner

class NetworkScanEmptyCheck(private val activity: MainActivity) {
    fun run() {
        if (activity.deviceList.isEmpty()) {
            activity.displayError("Aucun appareil n'a été trouvé.")
        }
        activity.setScanningState(false) // Scan terminé
    }
}
