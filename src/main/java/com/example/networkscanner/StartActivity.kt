/*
 * Gates entry to MainActivity behind a license key checked against a remote JSON endpoint, with an
 * offline fallback and a trial path. onCreate applies the saved theme, wires the buttons and, if
 * an activated key is stored, either re-verifies it online behind the loading overlay or, when
 * offline, checks the stored expiration date; otherwise it plays the intro animation. The screen
 * moves from welcome to input to success by fading one container out before fading the next in.
 * verifyLicense posts the key on an IO coroutine and hands the reply to handleServerResponse on
 * the main thread. That handler saves the license to the "AppLicense" preferences on success, or
 * clears them when a startup check fails, and the trial option sends a locally built reply through
 * the same handler.
 */
package com.example.networkscanner

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.roundToInt

import org.json.JSONObject

class StartActivity : AppCompatActivity() {

    // --- CONFIGURATION DU SERVEUR ---
    private val API_URL = "https://license-server.example/api/licence_manager"

    // UI Components
    private lateinit var logoImage: ImageView
    /**
     * The three content containers are swapped by the fade helpers below, each hiding the current
     * one before showing the next, while loadingContainer covers them during a network request.
     */
    private lateinit var welcomeContainer: LinearLayout
    private lateinit var inputContainer: LinearLayout
    private lateinit var successContainer: LinearLayout
    private lateinit var loadingContainer: FrameLayout

    private lateinit var btnStart: Button
    private lateinit var btnSubmit: Button
    private lateinit var btnContinue: Button
    /**
     * A TextView used as a button; verifyLicense disables it together with btnSubmit while a
     * request is running.
     */
    private lateinit var btnTrial: TextView
    private lateinit var btnGetLicenseLink: TextView

    private lateinit var inputKey: EditText
    private lateinit var errorText: TextView
    private lateinit var successMessage: TextView
    private lateinit var licenseType: TextView
    private lateinit var licenseExpiration: TextView
    private lateinit var trialWarningText: TextView

    // --- Vérification hors ligne ---
    private fun isLicenseSavedAndValidOffline(): Boolean {
        // Only a stored activation reaches the date check; without it the result is false whatever
        // else is stored.
        val sharedPref = getSharedPreferences("AppLicense", Context.MODE_PRIVATE)
        val isActivated = sharedPref.getBoolean("is_activated", false)
        if (!isActivated) return false
        val expirationStr = sharedPref.getString("expiration_date", "") ?: ""
        // An empty or "never" expiration counts as unlimited, which is also what activateTrialMode
        // stores.
        if (expirationStr.isEmpty() || expirationStr == "never") return true
        return try {
            // parse returns midnight local time of the given day, so a license is treated as
            // expired from the first moment of its expiration day.
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val expDate = sdf.parse(expirationStr)
            val today = java.util.Date()
            if (expDate != null && expDate.before(today)) {
                // clear() removes every AppLicense key, including license_key, so the next launch
                // skips the saved-key path and shows the intro.
                sharedPref.edit().clear().apply()
                false
            } else {
                true
            }
        } catch (e: Exception) {
            // An expiration string that cannot be parsed keeps the license valid.
            true
        }
    }

    /**
     * Non-cancelable, so the user must press the button to close it; used to show the server's
     * message after a failed startup check.
     */
    private fun showLicenseStatusDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Information Licence")
        builder.setMessage(message)
        builder.setCancelable(false)
        builder.setPositiveButton("Commencer") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // --- 1. APPLIQUER LE THÈME (Persistance) ---
        val settingsPref = getSharedPreferences("Settings", Context.MODE_PRIVATE)
        val themeMode = settingsPref.getString("theme", "default")

