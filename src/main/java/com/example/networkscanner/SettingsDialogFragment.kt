/*
 * Shows a full-screen settings dialog that loads scan, vibration and theme preferences from the
 * "Settings" store into its views and writes them back when the dialog is dismissed. It also shows
 * the license held in the "AppLicense" store: a masked key, the edition, the expiry and the owner,
 * with copy, remove-and-restart and support actions. A manufacturer database file can be
 * downloaded on a background thread, gunzipped into app storage and removed again, and its buttons
 * are disabled unless the stored license type is PRO. onCreateDialog must bind every view before
 * any loader or listener runs, because the fields are lateinit and onDismiss reads them through
 * saveSettings.
 */
package com.example.networkscanner

import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toDrawable
import androidx.core.graphics.toColorInt
import androidx.core.net.toUri
import androidx.fragment.app.DialogFragment

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

import org.json.JSONObject

class SettingsDialogFragment : DialogFragment() {

    /**
     * Contract the host activity must fulfil; onAttach casts the attaching context to it and fails
     * at once if the cast does not hold.
     */
    interface SettingsDialogListener {
        fun onBluetoothScannerActivityRequested()
    }

    /**
     * Set in onAttach from the host context.
     */
    private var listener: SettingsDialogListener? = null

    private lateinit var btnToggleKey: ImageView
    private lateinit var btnCopyKey: ImageView

    private lateinit var scanDurationEditText: EditText
    private lateinit var bluetoothscandirectCheckBox: CheckBox
    private lateinit var networkScanModeSpinner: Spinner
    private lateinit var ssdpScanDurationEditText: EditText
    private lateinit var adresseipEditText: EditText
    private lateinit var bluetoothDurationLayout: LinearLayout
    private lateinit var developerModeSwitch: Switch
    private lateinit var licenseEditionText: TextView
    private lateinit var licenseExpirationText: TextView
    private lateinit var licenseKeyText: TextView
    private lateinit var licenseUserText: TextView // Champ pour le nom d'utilisateur
    private lateinit var btnRemoveLicense: Button
    private lateinit var btnContactSupport: Button
    private lateinit var bluetoothscanmacroCheckBox: CheckBox

    // Variables pour gérer l'affichage de la clé
    private var fullLicenseKey: String = ""
    /**
     * Starts false on each new fragment instance, so the key is masked every time the dialog
     * opens; only the eye button flips it.
     */
    private var isKeyVisible: Boolean = false

    private lateinit var bluetooth_tool_switch: Switch
    private lateinit var vibrationswitch: Switch
    private lateinit var retour_haptiques_text: TextView
    private lateinit var auto_scan_bluetooth_switch: Switch
    private lateinit var scanImageIASwitch: Switch

    private var versionTextView: TextView? = null

    private lateinit var adresseiplayout: LinearLayout
    private lateinit var adresseiptext: TextView
    private lateinit var ssdpDurationLayout: LinearLayout

    private lateinit var macroButtonsLayout: LinearLayout
    private lateinit var macroInstalledLayout: LinearLayout
    private lateinit var macroLoadingLayout: LinearLayout
    private lateinit var btnDownloadMacro: Button
    private lateinit var btnUpdateMacro: Button
    private lateinit var btnUninstallMacro: Button
    private lateinit var macroStatusText: TextView

    /**
     * Name of the database file inside the app's private filesDir. Its existence with a nonzero
     * length is what updateMacroUIState treats as "installed".
     */
    private val MACRO_FILE_NAME = "manuf"
    /**
     * First request of the download. It must return JSON with a boolean "success" and a
     * "downloadUrl" string, which startMacroDownload then fetches.
     */
    private val GAS_URL = "https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec?action=manuf"

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface makes this cast throw, and the
            // exception is rethrown with the context named in its message.
            listener = context as SettingsDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context doit implémenter SettingsDialogListener")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater
        // The layout is inflated with no parent because AlertDialog.Builder.setView attaches it
        // later.
        val view = inflater.inflate(R.layout.dialog_settings, null)

