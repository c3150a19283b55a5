/*
 * Lets the user set up, start and stop the background SentinelService, and shows the network
 * devices it reports. On the first run a form asks for the target IP. After that the main screen
 * shows a start/stop button, the device list and a sliding settings panel for scan interval and
 * Macro Analyse. Device lists come from two places: the stored JSON at startup, and
 * SentinelService.onScanResult while the screen exists. Both pass through updateDeviceList, which
 * adds manufacturer names once the manuf file has been parsed off the main thread. State is shared
 * through two SharedPreferences files and the static flags on SentinelService.
 */
package com.example.networkscanner

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.security.NetworkSecurityPolicy
import android.transition.TransitionManager
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SentinelleActivity : AppCompatActivity() {

    // Préférences
    private lateinit var sharedPrefsSettings: SharedPreferences
    /**
     * Holds scan interval, macro flag, whitelist, stored devices and last_known_ip. Reset clears
     * only this file, so the target IP kept in sharedPrefsSettings survives it.
     */
    private lateinit var sharedPrefsSentinelle: SharedPreferences

    // Vues - Accueil
    private lateinit var layoutConfig: ScrollView
    /**
     * Part of the first-run form in layoutConfig, which is visible only while no IP is saved.
     */
    private lateinit var etIpAddress: EditText
    private lateinit var cbMacroAnalyse: CheckBox
    private lateinit var btnConfirmConfig: Button

    private lateinit var btnStartScan: Button
    private lateinit var recyclerDevices: RecyclerView
    private lateinit var tvStatus: TextView
    /**
     * Wraps devicesList itself, so every list change is made in place and followed by
     * notifyDataSetChanged.
     */
    private lateinit var adapter: DeviceAdapter

    // Vues - Panneau Réglages (Overlay)
    private lateinit var btnSettings: ImageView
    private lateinit var panelSettings: CardView
    private lateinit var btnCloseSettings: Button
    private lateinit var tvIpPreview: TextView
    private lateinit var rgScanInterval: RadioGroup
    private lateinit var rb1Min: RadioButton
    private lateinit var rb3Min: RadioButton

    private lateinit var cbSettingsMacro: CheckBox
    private lateinit var btnResetConfig: Button
    /**
     * Set to android.R.id.content so the panel transition covers the whole screen.
     */
    private lateinit var rootView: ViewGroup // Racine de l'animation du panneau

    /**
     * The single list the adapter displays; updateDeviceList replaces its contents rather than the
     * list object.
     */
    private val devicesList = mutableListOf<DeviceItem>()

    /**
     * Registered from onCreate to onDestroy, so a recreated or reopened screen gets the results of
     * a service already running. It switches to the UI thread because it updates views.
     */
    private val scanResultCallback: (List<DeviceItem>, String?) -> Unit = { resultDevices, error ->
        runOnUiThread {
            if (error != null) {
                tvStatus.text = "Erreur : $error"
                tvStatus.setTextColor(Color.RED)
            } else {
                // The time shown is when the result reached this screen, read from the device
                // clock.
                val time = SimpleDateFormat("HH:mm:ss").format(Date())
                tvStatus.text = "Dernier scan : $time"
                tvStatus.setTextColor(Color.parseColor("#333333"))
                // Goes through updateDeviceList so manufacturer names are filled in when the
                // database is loaded.
                updateDeviceList(resultDevices)
            }
        }
    }

    /**
     * Becomes true only after the whole manuf file has been parsed; later loadManufDatabase calls
     * then return early.
     */
    private var isManufLoaded = false
    /**
     * Keys are six uppercase hex digits without separators, e.g. "00:1a:2b" becomes "001A2B";
     * values are manufacturer names.
     */
    private val manufMap = ConcurrentHashMap<String, String>()

    /**
     * Matched in onRequestPermissionsResult to resume the start that waited for permission.
     */
    private val NOTIFICATION_PERMISSION_CODE = 101

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be applied before super.onCreate and setContentView so inflated views use
        // it; a missing or unknown value falls back to the base theme.
        val prefs = getSharedPreferences("Settings", MODE_PRIVATE)
        when (prefs.getString("theme", "default")) {
            "naviraland" -> setTheme(R.style.Theme_NetworkScanner_naviraland)
            "racing" -> setTheme(R.style.Theme_NetworkScanner_racing)
            "assasins" -> setTheme(R.style.Theme_NetworkScanner_assasins)
            "red" -> setTheme(R.style.Theme_NetworkScanner_red)
            "pink" -> setTheme(R.style.Theme_NetworkScanner_rose)
            "green" -> setTheme(R.style.Theme_NetworkScanner_vert)
            else -> setTheme(R.style.Theme_NetworkScanner)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sentinelle)

        sharedPrefsSettings = getSharedPreferences("Settings", MODE_PRIVATE)
        sharedPrefsSentinelle = getSharedPreferences("Settings_sentinelle", MODE_PRIVATE)

        initViews()
        setupListeners()

        // Tapping a device row flips its whitelist state.
        adapter = DeviceAdapter(devicesList) { device -> toggleWhitelist(device) }
        recyclerDevices.layoutManager = LinearLayoutManager(this)
        recyclerDevices.adapter = adapter

        // The stored list is shown at once, before any new result arrives. checkMacroIntegrity
        // then clears a stale macro flag before checkConfiguration decides which screen to show.
        loadStoredDevicesForUI()
        checkMacroIntegrity()
        checkConfiguration()

        // The service's notifications need this channel; creating a channel with an existing id
        // does not add a duplicate.
        createNotificationChannel()
        SentinelService.onScanResult = scanResultCallback
    }

    override fun onDestroy() {
        // A newer screen may have registered its own callback already.
        if (SentinelService.onScanResult === scanResultCallback) SentinelService.onScanResult = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Stays true from onResume to onPause, so other code can tell whether this screen is
        // visible.
        SentinelService.isAppInForeground = true
    }

    override fun onPause() {
        super.onPause()
        SentinelService.isAppInForeground = false
    }

    private fun initViews() {
        // Initialisation de la racine
        rootView = findViewById(android.R.id.content)

        // Accueil
        layoutConfig = findViewById(R.id.layoutConfig)
        etIpAddress = findViewById(R.id.etIpAddress)
        cbMacroAnalyse = findViewById(R.id.cbMacroAnalyse)
        btnConfirmConfig = findViewById(R.id.btnConfirmConfig)

        btnStartScan = findViewById(R.id.btnStartScan)
        recyclerDevices = findViewById(R.id.recyclerDevices)
        tvStatus = findViewById(R.id.tvStatus)

        // Panneau Réglages
        btnSettings = findViewById(R.id.btnSettings)
        panelSettings = findViewById(R.id.panelSettings)
        tvIpPreview = findViewById(R.id.tvIpPreview)
        rgScanInterval = findViewById(R.id.rgScanInterval)
        rb1Min = findViewById(R.id.rb1Min)
        rb3Min = findViewById(R.id.rb3Min)

        cbSettingsMacro = findViewById(R.id.cbSettingsMacro)
        btnResetConfig = findViewById(R.id.btnResetConfig)
        btnCloseSettings = findViewById(R.id.btnCloseSettings)
    }

    /**
     * Only checks that a non-empty file is present; its content is not validated here.
     */
    private fun isMacroInstalled(): Boolean {
        val manufFile = File(filesDir, "manuf")
        return manufFile.exists() && manufFile.length() > 0
    }

    /**
     * Runs on every onCreate and turns the macro flag off with a warning if the database file is
     * gone.
     */
    private fun checkMacroIntegrity() {
        val isMacroEnabled = sharedPrefsSentinelle.getBoolean("macro_enabled", false)
        if (isMacroEnabled && !isMacroInstalled()) {
            sharedPrefsSentinelle.edit().putBoolean("macro_enabled", false).apply()
            cbMacroAnalyse.isChecked = false
            cbSettingsMacro.isChecked = false
            showSimpleDialog("Macro Analyse Désactivée", "Le module Macro Analyse a été désactivé car le fichier de base de données est introuvable ou corrompu.")
        }
    }

    private fun setupListeners() {
        // Shared by both checkboxes. Turning on needs the manuf file and a license_type equal to
        // "PRO" (case ignored, default "Standard"); otherwise the box is unchecked again and a
        // dialog explains why. Turning off does nothing here. Unchecking from inside a
        // checked-change listener fires it again with false, which is a no-op.
        val macroCheckListener = { view: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                if (!isMacroInstalled()) {
                    view.isChecked = false
                    showSimpleDialog("Module Manquant", "Macro Analyse n'est pas installée.\nVeuillez télécharger la base de données dans les paramètres principaux.")
                } else {
                    val prefsLicense = getSharedPreferences("AppLicense", MODE_PRIVATE)
                    val license = prefsLicense.getString("license_type", "Standard")
                    if (license.equals("PRO", ignoreCase = true)) {
                        // Parsing runs on the IO dispatcher inside a coroutine tied to this
                        // screen's lifecycle.
                        lifecycleScope.launch { loadManufDatabase() }
                    } else {
                        view.isChecked = false
                        showProDialog()
                    }
                }
            }
        }

        // A checked-change listener also fires when code sets isChecked; every place that sets it
        // to false only reaches the no-op branch.
        cbMacroAnalyse.setOnCheckedChangeListener { buttonView, isChecked ->
            macroCheckListener(buttonView, isChecked)
        }

        // A click listener fires only on user taps, so the isChecked updates made by
        // syncSettingsPanelState do not re-run the license check.
        cbSettingsMacro.setOnClickListener {
            val cb = it as CheckBox
            macroCheckListener(cb, cb.isChecked)
            // Read after macroCheckListener, because that call may have reverted the box; only the
            // final state is saved.
            val newState = cb.isChecked
            val currentSaved = sharedPrefsSentinelle.getBoolean("macro_enabled", false)
            if (newState != currentSaved) {
                sharedPrefsSentinelle.edit().putBoolean("macro_enabled", cb.isChecked).apply()
            }
        }

        btnConfirmConfig.setOnClickListener {
            // Only trimmed and checked for blank; any other text is stored as entered.
            val ip = etIpAddress.text.toString().trim()
            if (ip.isBlank()) {
                etIpAddress.error = "Adresse IP requise"
                return@setOnClickListener
            }

            val currentSavedIp = sharedPrefsSettings.getString("software_ip_address", "")
            // A changed IP stops a running service; saving the same IP leaves it running.
            if (SentinelService.isRunning && currentSavedIp != ip) {
                stopSentinelService()
                showSimpleDialog("Configuration modifiée", "L'adresse IP cible a changé.\nLa Sentinelle a été arrêtée par sécurité.")
            }

            sharedPrefsSettings.edit().putString("software_ip_address", ip).apply()

            // Confirming always resets the interval to 1 minute and takes the macro flag from the
            // form's checkbox.
            sharedPrefsSentinelle.edit()
                .putBoolean("macro_enabled", cbMacroAnalyse.isChecked)
                .putInt("scan_interval_minutes", 1)
                .apply()

            layoutConfig.visibility = View.GONE
            Toast.makeText(this, "Configuration sauvegardée", Toast.LENGTH_SHORT).show()
            // Hides the form again and refreshes the button state and the optional manuf load.
            checkConfiguration()
        }

        btnStartScan.setOnClickListener {
            vibrate()
            // The same button starts and stops. On Android 13+ a missing notification permission
            // first triggers a request, and the start then happens in onRequestPermissionsResult.
            if (SentinelService.isRunning) {
                stopSentinelService()
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_CODE)
                        return@setOnClickListener
                    }
                }
                startMonitoringService()
            }
        }

        // --- LOGIQUE DU PANNEAU FLOTTANT AVEC ANIMATION ---
        btnSettings.setOnClickListener {
            toggleSettingsPanel()
        }

        btnCloseSettings.setOnClickListener {
            toggleSettingsPanel()
        }

        btnResetConfig.setOnClickListener {
            showResetConfirmationDialog()
        }

        rgScanInterval.setOnCheckedChangeListener { _, checkedId ->
            if (SentinelService.isRunning) {
                Toast.makeText(this, "Impossible de changer la fréquence pendant le scan", Toast.LENGTH_SHORT).show()
            } else {
                // Only the 3-minute button maps to 3; any other checked id saves 1.
                val minutes = if (checkedId == R.id.rb3Min) 3 else 1
                sharedPrefsSentinelle.edit().putInt("scan_interval_minutes", minutes).apply()
            }
        }
    }

    /**
     * Only asks the system to stop the service and resets the UI; SentinelService.isRunning is not
     * changed here.
     */
    private fun stopSentinelService() {
        stopService(Intent(this, SentinelService::class.java))
        updateScanButtonState(false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NOTIFICATION_PERMISSION_CODE) {
            // An empty grantResults array means the request was interrupted, so it counts as
            // refused.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) startMonitoringService()
            else Toast.makeText(this, "Les notifications sont nécessaires pour la Sentinelle", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * After confirmation this stops the service and clears the whole sentinelle file, including
     * whitelist, stored devices, interval and macro flag. The resync then shows 1 minute and an
     * unchecked macro box. checkConfiguration keeps the form hidden, because the IP lives in the
     * other file.
     */
    private fun showResetConfirmationDialog() {
        AlertDialog.Builder(this)
            .setTitle("Réinitialiser ?")
            .setMessage("Voulez-vous vraiment tout effacer ?\n\nCela arrêtera le scan, effacera la liste blanche et l'historique des appareils.")
            .setPositiveButton("Oui, tout effacer") { _, _ ->
                if (SentinelService.isRunning) stopSentinelService()
                sharedPrefsSentinelle.edit().clear().apply()
                devicesList.clear()
                adapter.notifyDataSetChanged()
                syncSettingsPanelState()
                checkConfiguration()
                cbMacroAnalyse.isChecked = false
                cbSettingsMacro.isChecked = false
                Toast.makeText(this, "Sentinelle réinitialisée", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun showSimpleDialog(title: String, message: String) {
        AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show()
    }

    /**
     * Defaults to on when the setting was never saved; a 50 ms pulse at amplitude 150 on the 1–255
     * scale.
     */
    private fun vibrate() {
        val isVibrationMode = getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("vibration_mode", true)
        if (isVibrationMode) {
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            if (vibrator.hasVibrator()) vibrator.vibrate(VibrationEffect.createOneShot(50, 150))
        }
    }

    /**
     * beginDelayedTransition must be called before the visibility change so the change is
     * animated.
     */
    private fun toggleSettingsPanel() {
        // Déclenche l'animation
        TransitionManager.beginDelayedTransition(rootView)

        if (panelSettings.visibility == View.VISIBLE) {
            panelSettings.visibility = View.GONE
        } else {
            // Refreshed from preferences each time it opens, so the panel never shows stale
            // values.
            syncSettingsPanelState()
            panelSettings.visibility = View.VISIBLE
        }
    }

    private fun syncSettingsPanelState() {
        val currentIp = sharedPrefsSettings.getString("software_ip_address", "Non défini")
        val isDevMode = sharedPrefsSettings.getBoolean("developer_mode", false)
        if (isDevMode && currentIp != "Non défini" && !currentIp.isNullOrEmpty()) {
            var cleanIp = currentIp.replace("http://", "").replace("/", "")
            cleanIp = cleanIp.substringBefore(":")
            tvIpPreview.text = "http://$cleanIp:5000/scan"
            tvIpPreview.setTextColor(Color.BLUE)
        } else {
            tvIpPreview.text = currentIp
            tvIpPreview.setTextColor(ContextCompat.getColor(this, android.R.color.secondary_text_dark))
        }
        val interval = sharedPrefsSentinelle.getInt("scan_interval_minutes", 1)
        // Any stored value other than 3 shows as 1 minute.
        if (interval == 3) rb3Min.isChecked = true else rb1Min.isChecked = true
        val isMacroEnabled = sharedPrefsSentinelle.getBoolean("macro_enabled", false)
        // Same stale-flag rule as checkMacroIntegrity, but without the dialog.
        if (isMacroEnabled && !isMacroInstalled()) {
            sharedPrefsSentinelle.edit().putBoolean("macro_enabled", false).apply()
            cbSettingsMacro.isChecked = false
        } else {
            cbSettingsMacro.isChecked = isMacroEnabled
        }
        // Interval and macro controls stay locked while the service runs.
        toggleUiInteractions(!SentinelService.isRunning)
    }

    private fun toggleUiInteractions(enable: Boolean) {
        rb1Min.isEnabled = enable
        rb3Min.isEnabled = enable
        cbSettingsMacro.isEnabled = enable
        // Half alpha makes the locked controls look disabled.
        val alpha = if (enable) 1.0f else 0.5f
        rgScanInterval.alpha = alpha
        cbSettingsMacro.alpha = alpha
        if (!enable) cbSettingsMacro.text = "Macro Analyse (Scan en cours)"
        else cbSettingsMacro.text = "Activer Macro Analyse"
    }

    /**
     * Shows the form when no IP is saved, pre-filling it from last_known_ip if present. Otherwise
     * it shows the main screen and starts the manuf load if the flag is set and the file exists;
     * the license is not re-checked on this path.
     */
    private fun checkConfiguration() {
        val savedIp = sharedPrefsSettings.getString("software_ip_address", "")?.trim()
        if (savedIp.isNullOrBlank()) {
            layoutConfig.visibility = View.VISIBLE
            val lastKnownIp = sharedPrefsSentinelle.getString("last_known_ip", "")
            if (!lastKnownIp.isNullOrEmpty()) etIpAddress.setText(lastKnownIp)
        } else {
            layoutConfig.visibility = View.GONE
            updateScanButtonState(SentinelService.isRunning)
            val isMacro = sharedPrefsSentinelle.getBoolean("macro_enabled", false)
            if (isMacro && isMacroInstalled()) {
                lifecycleScope.launch { loadManufDatabase() }
            }
        }
    }

    private fun updateScanButtonState(isRunning: Boolean) {
        if (isRunning) {
            btnStartScan.text = "Arrêter le scan"
            btnStartScan.backgroundTintList = ColorStateList.valueOf(Color.RED)
            tvStatus.text = "Statut : En cours d'exécution"
        } else {
            btnStartScan.text = "Commencer à scanner"
            val typedValue = TypedValue()
            // The idle tint comes from the active theme's colorPrimary, so it follows the theme
            // chosen in onCreate.
            theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
            val primaryColor = typedValue.data
            btnStartScan.backgroundTintList = ColorStateList.valueOf(primaryColor)
            tvStatus.text = "Statut : Arrêté"
        }
        toggleUiInteractions(!isRunning)
    }

    /**
     * Three checks in order: a non-blank saved IP, cleartext HTTP allowed, then the
     * foreground-service start. Any failure returns early or resets the button, so the UI never
     * shows running without a start attempt.
     */
    private fun startMonitoringService() {
        val ip = sharedPrefsSettings.getString("software_ip_address", "")?.trim()
        if (ip.isNullOrBlank()) {
            Toast.makeText(this, "IP invalide", Toast.LENGTH_LONG).show()
            layoutConfig.visibility = View.VISIBLE
            return
        }
        // Refused only when both the host-specific and the global cleartext policy say no.
        if (!NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(ip) &&
            !NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted()) {
            tvStatus.text = "ERREUR: Cleartext Traffic non autorisé.\nVérifiez le Manifest."
            tvStatus.setTextColor(Color.RED)
            return
        }

        val intent = Intent(this, SentinelService::class.java)
        // The service receives the target under the extra key "IP_ADDRESS".
        intent.putExtra("IP_ADDRESS", ip)

        try {
            startForegroundService(intent)
            updateScanButtonState(true)
            tvStatus.text = "Statut : Démarrage..."
        } catch (e: Exception) {
            Log.e("SENTINEL_DEBUG", "CRASH START SERVICE", e)
            tvStatus.text = "ERREUR CRITIQUE : Service non déclaré !"
            tvStatus.setTextColor(Color.RED)
            updateScanButtonState(false)
        }
    }

    /**
     * A missing key parses "[]"; a parse failure is logged and the list stays empty.
     */
    private fun loadStoredDevicesForUI() {
        val jsonStr = sharedPrefsSentinelle.getString("stored_devices_list", "[]")
        try {
            val list = SentinelService.parseDevicesFromJson(jsonStr)
            updateDeviceList(list)
        } catch (e: Exception) { Log.e("SentinelleActivity", "Erreur chargement liste UI", e) }
    }

    /**
     * Mutates the DeviceItem objects it is given. The first 8 characters of "aa:bb:cc:dd:ee:ff"
     * give "aa:bb:cc", which becomes "AABBCC" to match the six-digit keys. Devices with no match
     * keep their current manuf.
     */
    private fun updateDeviceList(newList: List<DeviceItem>) {
        if (isManufLoaded) {
            newList.forEach { device ->
                if (device.mac.length >= 8) {
                    val prefix = device.mac.substring(0, 8).uppercase().replace(":", "")
                    if (manufMap.containsKey(prefix)) device.manuf = manufMap[prefix] ?: ""
                }
            }
        }
        // Callers that pass devicesList contents must pass a copy, as loadManufDatabase does with
        // toList(); clearing the same instance would empty newList too.
        devicesList.clear()
        devicesList.addAll(newList)
        adapter.notifyDataSetChanged()
    }

    /**
     * The device's current isWhitelisted decides the direction. The stored set is copied because
     * the set returned by getStringSet must not be modified. The whole list is then saved so the
     * stored devices keep the new flag.
     */
    private fun toggleWhitelist(device: DeviceItem) {
        val currentSet = sharedPrefsSentinelle.getStringSet("whitelist", LinkedHashSet<String>()) ?: LinkedHashSet()
        val newSet = HashSet(currentSet)
        if (device.isWhitelisted) { newSet.remove(device.mac); device.isWhitelisted = false }
        else { newSet.add(device.mac); device.isWhitelisted = true }
        sharedPrefsSentinelle.edit().putStringSet("whitelist", newSet).apply()
        SentinelService.saveDevicesList(sharedPrefsSentinelle, devicesList)
        adapter.notifyDataSetChanged()
    }

    /**
     * Blank lines and lines starting with "#" are skipped. Each line is split into at most three
     * whitespace fields; a "/mask" suffix and ":" or "-" separators are removed, and the first six
     * hex digits become the key. The value is the third field if present, else the second, else
     * "Inconnu". "00:1A:2B:30/28 Short Long Name" gives "001A2B" -> "Long Name"; later lines with
     * the same six digits overwrite earlier ones.
     */
    private suspend fun loadManufDatabase() = withContext(Dispatchers.IO) {
        if (isManufLoaded) return@withContext
        val file = File(filesDir, "manuf")
        // A missing file leaves the map untouched and the flag false.
        if (!file.exists()) { isManufLoaded = false; return@withContext }
        try {
            // Cleared first so a repeated load does not mix old and new entries.
            manufMap.clear()
            file.forEachLine { rawLine ->
                val line = rawLine.trim()
                if (line.isNotBlank() && !line.startsWith("#")) {
                    val parts = line.split(Regex("\\s+"), limit = 3)
                    if (parts.isNotEmpty()) {
                        var macPart = parts[0]
                        if (macPart.contains("/")) macPart = macPart.substringBefore("/")
                        val cleanPrefix = macPart.replace(":", "").replace("-", "").uppercase()
                        if (cleanPrefix.length >= 6) {
                            manufMap[cleanPrefix.substring(0, 6)] = if (parts.size >= 3) parts[2] else if (parts.size >= 2) parts[1] else "Inconnu"
                        }
                    }
                }
            }
            // Set only after every line has been read; an exception midway leaves a partial map
            // with the flag still false.
            isManufLoaded = true
            // Views may only be touched on the main thread. The devices already shown get their
            // manufacturer names.
            withContext(Dispatchers.Main) { updateDeviceList(devicesList.toList()) }
        } catch (e: Exception) { Log.e("MacroAnalyse", "Erreur manuf", e) }
    }

    /**
     * The transparent window background lets the dialog_pro layout supply its own shape; the
     * dialog has no buttons and closes through the default cancel behaviour.
     */
    private fun showProDialog() {
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_pro, null)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
    }

    /**
     * "SENTINEL_CHANNEL" is the id the notifications must use. High importance lets them appear as
     * heads-up alerts.
     */
    private fun createNotificationChannel() {
        val name = "Sentinelle Alerte"
        val descriptionText = "Notifications d'intrusion réseau"
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel("SENTINEL_CHANNEL", name, importance).apply { description = descriptionText }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
}
