/*
 * Shows the connection error message and turns off the scanning state.
 */
package com.example.networkscanner

fun softwareScanError(activity: MainActivity, e: Exception) {
    activity.displayError("Erreur connexion logiciel externe: ${e.message}")
    activity.setScanningState(false)
}
