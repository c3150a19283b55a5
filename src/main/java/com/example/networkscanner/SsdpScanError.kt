/*
 * Shows the exception message, or a default text when it is null.
 */
package com.example.networkscanner

fun ssdpScanError(activity: MainActivity, e: Exception) {
    activity.displayError(e.message ?: "Erreur inconnue lors du scan SSDP")
}
