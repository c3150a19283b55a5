package com.example.networkscanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Waits for the simulated duration, then shows the results on the main thread
suspend fun simulatedScan(activity: MainActivity, simulatedDuration: Long, selectedTab: Int) {
    delay(simulatedDuration)
    // Results touch views, so they are applied on the main thread.
    withContext(Dispatchers.Main) {
        SimulatedScanAddDevices(selectedTab, activity).run()
    }
}
