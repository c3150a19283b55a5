/*
 * Ends an SSDP scan, showing an error only if the shared list is still empty.
 */
package com.example.networkscanner

fun ssdpScanFinished(activity: MainActivity) {
    if (activity.deviceList.isEmpty()) {
        activity.displayError("Aucun appareil SSDP n'a été trouvé. Cela peut être dû à une configuration réseau restrictive.")
    }
    activity.setScanningState(false)
}