        // The theme has to be set before super.onCreate and setContentView so the inflated layout
        // uses it; any unknown or missing value falls back to the base theme.
        when (themeMode) {
            "red" -> setTheme(R.style.Theme_NetworkScanner_red)
            "pink" -> setTheme(R.style.Theme_NetworkScanner_rose)
            "naviraland" -> setTheme(R.style.Theme_NetworkScanner_naviraland)
            "racing" -> setTheme(R.style.Theme_NetworkScanner_racing)
            "assasins" -> setTheme(R.style.Theme_NetworkScanner_assasins)
            "green" -> setTheme(R.style.Theme_NetworkScanner_vert)
            else -> setTheme(R.style.Theme_NetworkScanner)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)

        // Bind Views
        logoImage = findViewById(R.id.logoImage)
        welcomeContainer = findViewById(R.id.welcomeContainer)
        inputContainer = findViewById(R.id.inputContainer)
        successContainer = findViewById(R.id.successContainer)
        loadingContainer = findViewById(R.id.loadingContainer)

        btnStart = findViewById(R.id.btnStart)
        btnSubmit = findViewById(R.id.btnSubmit)
        btnContinue = findViewById(R.id.btnContinue)
        btnTrial = findViewById(R.id.btnTrial)
        btnGetLicenseLink = findViewById(R.id.btnGetLicenseLink)

        inputKey = findViewById(R.id.inputKey)
        errorText = findViewById(R.id.errorText)
        successMessage = findViewById(R.id.successMessage)

        licenseType = findViewById(R.id.licenseType)
        licenseExpiration = findViewById(R.id.licenseExpiration)
        trialWarningText = findViewById(R.id.trialWarningText)

        // Event Listeners
        btnStart.setOnClickListener {
            showInputScreen()
        }

        btnSubmit.setOnClickListener {
            // The key is trimmed and uppercased before sending, so " abcd-1234 " is sent as
            // "ABCD-1234".
            val key = inputKey.text.toString().trim().uppercase()
            if (key.isNotEmpty()) {
                verifyLicense(key)
            } else {
                showError("Veuillez entrer une clé.")
            }
        }

        // --- LIEN VERS SITE WEB ---
        btnGetLicenseLink.setOnClickListener {
            // Opens the license page in whatever app handles ACTION_VIEW for an https link,
            // usually a browser.
            val url = "https://license-server.example/profile#license"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }

        btnTrial.setOnClickListener {
            showTrialConfirmationDialog()
        }

        btnContinue.setOnClickListener {
            goToMainActivity()
        }
        // 1. Vérifie si une clé est déjà active
        val sharedPref = getSharedPreferences("AppLicense", Context.MODE_PRIVATE)
        val isActivated = sharedPref.getBoolean("is_activated", false)
        val savedKey = sharedPref.getString("license_key", "") ?: ""

