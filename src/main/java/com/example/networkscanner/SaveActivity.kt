/*
 * Lists network scans saved as JSON strings in a SharedPreferences file, one entry per scan name,
 * and lets the user open, rename, delete, share or export each one. Opening a scan parses its JSON
 * into DeviceModel rows and switches the single screen from list mode to detail mode. While a scan
 * is open, currentScanName and currentDetailDevices hold it, and the AI, export and save paths all
 * read them. The AI buttons are gated by a license value; they post the device list as JSON on a
 * background coroutine and either show the reply or use it to rename devices and write the scan
 * back. Going back clears that state and reloads the list from storage.
 */
package com.example.networkscanner

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * One screen with two modes: the saved-scan list and the detail view of one scan. Visibility
 * toggles switch between them.
 */
class SaveActivity : AppCompatActivity() {

    // UI
    private lateinit var rootLayout: ConstraintLayout
    private lateinit var savesRecyclerView: RecyclerView
    private lateinit var detailLayout: NestedScrollView
    private lateinit var detailRecyclerView: RecyclerView
    /**
     * Assigned only by showDetailMode, so any use of it needs a scan to have been opened first.
     */
    private lateinit var detailAdapter: DetailDeviceAdapter
    private lateinit var backButton: ImageButton
    private lateinit var titleTextView: TextView
    private lateinit var emptyView: TextView

    // Détail + IA
    private lateinit var btnIaQuestion: Button
    private lateinit var btnIaSummary: Button
    private lateinit var btnIaNames: Button
    private lateinit var iaButtonsContainer: LinearLayout
    private lateinit var iaResponseContainer: LinearLayout
    private lateinit var tvIaResponse: TextView
    private lateinit var btnCopyIaResponse: ImageButton
    private lateinit var btnCloseIaResponse: Button
    private lateinit var iaProgressBar: ProgressBar

    // Données
    private val savedScansList = mutableListOf<SavedScanModel>()
    /**
     * Replaced with a fresh copy by showDetailMode, but cleared and refilled in place by the
     * export menu items. applyIaNames swaps entries by index, and generateDevicesJsonArray
     * serializes whatever it holds at call time.
     */
    private var currentDetailDevices = mutableListOf<DeviceModel>()
    /**
     * Empty means no scan is open; exportData returns early on it. It is also the preferences key
     * that saveCurrentChanges overwrites.
     */
    private var currentScanName: String = ""

    /**
     * In this preferences file, every key is a scan name and every valid value is a JSON array
     * string of devices.
     */
    private val PREFS_NAME = "SavedScans"
    private val IA_API_URL = "https://script.google.com/macros/s/DEPLOYMENT_ID_PLACEHOLDER/exec"
    /**
     * Counted in characters of the serialized device array. handleIaAction refuses to send
     * anything longer.
     */
    private val MAX_TOKENS_CHAR_LIMIT = 60000

