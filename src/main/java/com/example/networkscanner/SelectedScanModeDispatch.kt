/*
 * Starts the scan for the selected tab. Tab 0 runs a network scan chosen by the saved scan-mode
 * preference. Tab 1 runs a Bluetooth scan once an adapter exists and is enabled. Any other tab
 * position starts nothing.
 */
package com.example.networkscanner

import android.bluetooth.BluetoothAdapter
import android.content.SharedPreferences
import android.content.Intent
import android.widget.Toast

class SelectedScanModeDispatch(private val activity: MainActivity, private val sharedPreferences: SharedPreferences) {
    fun run() {
        when (activity.tabLayout.selectedTabPosition) {
            0 -> { // Onglet Wi-Fi
                // A missing preference falls back to "SSDP (UPnP)", so only stored values outside
                // the four labels reach the generic network scan.
                when (sharedPreferences.getString(
                    "network_scan_mode",
                    "SSDP (UPnP)"
                )) {
                    "Scan Avancé (Deep)" -> activity.startDeepScan()
                    "Scan Logiciel" -> activity.startSoftwareScan()
                    "mDNS (Multicast)" -> activity.startDeepScan()
                    "SSDP (UPnP)" -> activity.startSsdpScan()
                    else -> activity.startNetworkScan() // Mode inconnu ou absent
                }
            }
            1 -> { // Onglet Bluetooth
                val adapter = activity.bluetoothAdapter
                // With no adapter, the scanning state is reset so the UI does not stay in scanning
                // mode.
                if (adapter == null) {
                    Toast.makeText(activity, "Ce dispositif ne supporte pas le Bluetooth.", Toast.LENGTH_LONG)
                        .show()
                    activity.setScanningState(false)
                } else if (!adapter.isEnabled) {
                    // The state is reset before asking the user to enable Bluetooth, because this
                    // branch starts no scan itself.
                    activity.setScanningState(false)
                    // Demander l'activation du Bluetooth
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    activity.requestEnableBluetoothLauncher.launch(enableBtIntent)
                } else {
                    // Vérifier si le scan continu est activé
                    val continuousScanEnabled: Boolean = sharedPreferences.getBoolean(
                        "continuous_bluetooth_scan",
                        false
                    )
                    // The continuous preference defaults to false, so a single scan runs unless it
                    // was switched on.
                    if (continuousScanEnabled) {
                        activity.startContinuousBluetoothScan()
                    } else {
                        activity.startScanBluetooth()
                    }
                }
            }
        }
    }
}
