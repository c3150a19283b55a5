package com.example.networkscanner

// Top-level function called from coroutine
fun softwareScanError(activity: MainActivity, e: Exception) {
    activity.displayError("Erreur connexion logiciel externe: ${e.message}")
    // Clears the scanning state so a failed request still ends the scan.
    activity.setScanningState(false)
}