    override fun onCreate(savedInstanceState: Bundle?) {
        // Chargement du thème
        val sharedPref = getSharedPreferences("Settings", MODE_PRIVATE)
        val savedTheme = sharedPref.getString("theme", "default")
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views pick up its attributes. A missing or unknown value falls through to the default
        // theme.
        when (savedTheme) {
            "racing" -> setTheme(R.style.Theme_NetworkScanner_racing)
            "pink" -> setTheme(R.style.Theme_NetworkScanner_rose)
            "green" -> setTheme(R.style.Theme_NetworkScanner_vert)
            "red" -> setTheme(R.style.Theme_NetworkScanner_red)
            "naviraland" -> setTheme(R.style.Theme_NetworkScanner_naviraland)
            "assasins" -> setTheme(R.style.Theme_NetworkScanner_assasins)
            else -> setTheme(R.style.Theme_NetworkScanner)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save)

        rootLayout = findViewById(R.id.rootLayout)
        savesRecyclerView = findViewById(R.id.savesRecyclerView)
        detailLayout = findViewById(R.id.detailLayout)
        detailRecyclerView = findViewById(R.id.detailRecyclerView)
        backButton = findViewById(R.id.backButton)
        titleTextView = findViewById(R.id.titleTextView)
        emptyView = findViewById(R.id.emptyView)

        iaButtonsContainer = findViewById(R.id.iaButtonsContainer)
        iaResponseContainer = findViewById(R.id.iaResponseContainer)
        tvIaResponse = findViewById(R.id.tvIaResponse)
        btnCopyIaResponse = findViewById(R.id.btnCopyIaResponse)
        btnCloseIaResponse = findViewById(R.id.btnCloseIaResponse)
        iaProgressBar = findViewById(R.id.iaProgressBar)
        btnIaQuestion = findViewById(R.id.btnIaQuestion)
        btnIaSummary = findViewById(R.id.btnIaSummary)
        btnIaNames = findViewById(R.id.btnIaNames)

        // Both lists are plain vertical lists.
        savesRecyclerView.layoutManager = LinearLayoutManager(this)
        detailRecyclerView.layoutManager = LinearLayoutManager(this)

        // Leaves detail mode if it is showing, otherwise closes the activity, the same rule
        // onBackPressed follows.
        backButton.setOnClickListener {
            if (detailLayout.visibility == View.VISIBLE) {
                showListMode()
            } else {
                finish()
            }
        }

        // Restores the action buttons that sendIaRequest hides while a request runs.
        btnCloseIaResponse.setOnClickListener {
            iaResponseContainer.visibility = View.GONE
            iaButtonsContainer.visibility = View.VISIBLE
        }
        btnCopyIaResponse.setOnClickListener { copyToClipboard(tvIaResponse.text.toString()) }

        btnIaQuestion.setOnClickListener { handleIaAction("question") }
        btnIaSummary.setOnClickListener { handleIaAction("summary") }
        btnIaNames.setOnClickListener { handleIaAction("names") }

        // Fills the list from storage and chooses between the list and the empty view.
        loadSavedScans()
    }

    /**
     * Hardware back mirrors the on-screen back button: detail mode returns to the list before the
     * activity can close.
     */
    override fun onBackPressed() {
        if (detailLayout.visibility == View.VISIBLE) showListMode()
        else super.onBackPressed()
    }

    // --- NAVIGATION ---

    private fun showListMode() {
        // Animates the visibility changes made below within the same frame.
        TransitionManager.beginDelayedTransition(rootLayout)
        detailLayout.visibility = View.GONE
        savesRecyclerView.visibility = View.VISIBLE
        backButton.visibility = View.GONE
        titleTextView.text = "Mes Sauvegardes"
        // An empty name marks that no scan is open. A reply still in flight compares its saved
        // name against this and is then dropped.
        currentScanName = ""
        iaResponseContainer.visibility = View.GONE
        iaButtonsContainer.visibility = View.VISIBLE
        // Reloading picks up any rename saved by applyIaNames while the scan was open.
        loadSavedScans()
    }

    private fun showDetailMode(scanName: String, devices: List<DeviceModel>) {
        currentScanName = scanName
        // Copied so the adapter and applyIaNames edit this activity's list and not the caller's.
        currentDetailDevices = devices.toMutableList()

        TransitionManager.beginDelayedTransition(rootLayout)
        savesRecyclerView.visibility = View.GONE
        detailLayout.visibility = View.VISIBLE
        backButton.visibility = View.VISIBLE
        titleTextView.text = scanName

        // The adapter shares the same list object as currentDetailDevices. Replacing entries there
        // and calling notifyDataSetChanged therefore updates the rows.
        detailAdapter = DetailDeviceAdapter(currentDetailDevices)
        detailRecyclerView.adapter = detailAdapter
        detailRecyclerView.scheduleLayoutAnimation()
        findViewById<TextView>(R.id.detailCountText).text = "Appareils enregistrés : ${devices.size}"
    }

    // --- LOGIQUE IA ---

    private fun handleIaAction(actionType: String) {
        // Any value other than "PRO" in any letter case, including the "Standard" default when
        // nothing is stored, shows the locked dialog and sends nothing.
        val sharedPref = getSharedPreferences("AppLicense", Context.MODE_PRIVATE)
        val licenseType = sharedPref.getString("license_type", "Standard")

        if (!licenseType.equals("PRO", ignoreCase = true)) {
            showProFeatureLockedDialog()
            return
        }

        // Every action uses the same serialized array as context. With the 60000 limit, a
        // 60001-character array is rejected before any dialog opens or request is sent.
        val jsonContext = generateDevicesJsonArray().toString()
        if (jsonContext.length > MAX_TOKENS_CHAR_LIMIT) {
            showError("Trop de données pour l'IA (Limite atteinte).")
            return
        }

        // Only "names" uses parsing mode, where the reply must be a MAC-to-name JSON object. An
        // unknown actionType does nothing.
        when (actionType) {
            "summary" -> sendIaRequest("Fais un résumé très court et simple de ce scan réseau. Pas de Markdown, pas de gras, texte brut uniquement.", jsonContext, false)
            "question" -> showIaQuestionDialog(jsonContext)
            "names" -> sendIaRequest("Analyse les MACs et IPs. Renvoie UNIQUEMENT un objet JSON valide où la clé est l'adresse MAC et la valeur est le nom proposé. Ne renvoie que les appareils identifiés.", jsonContext, true)
        }
    }