        // Online, the saved key is re-verified and the return skips the intro animation, which the
        // startup branches of verifyLicense start later if needed. Offline, only the stored
        // expiration is checked. If that check fails, the stored data has just been cleared and
        // the code falls through to the intro.
        if (isActivated && savedKey.isNotEmpty()) {
            if (isInternetAvailable()) {
                loadingContainer.visibility = View.VISIBLE
                // The startup flag makes verifyLicense skip its own UI changes and silent
                // fallbacks replace error messages, so the overlay is shown here instead.
                verifyLicense(savedKey, isStartupCheck = true)
                return
            } else {
                if (isLicenseSavedAndValidOffline()) {
                    goToMainActivity()
                    return
                }
            }
        }
        startIntroAnimation()
        btnTrial.setOnClickListener { showTrialConfirmationDialog() }
        btnContinue.setOnClickListener { goToMainActivity() }
    }

    /**
     * Same rules as isLicenseSavedAndValidOffline: not activated gives false, an empty or "never"
     * date gives true, a past date clears the store and gives false, and a parse error gives true.
     */
    private fun isLicenseSavedAndValid(): Boolean {
        val sharedPref = getSharedPreferences("AppLicense", Context.MODE_PRIVATE)
        val isActivated = sharedPref.getBoolean("is_activated", false)

        if (!isActivated) return false

        val expirationStr = sharedPref.getString("expiration_date", "") ?: ""

        // Si pas de date ou "never", c'est valide
        if (expirationStr.isEmpty() || expirationStr == "never") return true

        // Si date présente, on vérifie si elle est passée
        return try {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val expDate = sdf.parse(expirationStr)
            val today = java.util.Date()

            if (expDate != null && expDate.before(today)) {
                // La licence est locale mais périmée -> On nettoie
                sharedPref.edit().clear().apply()
                false
            } else {
                true
            }
        } catch (e: Exception) {
            true
        }
    }

    private fun goToMainActivity() {
        // finish() removes this activity from the back stack, so Back from MainActivity does not
        // return to the license screen.
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun startIntroAnimation() {

        // post defers the work until after layout, so logoImage.y and logoImage.height hold
        // measured values.
        logoImage.post {
            val displayMetrics = resources.displayMetrics
            val screenHeight = displayMetrics.heightPixels
            // 1. Mesurer la hauteur du formulaire
            val widthSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.AT_MOST)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            // The form may not be laid out yet, so it is measured explicitly with width at most
            // the screen width and unbounded height to learn how tall it will be.
            inputContainer.measure(widthSpec, heightSpec)
            val inputContainerHeight = inputContainer.measuredHeight
            // A 56 dp margin converted to pixels; at density 3.0 this gives 168 px.
            val bottomMarginPx = (56 * displayMetrics.density).roundToInt()
            val spaceOccupiedByForm = inputContainerHeight + bottomMarginPx
            val freeSpaceTop = screenHeight - spaceOccupiedByForm
            // 5. Calcul du centre
            val targetLogoCenterY = freeSpaceTop / 2f
           val startY = logoImage.y + logoImage.height / 2f
            // Example: screen 2400 px, form 900 px and margin 168 px give free space 1332 and a
            // target centre of 666; a logo at y 1100 with height 300 has its centre at 1250, so
            // translationY is -584 and the logo moves up.
            val translationY = targetLogoCenterY - startY
           // After a 1 s pause the logo moves for 900 ms; the welcome fade starts 400 ms into that
           // move and overlaps it.
           logoImage.postDelayed({
                val moveUp = ObjectAnimator.ofFloat(logoImage, "translationY", translationY)
                moveUp.duration = 900
                moveUp.interpolator = DecelerateInterpolator()
                moveUp.start()
                welcomeContainer.visibility = View.VISIBLE
                val fadeIn = ObjectAnimator.ofFloat(welcomeContainer, "alpha", 0f, 1f)
                fadeIn.duration = 800
                fadeIn.startDelay = 400
                fadeIn.start()
            }, 1000)
        }
    }

    private fun showTrialConfirmationDialog() {
        AlertDialog.Builder(this)
            .setTitle("Mode Essai")
            .setMessage("Vous êtes sur le point d'accéder à l'application sans licence.\n\nNotez que les fonctionnalités seront limitées et certaines options ne seront pas disponibles.\n\nÊtes-vous sûr de vouloir continuer ?")
            .setPositiveButton("Oui, continuer") { dialog, _ ->
                activateTrialMode()
                dialog.dismiss()
            }
            .setNegativeButton("Annuler") { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    private fun activateTrialMode() {
        // Fixed values shaped like a server reply, so the trial goes through the same storage and
        // display code as a real license.
        val dummyKey = "AAAA-BBBB-CCCC"
        val dummyType = "ESSAIE"
        val dummyUser = "ESSAIE"
        // An empty expiration is shown as "Illimitée" and counts as unlimited in the offline
        // check.
        val dummyExpiration = ""

        val dummyJson = JSONObject()
        dummyJson.put("valid", true)
        dummyJson.put("type", dummyType)
        dummyJson.put("userName", dummyUser)
        dummyJson.put("expires_at", dummyExpiration)

        // Called without the startup flag, so it shows the success screen and stores is_activated
        // with this key; on a later launch with a network, that stored key is sent to the server
        // by the startup check.
        handleServerResponse(dummyJson, dummyKey)
    }

    private fun showInputScreen() {
        // withEndAction makes the next container appear only after the current fade ends, and
        // setting alpha to 0 first makes it fade in from transparent.
        welcomeContainer.animate().alpha(0f).setDuration(300).withEndAction {
            welcomeContainer.visibility = View.GONE
            inputContainer.alpha = 0f
            inputContainer.visibility = View.VISIBLE
            inputContainer.animate().alpha(1f).setDuration(400).start()
        }.start()
    }

    private fun showSuccessScreen() {
        inputContainer.animate().alpha(0f).setDuration(300).withEndAction {
            inputContainer.visibility = View.GONE
            successContainer.alpha = 0f
            successContainer.visibility = View.VISIBLE
            successContainer.animate().alpha(1f).setDuration(400).start()
        }.start()
    }

    /**
     * The message stays visible until an interactive verifyLicense sets it to INVISIBLE, which
     * keeps its space in the layout.
     */
    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }
    /**
     * Only the transport type of the active network is tested: Wi-Fi, cellular or Ethernet give
     * true, and no active network, no capabilities or any other transport give false.
     */
    private fun isInternetAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On vérifie si on a un réseau actif et son type de transport
        val networkCapabilities = connectivityManager.activeNetwork ?: return false
        val actNw = connectivityManager.getNetworkCapabilities(networkCapabilities) ?: return false

        return when {
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }

    private fun verifyLicense(key: String, isStartupCheck: Boolean = false) {
        // This check runs before any UI change, so when offline only the error text is shown and
        // the buttons stay enabled.
        if (!isInternetAvailable()) {
            showError("Veuillez vérifier votre connexion internet")
            return
        }

        // A startup check leaves the buttons and error text alone because onCreate has already
        // shown the overlay.
        if (!isStartupCheck) {
            loadingContainer.visibility = View.VISIBLE
            btnSubmit.isEnabled = false
            btnTrial.isEnabled = false // On désactive l'essai aussi
            errorText.visibility = View.INVISIBLE
        }

        // The request runs on the IO dispatcher, and every UI update below switches back to Main.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = URL(API_URL)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.connectTimeout = 10000

                val jsonBody = JSONObject()
                // The body sent is a JSON object such as {"action":"check_app","key":"ABCD-1234"}.
                jsonBody.put("action", "check_app")
                jsonBody.put("key", key)

                val outputWriter = OutputStreamWriter(connection.outputStream)
                outputWriter.write(jsonBody.toString())
                outputWriter.flush()

                val responseCode = connection.responseCode

                // Only a 200 reply is parsed. Any other code makes a startup check fall back to
                // the stored offline state, while an interactive attempt shows the code in the
                // error text.
                if (responseCode == 200) {
                    val inputStream = connection.inputStream
                    val responseText = inputStream.bufferedReader().use { it.readText() }

                    // A body that is not valid JSON throws here and is handled by the catch block
                    // below.
                    val jsonResponse = JSONObject(responseText)

                    withContext(Dispatchers.Main) {
                        handleServerResponse(jsonResponse, key, isStartupCheck)
                    }

                } else {
                    withContext(Dispatchers.Main) {
                        if (isStartupCheck) {
                            if (isLicenseSavedAndValidOffline()) {
                                goToMainActivity()
                            } else {
                                startIntroAnimation()
                            }
                        } else {
                            showError("Erreur serveur ($responseCode).")
                        }
                    }
                }

            } catch (e: Exception) {
                // Network or parse failures follow the same split: the startup check silently
                // falls back to offline rules, while an interactive attempt shows the exception
                // message.
                withContext(Dispatchers.Main) {
                    if (isStartupCheck) {
                        if (isLicenseSavedAndValidOffline()) {
                            goToMainActivity()
                        } else {
                            startIntroAnimation()
                        }
                    } else {
                        showError("Erreur connexion : ${e.localizedMessage}")
                    }
                }
            } finally {
                // Runs after every outcome, including after goToMainActivity has been called, and
                // hides the overlay and re-enables both buttons on the main thread.
                withContext(Dispatchers.Main) {
                    loadingContainer.visibility = View.GONE
                    btnSubmit.isEnabled = true
                    btnTrial.isEnabled = true
                }
            }
        }
    }

    private fun handleServerResponse(json: JSONObject, originalKey: String, isStartupCheck: Boolean = false) {
        // A reply without a "valid" field counts as invalid, and a missing message becomes "Erreur
        // inconnue".
        val isValid = json.optBoolean("valid", false)
        val message = json.optString("message", "Erreur inconnue")

        if (isValid) {
            val type = json.optString("type", "Standard")
            val expirationStr = json.optString("expires_at", "")
            val userName = json.optString("userName", "Utilisateur")

            val sharedPref = getSharedPreferences("AppLicense", Context.MODE_PRIVATE)
            // The stored expires_at string is what the offline checks parse on later launches;
            // apply() writes it asynchronously.
            with(sharedPref.edit()) {
                putBoolean("is_activated", true)
                putString("license_key", originalKey)
                putString("license_type", type)
                putString("expiration_date", expirationStr)
                putString("user_name", userName)
                apply()
            }

            // A successful startup check goes straight to MainActivity without showing the success
            // screen.
            if (isStartupCheck) {
                goToMainActivity()
                return
            }

            // --- MESSAGE SELON LE TYPE DE LICENCE ---
            if (type == "MAIN") {
                // Only the type "MAIN" gets the orange message and the limited-features warning;
                // every other type gets the green thank-you with userName.
                successMessage.text = "Bienvenue en Mode ESSAI"
                successMessage.setTextColor(resources.getColor(android.R.color.holo_orange_dark))
                trialWarningText.visibility = View.VISIBLE // Affiche l'avertissement fonctionnalités limitées
            } else {
                successMessage.text = "Merci $userName d'utiliser NetworkScanner"
                successMessage.setTextColor(Color.parseColor("#4CAF50"))
                trialWarningText.visibility = View.GONE // Pas d'avertissement pour les autres licences
            }

            licenseType.text = "Édition : $type"

            var formattedDate = "Illimitée"
            var daysRemainingText = ""

            if (expirationStr.isNotEmpty() && expirationStr != "never") {
                try {
                    val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    val outputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())

                    val date = inputFormat.parse(expirationStr)
                    if (date != null) {
                        formattedDate = outputFormat.format(date)
                        val todayDate = Date()
                        // TimeUnit.convert truncates toward zero. An expiration 2.5 days away
                        // gives 2, shown as "3 Jours restants". Expiration midnight today checked
                        // at 10:00 gives -10 h, which truncates to 0 and is shown as "1 Jours
                        // restants". Only a gap of a full day or more into the past shows
                        // "Expirée".
                        val diff = date.time - todayDate.time
                        val daysRemaining = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)

                        if (daysRemaining >= 0) {
                            daysRemainingText = " (${daysRemaining + 1} Jours restants)"
                        } else {
                            daysRemainingText = " (Expirée)"
                        }
                    }
                } catch (e: Exception) {
                    // A date that cannot be parsed is shown as received, with no day count.
                    formattedDate = expirationStr
                }
            }

            licenseExpiration.text = "Expiration : $formattedDate$daysRemainingText"
            showSuccessScreen()

        } else {
            // A key the server rejects at startup has all stored license data cleared; the intro
            // then plays and the server's message appears in a dialog that cannot be cancelled.
            if (isStartupCheck) {
                val sharedPref = getSharedPreferences("AppLicense", Context.MODE_PRIVATE)
                sharedPref.edit().clear().apply()
                startIntroAnimation()
                showLicenseStatusDialog(message)
            } else {
                showError(message)
            }
        }
    }
}
