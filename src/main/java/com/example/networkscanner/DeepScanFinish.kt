package com.example.networkscanner

/** Gère la fin naturelle du scan approfondi. */
internal suspend fun MainActivity.deepScanFinish() {
    // An error shows only when nothing was found; scanning state resets regardless.
    if (deviceList.isEmpty()) {
        displayError("Aucun appareil détecté. Vérifiez que vous êtes bien connecté au Wi-Fi.")
    }
    setScanningState(false)
}