    private fun showIaQuestionDialog(contextData: String) {
        val input = EditText(this).apply {
            hint = "Ex: Quels ports sont ouverts ?"
            setTextColor(resources.getColor(R.color.colorTablayoutPrimary, null))
        }
        val container = FrameLayout(this).apply {
            setPadding(32, 16, 32, 16)
            addView(input)
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("Question à l'IA")
            .setView(container)
            .setPositiveButton("Envoyer") { _, _ ->
                val q = input.text.toString()
                // An empty question sends nothing. A non-empty one gets the plain-text instruction
                // appended to the user's own words.
                if (q.isNotEmpty()) sendIaRequest("$q (Réponds en texte brut simple, sans gras ni Markdown)", contextData, false)
            }
            .setNegativeButton("Annuler", null)
            .create()

        // The window background is set before show so the dialog first appears with it.
        dialog.window?.setBackgroundDrawableResource(R.drawable.affich_background)
        dialog.show()
    }

    private fun sendIaRequest(userQuery: String, systemContext: String, isNameParsingMode: Boolean) {
        // Hides both containers while loading. The error path, applyIaNames and the close button
        // bring the buttons back.
        iaButtonsContainer.visibility = View.GONE
        iaResponseContainer.visibility = View.GONE
        iaProgressBar.visibility = View.VISIBLE

        // The device JSON travels inside the instruction text, not as a separate field.
        val systemInstruction = "Tu es un expert réseau. Voici les appareils : $systemContext"

        val jsonBody = JSONObject().apply {
            put("query", userQuery)
            put("system_instruction", systemInstruction)
        }

        // The answer belongs to this scan: going back to the list clears currentScanName.
        val requestScanName = currentScanName
        // The network call runs on the IO dispatcher, in the activity's scope, so it ends with the
        // activity. Every view change inside it switches back to Main first.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val url = URL(IA_API_URL)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true

                // Kotlin's toByteArray encodes the body as UTF-8.
                conn.outputStream.use { it.write(jsonBody.toString().toByteArray()) }

                // Only a 200 status counts. Any other code is thrown into the catch below, so it
                // is handled like a network failure.
                if (conn.responseCode == 200) {
                    val resp = conn.inputStream.bufferedReader().use { it.readText() }
                    // The reply must be a JSON object. A missing "text" field falls back to the
                    // default string, while a reply that is not JSON throws into the catch.
                    val text = JSONObject(resp).optString("text", "Pas de réponse.")

                    withContext(Dispatchers.Main) {
                        iaProgressBar.visibility = View.GONE
                        // Dropped once the user has left that scan, so it is never saved under another name.
                        if (requestScanName != currentScanName) return@withContext
                        // Name mode hands the raw text to applyIaNames, which edits views and
                        // storage, so it runs here on Main.
                        if (isNameParsingMode) applyIaNames(text) else {
                            tvIaResponse.text = text
                            iaResponseContainer.visibility = View.VISIBLE
                        }
                    }
                } else throw Exception("Code ${conn.responseCode}")
            } catch (e: Exception) {
                // Every failure, whether from connecting, a status code or parsing, ends here with
                // the buttons restored and a toast.
                withContext(Dispatchers.Main) {
                    iaProgressBar.visibility = View.GONE
                    iaButtonsContainer.visibility = View.VISIBLE
                    showError("Erreur IA: ${e.message}")
                }
            }
        }
    }

    private fun applyIaNames(jsonResponse: String) {
        try {
            // Strips code-fence markers the model may wrap around the JSON before parsing.
            val cleanJson = jsonResponse.replace("```json", "").replace("```", "").trim()
            val map = JSONObject(cleanJson)
            var updatedCount = 0

            for (i in currentDetailDevices.indices) {
                val device = currentDetailDevices[i]
                // Keys are matched exactly against each device's MAC string, so a difference in
                // letter case or separator means no match.
                if (map.has(device.mac)) {
                    val newName = map.getString(device.mac)
                    // Placeholder names are always replaced; others only when they don't already
                    // contain the proposal. For example, "Pixel-7" stays when "Pixel" is proposed,
                    // but "Box" becomes "Phone" when "Phone" is proposed.
                    if (device.name == "Inconnu" || device.name == "N/A" || !device.name.contains(newName)) {
                        currentDetailDevices[i] = device.copy(name = newName)
                        updatedCount++
                    }
                }
            }

            // Storage is written only when at least one device was renamed.
            if (updatedCount > 0) {
                detailAdapter.notifyDataSetChanged()
                // Overwrites the stored entry for currentScanName with the renamed list.
                saveCurrentChanges()
                tvIaResponse.text = "Succès ! $updatedCount appareils ont été renommés automatiquement."
                iaResponseContainer.visibility = View.VISIBLE
            } else {
                tvIaResponse.text = "L'IA n'a pas trouvé de meilleures suggestions."
                iaResponseContainer.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            // Parse errors land here before saveCurrentChanges runs, so nothing is written to
            // storage.
            iaButtonsContainer.visibility = View.VISIBLE
            showError("L'IA n'a pas renvoyé un format valide.")
        }
    }

    /**
     * Writes under the scan's name the same key layout that loadSavedScans and the open action
     * read back.
     */
    private fun saveCurrentChanges() {
        val jsonArray = generateDevicesJsonArray()
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(currentScanName, jsonArray.toString()).apply()
    }

    // --- FONCTIONS DE PARTAGE ---

    private fun exportData(type: String) {
        // Needs a scan loaded into the shared state, either by opening it or through the convert
        // menu items.
        if (currentScanName.isEmpty() || currentDetailDevices.isEmpty()) return

        val timestamp = System.currentTimeMillis()
        // For example, scan "Maison" exported as json when the clock reads 123 ms gives
        // "Scan_Maison_123.json".
        val fileName = "Scan_${currentScanName}_$timestamp.$type"

        try {
            val content = if (type == "json") {
                val exportObj = JSONObject().apply {
                    put("info_scan", JSONObject().apply {
                        put("nom_sauvegarde", currentScanName)
                        put("nombre_appareil", currentDetailDevices.size)
                        put("date_export", timestamp)
                    })
                    put("appareils", generateDevicesJsonArray())
                }
                // Pretty-printed with an indent of 4 spaces.
                exportObj.toString(4)
            } else {
                val sb = StringBuilder("=== RAPPORT DE SCAN ===\n")
                sb.append("Nom de la sauvegarde : $currentScanName\n")
                sb.append("Nombre d'appareils : ${currentDetailDevices.size}\n")
                // The text report shows the export time formatted in the device locale, while the
                // JSON keeps the raw millisecond value.
                sb.append("Date : ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())}\n\n")
                sb.append("=== DÉTAILS ===\n\n")
                currentDetailDevices.forEach {
                    sb.append("Nom    : ${it.name}\n")
                    // Each device shows its signal when rssi is present, otherwise its IP unless
                    // that is "N/A".
                    if(it.rssi != null) sb.append("Signal : ${it.rssi} dBm\n") else if(it.ip != "N/A") sb.append("IP     : ${it.ip}\n")
                    sb.append("MAC    : ${it.mac}\n")
                    sb.append("--------------------------\n")
                }
                sb.toString()
            }

            val resolver = contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, if(type == "json") "application/json" else "text/plain")
                // MediaStore.Downloads and RELATIVE_PATH exist from Android 10 (API 29).
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }

            // If insert returns null, nothing is written and no toast appears.
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)?.also { uri ->
                resolver.openOutputStream(uri).use { it?.write(content.toByteArray()) }
                Toast.makeText(this, "Sauvegardé dans Téléchargements", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) { showError("Erreur d'export: ${e.message}") }
    }

    // --- UTILITAIRES ---

    private fun loadSavedScans() {
        // The list is rebuilt from scratch on every call.
        savedScansList.clear()
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val all = prefs.all

        // Non-string values are skipped, and strings that don't parse as a JSON array are silently
        // left out.
        for ((key, value) in all) {
            if (value is String) {
                try {
                    val array = JSONArray(value)
                    // Measures the UTF-8 byte length of the stored string, which is the figure
                    // "Stockage utilisé" shows.
                    val sizeBytes = value.toByteArray().size
                    val sizeStr = formatSize(sizeBytes)

                    // Keeps the raw JSON so opening, sharing and exporting re-parse it later.
                    savedScansList.add(SavedScanModel(key, array.length(), sizeStr, value))
                } catch (e: Exception) {
                }
            }
        }

        if (savedScansList.isEmpty()) {
            emptyView.visibility = View.VISIBLE
            savesRecyclerView.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            savesRecyclerView.visibility = View.VISIBLE
            // Each load creates a new adapter over the refreshed list.
            savesRecyclerView.adapter = SavedScanAdapter(savedScansList)
            savesRecyclerView.scheduleLayoutAnimation()
        }
    }

    /**
     * Kilobytes use integer division: 1023 gives "1023 o", while 2047 gives "1 Ko".
     */
    private fun formatSize(bytes: Int): String = if (bytes < 1024) "$bytes o" else "${bytes / 1024} Ko"

    /**
     * Writes name, ip and mac, plus rssi only when it is non-null. The loaders check has("rssi")
     * to restore null.
     */
    private fun generateDevicesJsonArray(): JSONArray {
        val arr = JSONArray()
        currentDetailDevices.forEach { d ->
            val obj = JSONObject().put("name", d.name).put("ip", d.ip).put("mac", d.mac)
            if (d.rssi != null) obj.put("rssi", d.rssi)
            arr.put(obj)
        }
        return arr
    }

    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Copied", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "Copié !", Toast.LENGTH_SHORT).show()
    }

    private fun showError(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    private fun showProFeatureLockedDialog() {
        // Inflated with no parent, so the dialog view's root layout params are not applied.
        val view = layoutInflater.inflate(R.layout.dialog_pro, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        // A transparent window lets the layout's own background show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * Parses the stored JSON instead of the open scan, so sharing works from list mode. It builds
     * the same text report as exportData's txt branch.
     */
    private fun shareAnalysisAsText(context: Context, scanName: String, jsonContent: String) {
        try {
            val jsonArray = JSONArray(jsonContent)
            val deviceList = mutableListOf<DeviceModel>()

            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // A missing name, ip or mac key makes getString throw, which ends in the error
                // dialog below.
                deviceList.add(DeviceModel(
                    name = obj.getString("name"),
                    ip = obj.getString("ip"),
                    mac = obj.getString("mac"),
                    rssi = if (obj.has("rssi")) obj.getInt("rssi") else null
                ))
            }

            val sb = StringBuilder()
            sb.append("=== RAPPORT DE SCAN ===\n")
            sb.append("Nom de la sauvegarde : $scanName\n")
            sb.append("Nombre d'appareils : ${deviceList.size}\n")
            val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
            sb.append("Date : ${sdf.format(Date())}\n\n")
            sb.append("=== DÉTAILS ===\n\n")

            deviceList.forEach { d ->
                sb.append("Nom    : ${d.name}\n")
                if (d.rssi != null) sb.append("Signal : ${d.rssi} dBm\n")
                else if (d.ip != "N/A") sb.append("IP     : ${d.ip}\n")
                sb.append("MAC    : ${d.mac}\n")
                sb.append("--------------------------\n")
            }

            val contentToShare = sb.toString()

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "Rapport de Scan Réseau: $scanName")
                putExtra(Intent.EXTRA_TEXT, contentToShare)
            }

            val chooserTitle = "Partager l'analyse via"
            context.startActivity(Intent.createChooser(shareIntent, chooserTitle))

        } catch (e: Exception) {
            // Uses the passed context rather than this activity, since that is what the caller
            // supplies.
            AlertDialog.Builder(context)
                .setTitle("Erreur de Partage")
                .setMessage("Une erreur est survenue lors de la préparation du partage: ${e.message}")
                .setPositiveButton("OK", null)
                .show()
        }
    }

    // --- RENOMMAGE ---

    private fun showRenameDialog(oldName: String, content: String) {
        // Prefilled with the current name so a small edit is enough.
        val input = EditText(this).apply {
            setText(oldName)
        }

        AlertDialog.Builder(this)
            .setTitle("Renommer")
            .setView(input)
            .setPositiveButton("Sauvegarder") { _, _ ->
                val newName = input.text.toString().trim()
                // A blank or unchanged name does nothing. putString replaces any entry already
                // stored under newName.
                if (newName.isNotEmpty() && newName != oldName) {
                    val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    val editor = prefs.edit()
                    // Remove and put go through one editor, so both are applied together.
                    editor.remove(oldName)
                    editor.putString(newName, content)
                    editor.apply()

                    loadSavedScans()
                }
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    // --- IMPLÉMENTATION DES DONNÉES ET ADAPTERS ---

    inner class SavedScanAdapter(private val list: List<SavedScanModel>) : RecyclerView.Adapter<SavedScanAdapter.Holder>() {
        /**
         * Looks up the row's views once per holder.
         */
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val title = v.findViewById<TextView>(R.id.scanTitle)
            val sub = v.findViewById<TextView>(R.id.scanSubtitle)
            val open = v.findViewById<Button>(R.id.openButton)
            val menu = v.findViewById<ImageButton>(R.id.menuButton)
        }
        /**
         * Inflated against the parent without attaching; the RecyclerView adds the row itself.
         */
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = Holder(layoutInflater.inflate(R.layout.item_saved_scan, p, false))
        override fun onBindViewHolder(h: Holder, pos: Int) {
            val item = list[pos]
            h.title.text = item.name
            h.sub.text = "${item.deviceCount} appareils"

            // Shared by the open button, a tap on the row and the "Ouvrir" menu item. It parses
            // the stored JSON and switches to detail mode, or shows a toast if parsing fails.
            val openAction = {
                try {
                    val devices = mutableListOf<DeviceModel>()
                    val json = JSONArray(item.jsonContent)
                    for (i in 0 until json.length()) {
                        val o = json.getJSONObject(i)
                        // Positional arguments follow DeviceModel's order: name, ip, mac, rssi.
                        devices.add(DeviceModel(o.getString("name"), o.getString("ip"), o.getString("mac"), if(o.has("rssi")) o.getInt("rssi") else null))
                    }
                    showDetailMode(item.name, devices)
                } catch (e: Exception) { showError("Fichier corrompu") }
            }
            h.open.setOnClickListener { openAction() }
            h.itemView.setOnClickListener { openAction() }

            h.menu.setOnClickListener { v ->
                PopupMenu(v.context, v).apply {

                    menu.add("Ouvrir").setOnMenuItemClickListener { openAction(); true }

                    menu.add("Renommer").setOnMenuItemClickListener {
                        showRenameDialog(item.name, item.jsonContent)
                        true
                    }

                    // sizeStr comes from loadSavedScans, as the byte length of the stored string.
                    menu.add("Stockage utilisé").setOnMenuItemClickListener {
                        AlertDialog.Builder(v.context)
                            .setTitle("Info Stockage")
                            .setMessage("Cette sauvegarde occupe ${item.sizeStr} sur le disque interne.")
                            .setPositiveButton("OK", null)
                            .show()
                        true
                    }

                    menu.add("Partager").setOnMenuItemClickListener {
                        shareAnalysisAsText(v.context, item.name, item.jsonContent)
                        true
                    }

                    // Loads the scan into the shared fields without opening detail mode, since
                    // exportData reads only those. currentScanName stays set afterwards, and parse
                    // errors are swallowed without a message.
                    menu.add("Convertir en texte").setOnMenuItemClickListener {
                        try {
                            val json = JSONArray(item.jsonContent)
                            currentDetailDevices.clear()
                            currentScanName = item.name
                            for (i in 0 until json.length()) {
                                val o = json.getJSONObject(i)
                                currentDetailDevices.add(DeviceModel(o.getString("name"), o.getString("ip"), o.getString("mac"), if(o.has("rssi")) o.getInt("rssi") else null))
                            }
                            exportData("txt")
                        } catch (e: Exception) {}
                        true
                    }

                    // Same loading as the text export, then writes pretty-printed JSON instead.
                    menu.add("Convertir en JSON").setOnMenuItemClickListener {
                        try {
                            val json = JSONArray(item.jsonContent)
                            currentDetailDevices.clear()
                            currentScanName = item.name
                            for (i in 0 until json.length()) {
                                val o = json.getJSONObject(i)
                                currentDetailDevices.add(DeviceModel(o.getString("name"), o.getString("ip"), o.getString("mac"), if(o.has("rssi")) o.getInt("rssi") else null))
                            }
                            exportData("json")
                        } catch (e: Exception) {}
                        true
                    }

                    // Deletion removes only this key and then reloads, so the row disappears.
                    menu.add("Supprimer").setOnMenuItemClickListener {
                        AlertDialog.Builder(v.context)
                            .setTitle("Supprimer ?")
                            .setMessage("Confirmez-vous la suppression de '${item.name}' ?")
                            .setPositiveButton("Oui") { _, _ -> getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().remove(item.name).apply(); loadSavedScans() }
                            .setNegativeButton("Non", null)
                            .show()
                        true
                    }
                }.show()
            }
        }
        override fun getItemCount() = list.size
    }

    /**
     * The adapter reads the list it was given, and applyIaNames edits that same list.
     */
    inner class DetailDeviceAdapter(private val devices: List<DeviceModel>) : RecyclerView.Adapter<DetailDeviceAdapter.Holder>() {
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val name = v.findViewById<TextView>(R.id.deviceName)
            val ip = v.findViewById<TextView>(R.id.deviceIp)
            val mac = v.findViewById<TextView>(R.id.deviceMac)
            val menu = v.findViewById<ImageButton>(R.id.moreOptionsButton)
        }
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = Holder(layoutInflater.inflate(R.layout.item_device_scan, p, false))
        override fun onBindViewHolder(h: Holder, pos: Int) {
            val d = devices[pos]
            h.name.text = d.name
            // Same display priority as the reports: signal first, then IP, then nothing.
            if (d.rssi != null) { h.ip.text = "Signal: ${d.rssi} dBm"; h.ip.visibility = View.VISIBLE }
            else if (d.ip != "N/A") { h.ip.text = "IP: ${d.ip}"; h.ip.visibility = View.VISIBLE }
            else h.ip.visibility = View.GONE

            h.mac.text = "MAC: ${d.mac}"

            // --- MENU CONTEXTUEL POUR L'APPAREIL ---
            h.menu.setOnClickListener { v ->
                PopupMenu(v.context, v).apply {

                    menu.add("Tracer l'appareil").setOnMenuItemClickListener {
                        try {
                            // The target activity is looked up by class name at run time. If the
                            // lookup fails, the catch shows a toast instead of crashing.
                            val intent = Intent(v.context, Class.forName(CLASS_NAME_TRACER))
                            intent.putExtra("DEVICE_MAC", d.mac)
                            intent.putExtra("DEVICE_NAME", d.name)
                            startActivity(intent)
                        } catch (e: Exception) {
                            showError("Module introuvable")
                        }
                        true
                    }

                    menu.add("Ouvrir Trouver l'appareil").setOnMenuItemClickListener {
                        try {
                            // Opens the finder screen without passing any device extras.
                            val intent = Intent(v.context, Class.forName(CLASS_NAME_FINDER))
                            startActivity(intent)
                        } catch (e: Exception) { showError("Module introuvable") }
                        true
                    }

                    menu.add("Copier les infos").setOnMenuItemClickListener {
                        // A null rssi is shown as "N/A" in the copied text.
                        val info = "Nom: ${d.name}\nIP: ${d.ip}\nMAC: ${d.mac}\nSignal: ${d.rssi ?: "N/A"}"
                        copyToClipboard(info)
                        true
                    }

                }.show()
            }
        }
        override fun getItemCount() = devices.size
    }

    /**
     * rssi is null when a device has no signal value. The JSON writers omit the key in that case,
     * and applyIaNames uses copy to change only the name.
     */
    data class DeviceModel(
        val name: String,
        val ip: String,
        val mac: String,
        val rssi: Int? = null
    )

    /**
     * Holds one list row: the scan name (also its preferences key), the device count, the
     * formatted size and the raw JSON kept for re-parsing.
     */
    data class SavedScanModel(val name: String, val deviceCount: Int, val sizeStr: String, val jsonContent: String)

    /**
     * Fully qualified class names that the device menu resolves with Class.forName.
     */
    companion object {
        private const val CLASS_NAME_FINDER = "com.example.networkscanner.BluetoothScannerActivity"
        private const val CLASS_NAME_TRACER = "com.example.networkscanner.DeviceTracerActivity"
    }
}
