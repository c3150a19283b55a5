/*
 * Adds one device found by SSDP to the shared list, then refreshes the adapter and counter.
 */
package com.example.networkscanner

fun ssdpDeviceAdded(activity: MainActivity, newDevice: MainActivity.Device) {
    activity.deviceList.add(newDevice)
    activity.deviceAdapter.notifyDataSetChanged()
    activity.deviceCountTextView.text = "Appareils détectés : ${activity.deviceList.size}"
}
