package com.example.networkscanner

import android.content.Intent
import android.webkit.WebView
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpActivityTest {
    @Test
    fun opensTheManualAtTheSectionAndTellsThePageAboutPro() {
        prefs("AppLicense").edit().putBoolean("is_activated", true).putString("license_type", "PRO").commit()
        val a = Robolectric.buildActivity(HelpActivity::class.java, Intent(RuntimeEnvironment.getApplication(), HelpActivity::class.java)
            .putExtra(EXTRA_HELP_SECTION, "sentinelle")).setup().get()
        assertEquals("Version 1.0", a.window.decorView.text(R.id.version_text))
        val web = shadowOf(a.findViewById<WebView>(R.id.help_webview))
        assertEquals("file:///android_asset/manuel_utilisation.html#sentinelle", web.lastLoadedUrl)
        assertTrue(a.assets.open("manuel_utilisation.html").reader().readText().contains("id=\"sentinelle\""))
        web.webViewClient.onPageFinished(a.findViewById(R.id.help_webview), web.lastLoadedUrl)
        assertEquals("window.IS_PRO_USER = true;", web.lastEvaluatedJavascript)
        a.findViewById<ImageButton>(R.id.back_button).performClick()
        assertTrue(a.isFinishing)
    }
}
