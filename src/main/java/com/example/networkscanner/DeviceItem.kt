/*
 * Holds one scanned device's identity plus editable manufacturer and whitelist state.
 */
package com.example.networkscanner

data class DeviceItem(
    val hostname: String,
    val ip: String,
    val mac: String,
    var manuf: String = "",
    var isWhitelisted: Boolean = false
)
