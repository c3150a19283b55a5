package com.example.networkscanner

/** Exécute la découverte SSDP/UPnP et retourne la liste des Devices. */
internal suspend fun MainActivity.deepScanSsdp(): List<MainActivity.Device> =
    discoverSSDP(2000L)
