/*
 * Sets a database-loading label on the scan button and changes nothing else.
 */
package com.example.networkscanner

class SelectedScanBddNotice(private val activity: MainActivity) {
    fun run() {
        activity.updateScanButtonText("Chargement BDD...")
    }
}
