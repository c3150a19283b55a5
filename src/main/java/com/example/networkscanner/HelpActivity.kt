/*
 * Shows the bundled help manual in a WebView, styled with the theme saved in preferences. onCreate
 * applies that theme, fills the version label and reads the license state. It then loads the
 * manual at the section the intent asks for. When a page finishes loading, a WebViewClient passes
 * the PRO status to the page as a JavaScript global.
 */
package com.example.networkscanner

import android.content.Context
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Intent extra key naming the manual anchor to open.
 */
const val EXTRA_HELP_SECTION = "extra_help_section"

class HelpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        val prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE)
        val currentTheme = prefs.getString("theme", "default")
        // Any unlisted theme value falls back to the base theme.
        when (currentTheme) {
            "default" -> setTheme(R.style.Theme_NetworkScanner)
            "green" -> setTheme(R.style.Theme_NetworkScanner_vert)
            "pink" -> setTheme(R.style.Theme_NetworkScanner_rose)
            "red" -> setTheme(R.style.Theme_NetworkScanner_red)
            "racing" -> setTheme(R.style.Theme_NetworkScanner_racing)
            "assasins" -> setTheme(R.style.Theme_NetworkScanner_assasins)
            "naviraland" -> setTheme(R.style.Theme_NetworkScanner_naviraland)
            else -> setTheme(R.style.Theme_NetworkScanner)
        }
        // setTheme must precede super.onCreate and setContentView so inflated views use it.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        supportActionBar?.hide()

        // --- GESTION DU BOUTON RETOUR ---
        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        val versionTextView = findViewById<TextView>(R.id.version_text)
        try {
            val packageInfo = applicationContext.packageManager.getPackageInfo(packageName, 0)
            // Any failure in this lookup shows a fixed fallback label instead.
            versionTextView.text = getString(R.string.app_version, packageInfo.versionName)
        } catch (e: Exception) {
            versionTextView.text = "Version inconnue"
        }

        val helpWebView = findViewById<WebView>(R.id.help_webview)
        helpWebView.settings.javaScriptEnabled = true
        helpWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // Vérification de l'état de la licence pour l'injection JavaScript
        val licensePrefs = getSharedPreferences("AppLicense", Context.MODE_PRIVATE)
        val isActivated = licensePrefs.getBoolean("is_activated", false)
        val licenseType = licensePrefs.getString("license_type", "Standard") ?: "Standard"
        // Activated with "pro" in any case gives true; unactivated "PRO" gives false.
        val isPro: Boolean = isActivated && licenseType.equals("PRO", ignoreCase = true)

        helpWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Injecter directement une variable globale dans le code JavaScript de la page HTML
                val javascriptCode = "window.IS_PRO_USER = $isPro;"
                // The flag is set only after the page finishes loading, so page scripts must read
                // it after that point.
                helpWebView.evaluateJavascript(javascriptCode, null)
            }
        }

        // Gérer la navigation auto-ancre selon l'intent transmis
        val anchor = intent.getStringExtra(EXTRA_HELP_SECTION) ?: ""
        // The anchor is appended as given, e.g. "setup" gives manuel_utilisation.html#setup.
        val targetUrl = "file:///android_asset/manuel_utilisation.html#$anchor"

        helpWebView.loadUrl(targetUrl)
    }
}
