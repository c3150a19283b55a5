/*
 * Shows a device's name, IP and MAC taken from the launching intent, and turns each button into a
 * remote command: one sends a Wake-on-LAN magic packet by UDP broadcast, and the others send an
 * HTTP GET to port 5000 on the device's IP. Every command click goes through handleButtonClick,
 * which applies one cooldown shared by all those buttons, disables the clicked button and runs the
 * action on controlScope. When the action ends, it shows success or error and a countdown on the
 * main thread, then re-enables the button. The actions report failure only by throwing, which
 * handleButtonClick catches. onDestroy cancels whatever jobs are still running.
 */
package com.example.networkscanner

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceControlActivity : AppCompatActivity() {

    private lateinit var deviceNameTextView: TextView
    private lateinit var deviceIpTextView: TextView
    private lateinit var deviceMacTextView: TextView
    private lateinit var wakeOnLanButton: Button
    private lateinit var sleepButton: Button
    private lateinit var ringButton: Button
    private lateinit var lockButton: Button
    private lateinit var offMonitorButton: Button
    private lateinit var onMonitorButton: Button
    private lateinit var backButton: Button

    /**
     * The IO dispatcher keeps the blocking socket and HTTP calls off the main thread, and
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val controlScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Shared by every command button, so the cooldown is global: a click on sleep at t=0 followed
     * by ring at t=3000 is refused, because 3000 < 5000.
     */
    private var lastClickTime: Long = 0
    private val clickDelay = 5000L

    var deviceIp: String = ""
    var deviceMac: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Charger le thème avant l'affichage de l'activité
        val sharedPreferences = getSharedPreferences("Settings", MODE_PRIVATE)
        // The theme is chosen before super.onCreate so the layout inflates with it; a missing or
        // unrecognised value falls back to the default theme.
        val selectedTheme = sharedPreferences.getString("theme", "default")
        when (selectedTheme) {
            "red" -> setTheme(R.style.Theme_NetworkScanner_red)
            "green" -> setTheme(R.style.Theme_NetworkScanner_vert)
            "pink" -> setTheme(R.style.Theme_NetworkScanner_rose)
            "naviraland" -> setTheme(R.style.Theme_NetworkScanner_naviraland)
            "racing"->setTheme(R.style.Theme_NetworkScanner_racing)
            "assasins"->setTheme(R.style.Theme_NetworkScanner_assasins)
            else -> setTheme(R.style.Theme_NetworkScanner) // Thème par défaut
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control)


        deviceNameTextView = findViewById(R.id.deviceNameTextView)
        deviceIpTextView = findViewById(R.id.deviceIpTextView)
        deviceMacTextView = findViewById(R.id.deviceMacTextView)
        wakeOnLanButton = findViewById(R.id.wakeOnLanButton)
        sleepButton = findViewById(R.id.sleepButton)
        ringButton = findViewById(R.id.ringButton)
        lockButton = findViewById(R.id.lockButton)
        offMonitorButton = findViewById(R.id.offMonitorButton)
        onMonitorButton = findViewById(R.id.onMonitorButton)
        backButton = findViewById(R.id.backButton)

        // Récupérer les informations de l'appareil à partir de l'intent
        val deviceName = intent.getStringExtra("DEVICE_NAME") ?: "Inconnu"
        // A missing extra becomes an empty string; with an empty MAC, wakeOnLan throws because the
        // split gives one empty part that fails to parse.
        deviceIp = intent.getStringExtra("DEVICE_IP") ?: ""
        deviceMac = intent.getStringExtra("DEVICE_MAC") ?: ""

        // Afficher les informations
        deviceNameTextView.text = "Nom de l'appareil: $deviceName"
        deviceIpTextView.text = "IP: $deviceIp"
        deviceMacTextView.text = "MAC: $deviceMac"

        // Gestion des clics avec délai
        wakeOnLanButton.setOnClickListener { handleButtonClick(wakeOnLanButton) { wakeOnLan(deviceMac) } }
        sleepButton.setOnClickListener { handleButtonClick(sleepButton) { sendHttpCommand(deviceIp, "veille") } }
        ringButton.setOnClickListener { handleButtonClick(ringButton) { sendHttpCommand(deviceIp, "sonnerie") } }
        lockButton.setOnClickListener { handleButtonClick(lockButton) { sendHttpCommand(deviceIp, "lock") } }
        offMonitorButton.setOnClickListener { handleButtonClick(offMonitorButton) { sendHttpCommand(deviceIp, "offmonitor") } }
        onMonitorButton.setOnClickListener { handleButtonClick(onMonitorButton) { sendHttpCommand(deviceIp, "onmonitor") } }

        backButton.setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This also cancels pending delays, so no countdown keeps updating a button after the
        // activity is gone.
        controlScope.coroutineContext.cancelChildren()
    }

    private fun handleButtonClick(button: Button, action: suspend () -> Unit) {
        val currentTime = System.currentTimeMillis()
        // A refused click only shows a toast; it neither disables the button nor resets the timer.
        if (currentTime - lastClickTime < clickDelay) {
            Toast.makeText(
                this,
                "Veuillez attendre 5 secondes avant de réessayer",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // The timestamp is taken before the action runs, so the 5-second window counts from the
        // click, not from the end of the command.
        lastClickTime = currentTime

        val originalText = button.text.toString()
        val originalBackgroundColor = getColor(R.color.colorPrimary)

        // Désactiver le bouton pendant l'exécution
        button.isEnabled = false

        // Timeline after the action ends: a 1 s pause, then 3, 2, 1 at one-second steps, so the
        // button is re-enabled about 4 s after the action finishes.
        controlScope.launch {
            try {
                action()
                withContext(Dispatchers.Main) {
                    button.text = "Envoyé !"
                    button.backgroundTintList = resources.getColorStateList(R.color.green, theme)
                }
            } catch (e: Exception) {
                Log.e("ControlActivity", "Erreur lors de l'envoi de la commande: ${e.message}")
                withContext(Dispatchers.Main) {
                    button.text = "Erreur"
                    button.backgroundTintList = resources.getColorStateList(R.color.red, theme)
                }
            }

            // Attendre 1 seconde avant de commencer le compteur
            delay(1000)

            // Afficher le compteur de temps avant de réactiver
            for (i in 3 downTo 1) {
                withContext(Dispatchers.Main) {
                    button.text = "Veuillez patienter ($i)"
                }
                delay(1000)
            }

            // Réactiver le bouton et restaurer le texte et la couleur d'origine
            withContext(Dispatchers.Main) {
                button.text = originalText
                // This restores colorPrimary as the tint, whatever tint the button had before the
                // click.
                button.backgroundTintList = resources.getColorStateList(R.color.colorPrimary, theme)
                button.isEnabled = true
            }
        }
    }


    // Fonction de Wake-on-LAN
    suspend fun wakeOnLan(macAddress: String) {
        val magicPacket = createMagicPacket(macAddress)
        // An empty array is createMagicPacket's signal for an unparsable MAC or one that is not
        // exactly 6 bytes.
        if (magicPacket.isEmpty()) {
            throw IllegalArgumentException("MAC Address invalide: $macAddress")
        }

        // The packet goes to the limited broadcast address on UDP port 9, the port commonly used
        // for Wake-on-LAN.
        val broadcastAddress = InetAddress.getByName("255.255.255.255")
        val port = 9

        val packet = DatagramPacket(magicPacket, magicPacket.size, broadcastAddress, port)
        try {
            DatagramSocket().use { socket ->
                socket.send(packet)
                Log.d("ControlActivity", "Paquet magique Wake-on-LAN envoyé à $macAddress")
            }
        } catch (e: Exception) {
            // Any send failure is rethrown as IOException so that handleButtonClick marks the
            // button as an error.
            throw IOException("Erreur lors de l'envoi du paquet Wake-on-LAN: ${e.message}")
        }
    }

    // Créer le paquet magique avec l'adresse MAC
    private fun createMagicPacket(mac: String): ByteArray {
        val macBytes = try {
            // Each colon-separated part is read as hex, so "AA:BB:CC:DD:EE:FF" gives 6 bytes; a
            // dash-separated MAC gives one unparsable part and ends in the catch.
            mac.split(":").map { it.toInt(16).toByte() }.toByteArray()
        } catch (e: Exception) {
            return ByteArray(0) // Si la MAC n'est pas parsable, retourner un tableau vide
        }

        if (macBytes.size != 6) {
            return ByteArray(0) // MAC invalide, retourner un tableau vide
        }

        // 6 sync bytes plus 16 copies of the 6-byte MAC is 102 bytes.
        val magicPacket = ByteArray(6 + 16 * 6)

        // Remplir les 6 premiers octets avec 0xFF
        for (i in 0 until 6) {
            magicPacket[i] = 0xFF.toByte()
        }

        // Répéter l'adresse MAC 16 fois
        for (i in 0 until 16) {
            // Copy i starts at 6 + 6i: copy 0 at byte 6 and copy 15 at byte 96, so the last copy
            // ends at byte 101.
            System.arraycopy(macBytes, 0, magicPacket, 6 + i * 6, 6)
        }

        return magicPacket
    }

    // Fonction pour envoyer des commandes HTTP
    suspend fun sendHttpCommand(ipAddress: String, endpoint: String) {
        withContext(Dispatchers.IO) {

            var connection: HttpURLConnection? = null
            try {
                val url = URL("http://$ipAddress:5000/$endpoint")
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // Reading responseCode makes the request, bounded by the 5-second connect and read
                // timeouts.
                val responseCode = connection.responseCode
                Log.d("ControlActivity", "Réponse HTTP pour l'endpoint $endpoint: $responseCode")

                // A non-2xx code throws inside the try, so the catch below wraps it again and its
                // text ends up inside the outer message.
                if (responseCode !in 200..299) {
                    throw IOException("Réponse du serveur non valide: $responseCode")
                }
            } catch (e: Exception) {
                throw IOException("Erreur lors de la commande HTTP: ${e.message}")
            } finally {
                // The connection is closed on success and on failure, and connection is still null
                // if the URL could not be built or opened.
                connection?.disconnect()
            }
        }
    }
}
