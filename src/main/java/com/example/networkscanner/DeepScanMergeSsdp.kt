/*
 * Merges SSDP results into the shown devices. For an IP already listed, it can update that entry's
 * name; an IP not yet known is added to both deviceList and discoveredDevices, and the count label
 * is refreshed.
 */
package com.example.networkscanner

/** Fusionne les résultats SSDP dans la liste existante. */
internal suspend fun MainActivity.deepScanMergeSsdp(ssdpResults: List<MainActivity.Device>) {
    for (ssdpDevice in ssdpResults) {
        val idx = deviceList.indexOfFirst { it.ip == ssdpDevice.ip }
        if (idx != -1) {
            val existing = deviceList[idx]
            // Only a placeholder name is replaced: one starting with "Appareil", such as "Appareil
            // (Ping)", or one equal to the IP.
            if (existing.name.startsWith("Appareil") || existing.name == existing.ip) {
                deviceList[idx] = existing.copy(name = ssdpDevice.name)
                deviceAdapter.notifyItemChanged(idx)
            }
        } else if (!discoveredDevices.containsKey(ssdpDevice.ip)) {
            discoveredDevices[ssdpDevice.ip] = ssdpDevice
            deviceList.add(ssdpDevice)
            deviceAdapter.notifyDataSetChanged()
            deviceCountTextView.text = "Appareils détectés : ${deviceList.size}"
        }
    }
}