        // Initialiser les éléments
        scanDurationEditText = view.findViewById(R.id.scanDurationEditText)
        bluetoothscandirectCheckBox = view.findViewById(R.id.bluetoothscandirectCheckBox)
        networkScanModeSpinner = view.findViewById(R.id.networkScanModeSpinner)
        ssdpDurationLayout = view.findViewById(R.id.ssdpDurationLayout)
        ssdpScanDurationEditText = view.findViewById(R.id.ssdpScanDurationEditText)
        adresseiplayout = view.findViewById(R.id.adresseiplayout)
        adresseiptext = view.findViewById(R.id.adresseiptext)
        adresseipEditText = view.findViewById(R.id.adresseipEditText)
        bluetoothDurationLayout = view.findViewById(R.id.bluetoothDurationLayout)
        developerModeSwitch = view.findViewById(R.id.developper_switch)
        versionTextView = view.findViewById(R.id.textView_version)
        bluetoothscanmacroCheckBox = view.findViewById(R.id.bluetoothscanmacroCheckBox)
        bluetooth_tool_switch = view.findViewById(R.id.bluetooth_tool_switch)
        vibrationswitch = view.findViewById(R.id.vibrationswitch)
        retour_haptiques_text = view.findViewById(R.id.retour_haptiques_text)
        auto_scan_bluetooth_switch = view.findViewById(R.id.auto_scan_bluetooth_switch)
        scanImageIASwitch = view.findViewById(R.id.scan_image_IA_switch)

        // Initialisation des éléments de Licence
        licenseKeyText = view.findViewById(R.id.license_key_text)
        btnToggleKey = view.findViewById(R.id.btn_toggle_key)
        btnCopyKey = view.findViewById(R.id.btn_copy_key)

        licenseEditionText = view.findViewById(R.id.license_edition_text)
        licenseExpirationText = view.findViewById(R.id.license_expiration_text)
        licenseUserText = view.findViewById(R.id.license_user_text) // Lier le texte utilisateur
        btnRemoveLicense = view.findViewById(R.id.btn_remove_license) // Lier le bouton de suppression
        btnContactSupport = view.findViewById(R.id.btn_contact_support)

        // Filtres et Setup
        scanDurationEditText.filters = arrayOf(InputFilter.LengthFilter(2))
        ssdpScanDurationEditText.filters = arrayOf(InputFilter.LengthFilter(2))

        // The spinner listener is installed before loadSettings calls setSelection, so the
        // restored scan mode goes through onItemSelected and sets the visibility of the SSDP and
        // IP fields.
        setupSpinner(view)
        // Runs after every field used by loadSettings has been bound above; calling it earlier
        // would hit uninitialized lateinit views.
        loadSettings()

