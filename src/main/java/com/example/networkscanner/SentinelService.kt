package com.example.networkscanner

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class SentinelService : Service() {
    // On utilise Dispatchers.IO car le scan réseau fait des appels bloquants
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job? = null
    lateinit var prefsSentinelle: SharedPreferences

    companion object {
        var isRunning = false
        /**
         * This is invoked from the Dispatchers.IO coroutine, not the main thread.
         */
        var onScanResult: ((List<DeviceItem>, String?) -> Unit)? = null
        var isAppInForeground = true

        // Helpers de sauvegarde
        fun saveDevicesList(prefs: SharedPreferences, list: List<DeviceItem>) {
            val jsonArray = JSONArray()
            for (d in list) {
                val obj = JSONObject()
                obj.put("hostname", d.hostname)
                obj.put("ip", d.ip)
                obj.put("mac", d.mac)
                obj.put("manuf", d.manuf)
                obj.put("isWhitelisted", d.isWhitelisted)
                jsonArray.put(obj)
            }
            // apply() writes asynchronously, so a read right after this call may still see the
            // previous list on disk.
            prefs.edit().putString("stored_devices_list", jsonArray.toString()).apply()
        }

        fun parseDevicesFromJson(jsonStr: String?): List<DeviceItem> {
            val list = mutableListOf<DeviceItem>()
            // A null or empty string gives an empty list. A parse error is logged and returns the
            // devices read before the failure.
            if (jsonStr.isNullOrEmpty()) return list
            try {
                val jsonArray = JSONArray(jsonStr)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    list.add(DeviceItem(
                        obj.optString("hostname", "Inconnu"),
                        obj.optString("ip", ""),
                        obj.optString("mac", ""),
                        obj.optString("manuf", ""),
                        obj.optBoolean("isWhitelisted", false)
                    ))
                }
            } catch (e: Exception) {
                Log.e("SentinelService", "Err JSON", e)
            }
            return list
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Récupérer l'IP passée à l'intent
        val ip = intent?.getStringExtra("IP_ADDRESS")?.trim() ?: ""
        // After a START_STICKY restart the system redelivers a null intent, which lands here and
        // stops the service instead of scanning with no address.
        if (ip.isEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        prefsSentinelle = getSharedPreferences("Settings_sentinelle", Context.MODE_PRIVATE)
        // Création de la notification persistante requise pour une Fgs
        val notificationIntent = Intent(this, SentinelleActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, "SENTINEL_CHANNEL")
            .setContentTitle("Sentinelle Active")
            .setContentText("Surveillance réseau en cours...")
            .setSmallIcon(R.drawable.ic_stat_bluetooth_search)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // ATTENTION : Déclaration explicite du type de service pour Android 14+
        try {
            // From Android 14, startForeground must state a service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // 3ème argument : type 'FOREGROUND_SERVICE_TYPE_DATA_SYNC'
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(1, notification)
            }
        } catch (e: Exception) {
            // En cas d'échec, on retente sans type de service
            startForeground(1, notification)
        }

        isRunning = true
        startScanningLoop(ip)
        return START_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        // Cancelling the job also interrupts the pending delay, so the loop stops without waiting
        // for the interval.
        job?.cancel()
        super.onDestroy()
    }

    private fun startScanningLoop(ip: String) {
        // A second start replaces the running loop instead of adding one that nothing cancels.
        job?.cancel()
        job = scope.launch {
            while (isActive) { // S'exécute tant que le service tourne
                try {
                    // Nettoyage IP et génération URL
                    val cleanIp = ip.replace("http://", "").replace("/", "").substringBefore(":")
                    val targetUrl = "http://$cleanIp:5000/scan"

                    // Scan API
                    val scannedDevices = scanNetwork(targetUrl)

                    // Chargement des données existantes et de la whitelist
                    val storedJson = prefsSentinelle.getString("stored_devices_list", "[]")
                    val existingDevices = parseDevicesFromJson(storedJson).toMutableList()
                    val whitelist = prefsSentinelle.getStringSet("whitelist", mutableSetOf()) ?: mutableSetOf()
                    val firstScanDone = prefsSentinelle.getBoolean("first_scan_done", false)

                    // --- ETAPE 1 : APPRENTISSAGE (AUTO-WHITELIST AU PREMIER LANCEMENT) ---
                    if (!firstScanDone) {
                        // On the first scan every scanned MAC is whitelisted and saved, so nothing
                        // present at startup raises an alert.
                        val newWhitelist = HashSet(whitelist)
                        scannedDevices.forEach { newWhitelist.add(it.mac) }

                        prefsSentinelle.edit()
                            .putStringSet("whitelist", newWhitelist)
                            .putBoolean("first_scan_done", true)
                            .apply()

                        whitelist.clear()
                        // The local set is refreshed too, so the isWhitelisted pass below already
                        // sees the learned MACs in this same iteration.
                        whitelist.addAll(newWhitelist) // Mise à jour locale pour le traitement suivant
                    }

                    // --- ETAPE 2 : FUSION ET DETECTION ---
                    val mergedDevicesMap = LinkedHashMap<String, DeviceItem>()

                    // Charger l'existant
                    existingDevices.forEach { mergedDevicesMap[it.mac] = it }

                    // Only MACs absent from the stored list can raise an alert, so a stored device
                    // that is not whitelisted alerts once and is never re-alerted on later scans.
                    scannedDevices.forEach { scanned ->
                        if (mergedDevicesMap.containsKey(scanned.mac)) {
                            // Mise à jour infos (IP/DNS)
                            val existing = mergedDevicesMap[scanned.mac]!!
                            // The stored entry keeps its mac, manuf and whitelist flag; only
                            // hostname and ip are refreshed from the scan.
                            mergedDevicesMap[scanned.mac] = existing.copy(hostname = scanned.hostname, ip = scanned.ip)
                        } else {
                            // --- NOUVEAU TERMINAL (INTRUS POTENTIEL) ---
                            mergedDevicesMap[scanned.mac] = scanned

                            // LOGIQUE D'ALERTE
                            if (firstScanDone) {
                                // Cas A : Scan classique. Si pas dans whitelist -> ALERTE
                                if (!whitelist.contains(scanned.mac)) {
                                    sendAlertNotification(scanned)
                                }
                            }
                            // Cas B : Premier scan. firstScanDone vaut false : pas d'alerte,
                            // tout le monde a déjà été ajouté à la whitelist à l'étape 1.
                            // Résultat : Pas de spam au démarrage, mais alerte sur ce qui arrive plus tard.
                        }
                    }

                    // --- ETAPE 3 : SAUVEGARDE ---
                    val finalList = mergedDevicesMap.values.toList()
                    // The whitelist flag is recomputed on every pass, so any stored value is
                    // overwritten by the current whitelist.
                    finalList.forEach { it.isWhitelisted = whitelist.contains(it.mac) }

                    // Sauvegarde sur le disque
                    saveDevicesList(prefsSentinelle, finalList)

                    // Update UI via Callback
                    onScanResult?.invoke(finalList, null)

                } catch (e: Exception) {
                    // --- GESTION ERREUR ---
                    val errorMsg = if (e.message?.contains("Cleartext") == true) "Erreur Sécurité" else e.message

                    // On distingue le timeout des autres erreurs
                    val isTimeout = e is SocketTimeoutException || e.message?.contains("timed out") == true

                    // A timeout raises a notification only while the app is in the background.
                    // Other errors reach the UI only through the callback.
                    if (isTimeout) {
                        // Si pas au 1er plan => On envoie une notif. Si au 1er plan => Rien.
                        if (!isAppInForeground) {
                            sendErrorNotification("Connexion perdue avec le serveur (Timeout)")
                        }
                    }

                    // On notifie aussi l'activité via le callback
                    val storedJson = prefsSentinelle.getString("stored_devices_list", "[]")
                    val existingDevices = parseDevicesFromJson(storedJson)
                    onScanResult?.invoke(existingDevices, errorMsg)
                }

                // Pause variable selon les paramètres
                val interval = prefsSentinelle.getInt("scan_interval_minutes", 1)
                // Minutes to milliseconds: the default 1 gives 60000 ms and 5 gives 300000 ms. The
                // 1000L makes the product a Long.
                delay(interval * 60 * 1000L)
            }
        }
    }

    // --- LOGIQUE RESEAU ---
    private fun scanNetwork(urlString: String): List<DeviceItem> {
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        // Connect and read each allow 55 s, so one failing scan can block for up to about 110 s
        // before the next delay.
        connection.connectTimeout = 55000
        connection.readTimeout = 55000

        try {
            val responseCode = connection.responseCode

            // 1. On vérifie si on a une erreur HTTP
            if (responseCode != 200) {
                // A non-200 status is thrown as a plain Exception, so its "HTTP <code>" message
                // becomes the error text and is never treated as a timeout.
                throw Exception("HTTP $responseCode")
            }

            // 2. On lit la réponse
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            val response = StringBuilder()
            var line: String? = reader.readLine()
            while (line != null) {
                response.append(line)
                line = reader.readLine()
            }
            reader.close()

            // 3. On parse le JSON
            return parseJsonDevices(response.toString())

        } finally {
            connection.disconnect()
        }
    }

    /**
     * Only hostname, ip and mac are read from the server. Unlike parseDevicesFromJson, a parse
     * error is not caught here and propagates to the loop's error handler.
     */
    private fun parseJsonDevices(jsonStr: String): List<DeviceItem> {
        val list = mutableListOf<DeviceItem>()
        val jsonArray = JSONArray(jsonStr)
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            list.add(DeviceItem(
                obj.optString("hostname", "Inconnu"),
                obj.optString("ip", ""),
                obj.optString("mac", "")
            ))
        }
        return list
    }

    // --- NOTIFICATIONS ---
    private fun sendAlertNotification(device: DeviceItem) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationIntent = Intent(this, SentinelleActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notif = NotificationCompat.Builder(this, "SENTINEL_CHANNEL")
            .setSmallIcon(R.drawable.ic_stat_bluetooth_error)
            .setColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))
            .setContentTitle("INTRUSION DÉTECTÉE !")
            .setContentText("Nouveau : ${device.hostname}")
            .setStyle(NotificationCompat.BigTextStyle().bigText("Appareil inconnu détecté :\nNom: ${device.hostname}\nIP: ${device.ip}\nMAC: ${device.mac}"))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // The ID comes from the MAC, unlike the fixed 999 used for errors, so the alerts of several
        // devices found in one scan do not replace each other.
        manager.notify(device.mac.hashCode(), notif)
    }

    private fun sendErrorNotification(message: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Intent pour ouvrir l'app au clic
        val notificationIntent = Intent(this, SentinelleActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Construction de la notification d'erreur
        val notif = NotificationCompat.Builder(this, "SENTINEL_CHANNEL") // On réutilise le même canal
            .setSmallIcon(android.R.drawable.stat_notify_error) // Icône d'erreur système standard
            .setColor(Color.RED) // Icône colorée en rouge
            .setContentTitle("Erreur Sentinelle")
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT) // Priorité par défaut (moins intrusif qu'une alerte intrusion)
            .build()

        // Because the ID is fixed, a new error replaces the previous error notification instead of
        // stacking.
        manager.notify(999, notif) // ID fixe, distinct de ceux des alertes
    }
}
