/*
 * Ends a failed network scan by showing the exception's message, or a fixed text when it has none.
 */
package com.example.networkscanner

class NetworkScanErrorReport(private val activity: MainActivity, private val e: Exception) {
    fun run() {
        activity.displayError(e.message ?: "Erreur inconnue lors du scan réseau")
        activity.setScanningState(false) // Scan terminé avec erreur
    }
}
