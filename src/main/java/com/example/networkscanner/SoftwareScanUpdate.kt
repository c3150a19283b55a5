/*
 * Appends the software scan's devices to the shared list and refreshes the adapter and count, or
 * shows an error when none came back.
 */
package com.example.networkscanner

fun softwareScanUpdate(activity: MainActivity, devicesFound: List<MainActivity.Device>) {
    if (devicesFound.isEmpty()) { // Vérifie s'il n'y a aucun appareil trouvé
        activity.displayError("Le logiciel externe n'a détecté aucun appareil.")
    } else {
        activity.deviceList.addAll(devicesFound)
        activity.deviceAdapter.notifyDataSetChanged()
        activity.deviceCountTextView.text = "Appareils détectés : ${activity.deviceList.size}"
    }
    activity.setScanningState(false)
}
