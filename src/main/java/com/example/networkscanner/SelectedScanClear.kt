package com.example.networkscanner

import android.view.View

class SelectedScanClear(private val activity: MainActivity) {
    fun run() {
        // Marks the scan as running before the list is reset.
        activity.setScanningState(true)

        // Both collections are emptied before the adapter is notified, so it never renders stale
        // entries.
        activity.deviceList.clear()
        activity.discoveredDevices.clear()
        activity.deviceAdapter.notifyDataSetChanged()
        // Keeps the counter in step with the now empty list.
        activity.deviceCountTextView.text = "Appareils détectés : 0"
        activity.errorLayout.visibility = View.GONE

        // S'assurer que les scans précédents sont arrêtés avant de commencer un nouveau
        activity.stopMdnsSsdpScans()
        activity.stopContinuousBluetoothScan() // Arrête aussi le BLE continu
    }
}
