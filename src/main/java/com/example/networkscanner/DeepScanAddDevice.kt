package com.example.networkscanner

/** Ajoute un appareil découvert lors du scan approfondi dans la liste UI. */
internal suspend fun MainActivity.deepScanAddDevice(targetIp: String, device: MainActivity.Device) {
    // Guards against duplicates from repeated probes; must run on the main thread for the adapter.
    if (!discoveredDevices.containsKey(targetIp)) {
        discoveredDevices[targetIp] = device
        deviceList.add(device)
        deviceAdapter.notifyDataSetChanged()
        deviceCountTextView.text = "Appareils détectés : ${deviceList.size}"
    }
}