        // Switch Vibration
        vibrationswitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                retour_haptiques_text.visibility = View.GONE
            } else {
                retour_haptiques_text.visibility = View.VISIBLE
            }
        }

        // loadSettings set isChecked before the listener above existed, so the listener never saw
        // the restored value; the initial visibility is applied here by hand.
        if (vibrationswitch.isChecked) {
            retour_haptiques_text.visibility = View.GONE
        } else {
            retour_haptiques_text.visibility = View.VISIBLE
        }

        // Fills in the key, edition, user and expiry texts, and in the inactive case disables
        // removal and hides the key buttons.
        loadLicenseInfo()
        setupLicenseActions()

        // Gestion de la macro
        initMacroViews(view)

        displayAppVersion()

        view.findViewById<Button>(R.id.close_button).setOnClickListener {
            dismiss()
        }

        builder.setView(view)

        // Runs after loadSettings so the theme radio buttons are restored and filtered against the
        // same layout that is being shown.
        setupTheme(view)

        return builder.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Settings are persisted on every dismissal, whether by the close button or otherwise,
        // reading the lateinit views bound in onCreateDialog.
        saveSettings()
    }

    // --- Gestion de la Macro ---

    private fun isProUser(): Boolean {
        // Reads the same "license_type" key that loadLicenseInfo displays; a missing or null value
        // falls back to "Standard", which is not PRO.
        val sharedPref = requireActivity().getSharedPreferences("AppLicense", Context.MODE_PRIVATE)

        // On récupère le type de licence enregistré
        val licenseType = sharedPref.getString("license_type", "Standard") ?: "Standard"

        // On vérifie si c'est "PRO" (ignore les majuscules/minuscules)
        return licenseType.equals("PRO", ignoreCase = true)
    }

    /**
     * Called once from onCreateDialog. The enabled state set here is applied again by
     * updateMacroUIState after each refresh, and the click handlers check the license a second
     * time before acting.
     */
    private fun initMacroViews(view: View) {
        macroButtonsLayout = view.findViewById(R.id.macro_buttons_layout)
        macroInstalledLayout = view.findViewById(R.id.macro_installed_layout)
        macroLoadingLayout = view.findViewById(R.id.macro_loading_layout)
        btnDownloadMacro = view.findViewById(R.id.btn_download_macro)
        btnUpdateMacro = view.findViewById(R.id.btn_update_macro)
        btnUninstallMacro = view.findViewById(R.id.btn_uninstall_macro)
        macroStatusText = view.findViewById(R.id.macro_status_text)
        bluetoothscanmacroCheckBox = view.findViewById(R.id.bluetoothscanmacroCheckBox)

        // --- VERIFICATION DE LA LICENCE ---
        val isPro = isProUser()

        // Non-PRO users keep the buttons visible but disabled and dimmed to half opacity, and the
        // checkbox text is tinted to mark the option as PRO.
        if (!isPro) {
            // Utilisateur Standard/Gratuit
            // On désactive visuellement les boutons d'action
            btnDownloadMacro.isEnabled = false
            btnDownloadMacro.alpha = 0.5f
            btnUpdateMacro.isEnabled = false
            btnUpdateMacro.alpha = 0.5f

            // Optionnel : Changer la couleur du texte de la case à cocher pour signaler que c'est PRO
            try {
                // Nécessite la ressource R.color.dark_yellow
                val darkYellow = ContextCompat.getColor(requireContext(), R.color.dark_yellow)
                // If the color resource lookup throws, the catch below sets the same hex shade
                // directly.
                bluetoothscanmacroCheckBox.setTextColor(darkYellow)
            } catch (e: Exception) {
                Log.e("SettingsDialog", "La ressource de couleur R.color.dark_yellow est introuvable. Utilisation du jaune par défaut.")
                bluetoothscanmacroCheckBox.setTextColor("#7A6D11".toColorInt())
            }

        } else {
            // Utilisateur PRO
            btnDownloadMacro.isEnabled = true
            btnDownloadMacro.alpha = 1.0f
            btnUpdateMacro.isEnabled = true
            btnUpdateMacro.alpha = 1.0f
        }

        // Picks between the install button and the installed block from the file on disk.
        updateMacroUIState() // Mise à jour de la vue installé/installer

        // 1. Boutons "Installer"
        btnDownloadMacro.setOnClickListener {
            // The license is read again at click time rather than taken from isPro above.
            if (!isProUser()) {
                showProFeatureLockedDialog() // On affiche le dialogue PRO
            } else {
                startMacroDownload()
            }
        }

        // 2. Bouton "Désinstaller"
        btnUninstallMacro.setOnClickListener {
            // Deletion asks for confirmation first; deleteMacroFile then refreshes the UI back to
            // the install state.
            AlertDialog.Builder(requireContext())
                .setTitle("Désinstaller Macro")
                .setMessage("Voulez-vous supprimer la base de données ? L'identification des fabricants sera moins précise.")
                .setPositiveButton("Oui") { _, _ -> deleteMacroFile() }
                .setNegativeButton("Non", null)
                .show()
        }

        // 3. Bouton "Mettre à jour"
        btnUpdateMacro.setOnClickListener {
            if (!isProUser()) {
                showProFeatureLockedDialog()
            } else {
                AlertDialog.Builder(requireContext())
                    .setTitle("Mettre à jour")
                    .setMessage("Cela va retélécharger la dernière version de la base de données.")
                    .setPositiveButton("Mettre à jour") { _, _ ->
                        deleteMacroFile(refreshUI = false)
                        startMacroDownload()
                    }
                    .setNegativeButton("Annuler", null)
                    .show()
            }
        }
    }

    /**
     * Affiche le dialogue personnalisé pour les fonctions PRO
     */
    private fun showProFeatureLockedDialog() {
        val builder = AlertDialog.Builder(requireContext())
        // Inflated with no parent; setView attaches it to the new dialog.
        val dialogView = layoutInflater.inflate(R.layout.dialog_pro, null)

        builder.setView(dialogView)

        val dialog = builder.create()

        // Astuce pour mettre le fond transparent si votre layout a des coins arrondis
        // Cela évite le carré blanc derrière votre design
        dialog.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())

        dialog.show()
    }

    private fun updateMacroUIState() {
        val file = File(requireContext().filesDir, MACRO_FILE_NAME)
        // An empty file counts as not installed, so a zero-byte leftover brings the install button
        // back.
        val isInstalled = file.exists() && file.length() > 0

        // Called both from the main thread and from the download thread, so all view changes go
        // through runOnUiThread, and they are skipped when the fragment has no activity.
        activity?.runOnUiThread {
            macroLoadingLayout.visibility = View.GONE
            macroButtonsLayout.visibility = View.VISIBLE

            if (isInstalled) {
                btnDownloadMacro.visibility = View.GONE
                macroInstalledLayout.visibility = View.VISIBLE
            } else {
                btnDownloadMacro.visibility = View.VISIBLE
                macroInstalledLayout.visibility = View.GONE
            }

            // Ré-appliquer la logique de licence après une mise à jour de l'UI (par sécurité)
            if (!isProUser()) {
                btnDownloadMacro.isEnabled = false
                btnDownloadMacro.alpha = 0.5f
                btnUpdateMacro.isEnabled = false
                btnUpdateMacro.alpha = 0.5f
            }
        }
    }

    private fun deleteMacroFile(refreshUI: Boolean = true) {
        val file = File(requireContext().filesDir, MACRO_FILE_NAME)
        // Missing files are ignored, so this is harmless when nothing is installed.
        if (file.exists()) file.delete()
        if (refreshUI) updateMacroUIState()
    }

    private fun startMacroDownload() {
        // Swaps the buttons for the loading block; the UI returns to the button state only through
        // updateMacroUIState at the end of the thread, on success or failure.
        macroButtonsLayout.visibility = View.GONE
        macroLoadingLayout.visibility = View.VISIBLE
        macroStatusText.text = "Réception du lien..."

        // Network and file work run on a plain background thread. Each status change is posted to
        // the main thread through updateStatusOnMainThread.
        Thread {
            try {
                // 1. Obtenir le lien
                val gasResult = URL(GAS_URL).readText()
                val json = JSONObject(gasResult)
                // A false "success" or a missing key throws here, so no file is written.
                if (!json.getBoolean("success")) throw Exception("Erreur API : Succès faux")
                val finalUrl = json.getString("downloadUrl")

                updateStatusOnMainThread("Téléchargement...")

                // 2. Téléchargement du fichier
                val url = URL(finalUrl)
                val connection = url.openConnection()
                connection.connect()
                val input: InputStream = BufferedInputStream(url.openStream())
                // The output file is overwritten in place; the update flow has already deleted it.
                val outputFile = File(requireContext().filesDir, MACRO_FILE_NAME)

                // 3. Décompression
                updateStatusOnMainThread("Décompression...")
                // The payload must be gzip data; otherwise GZIPInputStream throws and the error
                // toast is shown. use closes each stream, also when a read or write fails.
                input.use {
                    GZIPInputStream(input).use { gzipInputStream ->
                        FileOutputStream(outputFile).use { output ->
                            val data = ByteArray(1024)
                            var count: Int
                            while (gzipInputStream.read(data).also { count = it } != -1) {
                                output.write(data, 0, count)
                            }
                            output.flush()
                        }
                    }
                }

                updateStatusOnMainThread("Terminé !")
                // This sleep runs on the background thread, so the UI stays responsive while
                // "Terminé !" is on screen for about 800 ms before the refresh.
                Thread.sleep(800)

                updateMacroUIState() // Rafraîchit l'UI

            } catch (e: Exception) {
                e.printStackTrace()
                activity?.runOnUiThread {
                    // e.message may be null, which appears in the toast as the text "null".
                    Toast.makeText(requireContext(), "Erreur: ${e.message}", Toast.LENGTH_LONG).show()
                    // A download cut short leaves a partial file, which would count as installed.
                    deleteMacroFile(refreshUI = false)
                    // After the partial file is removed, the UI falls back to the install button.
                    updateMacroUIState()
                }
            }
        }.start()
    }

    private fun updateStatusOnMainThread(msg: String) {
        // Dropped when the fragment is no longer attached to an activity.
        activity?.runOnUiThread { macroStatusText.text = msg }
    }

    // Charger les infos de licence
    private fun loadLicenseInfo() {
        // Reads the license state written elsewhere; this method only reads and displays it, and
        // removeLicenseAndRestart is the only place here that edits this store.
        val sharedPref = requireActivity().getSharedPreferences("AppLicense", Context.MODE_PRIVATE)

        val isActivated = sharedPref.getBoolean("is_activated", false)

        // An inactive license returns early, so the edition, expiry and user texts keep whatever
        // the layout defines.
        if (!isActivated) {
            licenseKeyText.text = "Aucune licence active"

            btnRemoveLicense.isEnabled = false

            btnToggleKey.visibility = View.GONE
            btnCopyKey.visibility = View.GONE
            return
        }

        fullLicenseKey = sharedPref.getString("license_key", "Inconnue") ?: "Inconnue"
        val type = sharedPref.getString("license_type", "Standard") ?: "Standard"
        val expiration = sharedPref.getString("expiration_date", "") ?: ""
        val username = sharedPref.getString("user_name", "Utilisateur") ?: "Utilisateur"

        // Shows the key masked or in full according to isKeyVisible.
        updateKeyVisibility()

        licenseEditionText.text = "Édition : $type"

        // Edition types are compared ignoring case: PRO is shown in dark yellow, FLASH in black,
        // and any other type in the warning color.
        if (type.equals("PRO", ignoreCase = true)) {
            licenseEditionText.setTextColor("#7A6D11".toColorInt()) // dark_yellow

        } else if (type.equals("FLASH", ignoreCase = true)) {
            licenseEditionText.setTextColor("#000000".toColorInt())
        }
        else {
            licenseEditionText.setTextColor(ContextCompat.getColor(requireContext(), R.color.warning))
        }

        // A type of "ESSAIE" hides the user line; any other type shows the stored name, or
        // "Utilisateur" when no name is stored.
        if (type.equals("ESSAIE", ignoreCase = true)) {
            licenseUserText.visibility = View.GONE
        } else {
            licenseUserText.text = "Enregistré sous : $username"
        }

        var formattedDate = "Illimitée"

        // An empty date or the literal "never" leaves "Illimitée".
        if (expiration.isNotEmpty() && expiration != "never") {
            try {
                // On crée les moules : un pour lire (entrée), un pour écrire (sortie)
                val formatEntree = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val formatSortie = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())

                // On convertit le texte en date puis en texte joli
                val dateObj = formatEntree.parse(expiration)
                if (dateObj != null) {
                    val dateStr = formatSortie.format(dateObj)

                    // Logique pour savoir si c'est depassé
                    val today = Date()
                    // The date is parsed as midnight local time. For example, a date 36 hours away
                    // gives diff = 129600000 ms, which becomes 1 day because DAYS.convert
                    // truncates toward zero.
                    val diff = dateObj.time - today.time
                    val days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)

                    // With truncation, a diff between -24 hours and 0 (for example, 12 hours after
                    // midnight on the expiry date) yields 0 days, which counts as not expired and
                    // shows "0 jours restants".
                    val prefix = if (days >= 0) "$days jours restants" else "Expirée"
                    formattedDate = "$dateStr ($prefix)"
                }
            } catch (e: Exception) {
                // Si la conversion plante, on affiche le texte brut
                formattedDate = expiration
            }
        }

        // Reached for every active license; an unparseable date appears as the raw stored string.
        licenseExpirationText.text = "Expiration : $formattedDate"
    }

    // Configuration des actions (Gère le clic pour révéler)
    private fun setupLicenseActions() {
        // Clic sur l'oeil pour Afficher/Masquer
        btnToggleKey.setOnClickListener {
            // The eye button only toggles the flag; updateKeyVisibility rebuilds both the text and
            // the icon from it.
            isKeyVisible = !isKeyVisible // Inverse l'état
            updateKeyVisibility()
        }

        // Copier
        btnCopyKey.setOnClickListener {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the full key even while it is masked on screen.
            val clip = ClipData.newPlainText("Licence NetworkScanner", fullLicenseKey)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(requireContext(), "Clé copiée !", Toast.LENGTH_SHORT).show()
        }

        // Action Retirer la clé
        btnRemoveLicense.setOnClickListener {
            showDeleteConfirmDialog()
        }

        // Action Contacter le support (redirige toujours vers le profil)
        btnContactSupport.setOnClickListener {
            // The support action always opens this fixed address; the catch shows a toast when no
            // activity can handle the intent.
            val profileUrl = "https://support.example/profile#report"
            try {
                val intent = Intent(Intent.ACTION_VIEW, profileUrl.toUri())
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(requireContext(), "Impossible d'ouvrir le lien.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Fonction Visibilité (Oeil)
    private fun updateKeyVisibility() {
        // The masked text is a fixed pattern and does not reveal the key's real length.
        if (isKeyVisible) {
            // --- État : Clé VISIBLE ---
            licenseKeyText.text = fullLicenseKey
            // Icône "Barré" ou fermé
            try {
                // If setting the drawable throws, the catch falls back to a platform icon.
                btnToggleKey.setImageResource(R.drawable.ic_stat_bluetooth_error)
            } catch (e: Exception) {
                btnToggleKey.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            }
        } else {
            // --- État : Clé CACHÉE ---
            licenseKeyText.text = "xxxx-xxxx-xxxx"

            try {
                btnToggleKey.setImageResource(R.drawable.ic_stat_bluetooth_search)
            } catch (e: Exception) {
                // Sécurité au cas où le fichier est introuvable
                btnToggleKey.setImageResource(android.R.drawable.ic_menu_view)
            }
        }
    }

    /**
     * Affiche un dialogue pour confirmer la suppression de la clé
     */
    private fun showDeleteConfirmDialog() {
        // Removal needs this confirmation step; the negative button does nothing.
        AlertDialog.Builder(requireContext())
            .setTitle("Supprimer la clé")
            .setMessage("Êtes-vous sûr de vouloir enlever la clé ? Cette action est irréversible sur cet appareil.")
            .setPositiveButton("Supprimer") { _, _ ->
                removeLicenseAndRestart()
            }
            .setNegativeButton("Annuler", null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    /**
     * Supprime la clé et force un redémarrage complet de l'application
     */
    private fun removeLicenseAndRestart() {
        val sharedPref = requireActivity().getSharedPreferences("AppLicense", Context.MODE_PRIVATE)

        // commit() est utilisé ici (et non apply) pour garantir que les données sont
        // écrites sur le disque AVANT que l'application ne redémarre.
        val success = sharedPref.edit()
            .remove("is_activated")
            .remove("license_key")
            .remove("license_type")
            .remove("expiration_date")
            .remove("user_name")
            .commit()

        if (success) {
            Toast.makeText(requireContext(), "Clé supprimée. Redémarrage...", Toast.LENGTH_LONG).show()

            // 2. LE REDÉMARRAGE FORCÉ
            val context = requireContext()
            val packageManager = context.packageManager
            // When the package has no launch intent, the keys are still removed but no restart
            // happens and the app keeps running.
            val intent = packageManager.getLaunchIntentForPackage(context.packageName)
            if (intent != null) {
                val componentName = intent.component
                // makeRestartActivityTask builds an intent that clears the existing task and
                // starts the launcher activity as its new root.
                val mainIntent = Intent.makeRestartActivityTask(componentName)

                // Lancer la nouvelle instance
                context.startActivity(mainIntent)

                // Tuer le processus actuel
                Runtime.getRuntime().exit(0)
            }

        } else {
            Toast.makeText(requireContext(), "Erreur lors de la suppression. Réessayez.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog window exists only once the dialog has been created;
        // it makes the window full screen with a transparent background so the layout controls the
        // whole look.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        dialog?.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
    }

    private fun displayAppVersion() {
        try {
            val pInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
            // Keeps only the text before the first "version" and appends the installed
            // versionName, so the number is replaced rather than appended again; for example,
            // "Scanner version 1.0" becomes "Scanner version " plus the new name. Any exception,
            // including a null view, is silently ignored.
            val currentText = if (versionTextView!!.text.contains("version")) {
                versionTextView?.text.toString().split("version")[0] + "version"
            } else {
                "Exemplar Production ‖ version"
            }
            versionTextView?.text = "$currentText ${pInfo.versionName}"
        } catch (e: Exception) { }
    }

    private fun setupSpinner(view: View) {
        // Modes come from the array resource, and the when below matches the exact display
        // strings, so renaming an entry in the resource changes which fields appear.
        val scanModes = resources.getStringArray(R.array.network_scan_modes).toList()
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, scanModes)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        networkScanModeSpinner.adapter = adapter

        networkScanModeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedMode = parent?.getItemAtPosition(position).toString()
                // All optional fields are hidden first, then at most one group is shown; any other
                // mode shows none of them.
                ssdpDurationLayout.visibility = View.GONE
                adresseiplayout.visibility = View.GONE
                adresseiptext.visibility = View.GONE
                when (selectedMode) {
                    "Scan Logiciel" -> {
                        // "Scan Logiciel" shows the IP address fields.
                        adresseiplayout.visibility = View.VISIBLE
                        adresseiptext.visibility = View.VISIBLE
                    }
                    "SSDP (UPnP)" -> ssdpDurationLayout.visibility = View.VISIBLE
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun loadSettings() {
        val sharedPref = requireActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // The defaults apply on first launch: 5 for both durations, vibration on, and every other
        // toggle off.
        scanDurationEditText.setText(sharedPref.getString("bluetooth_scan_duration", "5"))
        bluetoothscandirectCheckBox.isChecked = sharedPref.getBoolean("continuous_bluetooth_scan", false)
        ssdpScanDurationEditText.setText(sharedPref.getString("ssdp_scan_duration", "5"))
        adresseipEditText.setText(sharedPref.getString("software_ip_address", ""))
        developerModeSwitch.isChecked = sharedPref.getBoolean("developer_mode", false)
        bluetooth_tool_switch.isChecked = sharedPref.getBoolean("change_bluetooth_mode", false)
        vibrationswitch.isChecked = sharedPref.getBoolean("vibration_mode", true)
        auto_scan_bluetooth_switch.isChecked = sharedPref.getBoolean("auto_scan_bluetooth", false)
        scanImageIASwitch.isChecked = sharedPref.getBoolean("ia_scan_image_enabled", false)
        bluetoothscanmacroCheckBox.isChecked = sharedPref.getBoolean("macro_analysis_enabled", false)

        val scanModes = resources.getStringArray(R.array.network_scan_modes)
        val targetMode = sharedPref.getString("network_scan_mode", "SSDP (UPnP)")
        // The spinner position is found by matching the stored display string against the same
        // array resource used by the adapter.
        val index = scanModes.indexOf(targetMode)
        networkScanModeSpinner.setSelection(index)
        // The Bluetooth duration field is visible only while continuous scanning is unchecked.
        bluetoothDurationLayout.visibility = if (bluetoothscandirectCheckBox.isChecked) View.GONE else View.VISIBLE

        // Installed after isChecked is set, so restoring the value does not fire it; the line
        // above sets the initial state instead.
        bluetoothscandirectCheckBox.setOnCheckedChangeListener { _, isChecked ->
            bluetoothDurationLayout.visibility = if (isChecked) View.GONE else View.VISIBLE
        }
    }

    private fun saveSettings() {
        val sharedPref = requireActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // apply writes asynchronously, which is enough here because nothing restarts the process
        // right after saving.
        with(sharedPref.edit()) {
            putString("bluetooth_scan_duration", scanDurationEditText.text.toString())
            putBoolean("continuous_bluetooth_scan", bluetoothscandirectCheckBox.isChecked)
            // The selected item's display text is stored, and loadSettings looks it up again by
            // that same text.
            putString("network_scan_mode", networkScanModeSpinner.selectedItem.toString())
            putString("ssdp_scan_duration", ssdpScanDurationEditText.text.toString())
            putString("software_ip_address", adresseipEditText.text.toString())
            putBoolean("developer_mode", developerModeSwitch.isChecked)
            putBoolean("change_bluetooth_mode", bluetooth_tool_switch.isChecked)
            putBoolean("vibration_mode", vibrationswitch.isChecked)
            putBoolean("auto_scan_bluetooth", auto_scan_bluetooth_switch.isChecked)
            putBoolean("ia_scan_image_enabled", scanImageIASwitch.isChecked)
            putBoolean("macro_analysis_enabled", bluetoothscanmacroCheckBox.isChecked)
            apply()
        }
    }

    private fun setupTheme(view: View) {
        val prefs = requireActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // A single editor is created here and reused by every theme change in the listener below.
        val editor = prefs.edit()

        // On récupère le RadioGroup global
        val rg = view.findViewById<RadioGroup>(R.id.theme_group) ?: return
        val btnShowMore = view.findViewById<TextView>(R.id.btn_show_more_themes)

        // --- 1. Restaurer la sélection ---
        val savedTheme = prefs.getString("theme", "default")
        // The selection is restored before the change listener is installed, so restoring it does
        // not save the theme or recreate the activity.
        when(savedTheme) {
            "default" -> view.findViewById<RadioButton>(R.id.theme_default)?.isChecked = true
            "green" -> view.findViewById<RadioButton>(R.id.theme_green)?.isChecked = true
            "pink" -> view.findViewById<RadioButton>(R.id.theme_pink)?.isChecked = true
            "red" -> view.findViewById<RadioButton>(R.id.theme_red)?.isChecked = true
            "assasins" -> view.findViewById<RadioButton>(R.id.theme_assasin)?.isChecked = true
            "racing" -> view.findViewById<RadioButton>(R.id.theme_racing)?.isChecked = true
            "naviraland" -> view.findViewById<RadioButton>(R.id.theme_naviraland)?.isChecked = true
        }

        // --- 2. Gestion de l'affichage (CACHER TOUT SAUF LE CHOIX ACTIF) ---
        for (i in 0 until rg.childCount) {
            // Only RadioButton children are hidden; any other child of the group stays visible. If
            // the saved key matches no case above, no button is checked and every button is hidden
            // until "show more" is pressed.
            val child = rg.getChildAt(i)
            if (child is RadioButton) {
                // Si ce n'est PAS le thème sélectionné, on le cache
                if (!child.isChecked) {
                    child.visibility = View.GONE
                }
            }
        }

        // --- 3. Le bouton "Voir plus" ---
        btnShowMore.setOnClickListener {
            try {
                // One animation instance is shared by every revealed child, so they all animate
                // together.
                val anim = AnimationUtils.loadAnimation(requireContext(), R.anim.item_cote)

                for (i in 0 until rg.childCount) {
                    val child = rg.getChildAt(i)
                    // Reveals each child that is currently hidden, then hides the show-more
                    // button.
                    if (child.visibility == View.GONE) {
                        child.visibility = View.VISIBLE
                        child.startAnimation(anim)
                    }
                }
                btnShowMore.visibility = View.GONE
            } catch (e: Exception) {
                // Sécurité si l'animation plante
                for (i in 0 until rg.childCount) {
                    val child = rg.getChildAt(i)
                    if (child.visibility == View.GONE) {
                        child.visibility = View.VISIBLE
                    }
                }
                btnShowMore.visibility = View.GONE
            }
        }

        // --- 4. Sauvegarder et redémarrer ---
        rg.setOnCheckedChangeListener { _, checkedId ->
            val themeKey = when (checkedId) {
                R.id.theme_green -> "green"
                R.id.theme_pink -> "pink"
                R.id.theme_red -> "red"
                R.id.theme_assasin -> "assasins"
                R.id.theme_racing -> "racing"
                R.id.theme_naviraland -> "naviraland"
                else -> "default"
            }
            editor.putString("theme", themeKey).apply()
            // Recreating the activity makes it start again with the newly saved theme.
            requireActivity().recreate()
        }
    }
}
