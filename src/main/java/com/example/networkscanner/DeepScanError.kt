package com.example.networkscanner

/** Gère une exception non récupérable de la coroutine de scan. */
internal suspend fun MainActivity.deepScanError(e: Exception) {
    // A null message appears as "null" in the text.
    displayError("Erreur Scan: ${e.message}")
    setScanningState(false)
}
