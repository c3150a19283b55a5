package com.example.networkscanner

import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StartSelectedScanTask(
    private val macroEnabledPref: Boolean,
    private val activity: MainActivity,
    private val sharedPreferences: SharedPreferences
) {
    suspend fun run() {
        // The reset touches views, so it runs on Main.
        withContext(Dispatchers.Main) {
            SelectedScanClear(activity).run()
        }

        // The activity flag mirrors the preference on every run, so a disabled preference also
        // clears an earlier true value.
        if (!macroEnabledPref) { // Si l'analyse de macro est désactivée par l'utilisateur
            activity.isMacroAnalysisEnabled = false // S'assurer que la logique d'analyse des macros est aussi désactivée
        } else { // macroEnabledPref is true
            activity.isMacroAnalysisEnabled = true

            // Check if manufacturer DB is loaded if macro analysis is on
            if (!activity.isManufLoaded) {
                withContext(Dispatchers.Main) {
                    SelectedScanBddNotice(activity).run()
                }
                // Loading runs outside the Main block and finishes before the scan is dispatched.
                activity.loadManufDatabase() // Load manuf DB
            }
        }

        // The scan mode is chosen only after clearing and any database load are done.
        withContext(Dispatchers.Main) {
            SelectedScanModeDispatch(activity, sharedPreferences).run()
        }
    }
}
