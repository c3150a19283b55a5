/*
 * Checks the licence entry screen under Robolectric, launching it through the package's launcher
 * intent as the app would start. Tests cover the welcome and key form, rejected and offline key
 * entry, the trial path and how a stored licence is handled online and offline. storeLicence seeds
 * an activated PRO key with a chosen expiration date, and nextActivity reports which screen was
 * started next, if any, so the tests can tell whether the app moved on or stayed put.
 */
package com.example.networkscanner

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {

    private fun launch(): StartActivity {
        val app = RuntimeEnvironment.getApplication()
        // Uses the real launcher intent so the activity starts the way a tap on the app icon
        // starts it.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(StartActivity::class.java, intent).setup().get()
    }

    private fun storeLicence(expiration: String) = prefs("AppLicense").edit().putBoolean("is_activated", true)
        .putString("license_key", "KEY-1234").putString("license_type", "PRO").putString("expiration_date", expiration).commit()

    /**
     * Null when no activity was started, which the tests use to show the app did not move on.
     */
    private fun nextActivity(a: StartActivity) = shadowOf(a).nextStartedActivity?.component?.className

    @Test
    fun firstStartShowsWelcomeThenKeyForm() {
        val a = launch()
        val root = a.window.decorView
        waitUntil { root.shown(R.id.welcomeContainer) }
        a.findViewById<Button>(R.id.btnStart).performClick()
        waitUntil { root.shown(R.id.inputContainer) && !root.shown(R.id.welcomeContainer) }
    }

    @Test
    fun emptyKeyIsRefusedAndAKeyGetsTheServerRefusal() {
        val a = launch()
        val root = a.window.decorView
        // An empty key is refused on the spot with an error, without a request.
        a.findViewById<Button>(R.id.btnSubmit).performClick()
        assertEquals("Veuillez entrer une clé.", root.text(R.id.errorText))
        a.findViewById<EditText>(R.id.inputKey).setText("abcd-1234")
        a.findViewById<Button>(R.id.btnSubmit).performClick()
        // The refusal message comes from the server reply, so the test polls until it appears, and
        // the licence must stay inactive.
        waitUntil { root.text(R.id.errorText) == "Clé de licence invalide ou inconnue." }
        assertFalse(prefs("AppLicense").getBoolean("is_activated", false))
    }

    @Test
    fun keyWithoutNetworkAsksToCheckTheConnection() {
        // Taken offline before launch, so the submit click hits the no-network branch.
        goOffline()
        val a = launch()
        a.findViewById<EditText>(R.id.inputKey).setText("abcd-1234")
        a.findViewById<Button>(R.id.btnSubmit).performClick()
        assertEquals("Veuillez vérifier votre connexion internet", a.window.decorView.text(R.id.errorText))
    }

    @Test
    fun trialShowsSuccessScreenThenContinueOpensMainScreen() {
        val a = launch()
        val root = a.window.decorView
        a.findViewById<Button>(R.id.btnStart).performClick()
        // Waits for the key form to become visible and for its fade-in to reach full alpha before
        // the trial link is tapped.
        waitUntil { root.shown(R.id.inputContainer) && a.findViewById<android.view.View>(R.id.inputContainer).alpha == 1f }
        a.findViewById<android.widget.TextView>(R.id.btnTrial).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Mode Essai", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { root.shown(R.id.successContainer) }
        assertEquals("Édition : ESSAIE", root.text(R.id.licenseType))
        assertEquals("Expiration : Illimitée", root.text(R.id.licenseExpiration))
        a.findViewById<Button>(R.id.btnContinue).performClick()
        assertEquals(MainActivity::class.java.name, nextActivity(a))
    }

    @Test
    fun storedLicenceIsRecheckedOnlineAndClearedWhenRefused() {
        // A far-future expiration, so only the online check can invalidate this licence.
        storeLicence("2999-01-01")
        val a = launch()
        waitUntil { !prefs("AppLicense").getBoolean("is_activated", false) && ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Clé de licence invalide ou inconnue.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // After a refusal the app must stay on this screen instead of opening the main screen.
        assertEquals(null, nextActivity(a))
    }

    @Test
    fun offlineStoredLicenceOpensMainScreenUnlessExpired() {
        goOffline()
        // Offline, a stored licence is accepted on its date alone: a future date goes on to
        // MainActivity.
        storeLicence("2999-01-01")
        assertEquals(MainActivity::class.java.name, nextActivity(launch()))
        storeLicence("2000-01-01")
        // A past date opens nothing and removes the stored key.
        assertEquals(null, nextActivity(launch()))
        assertFalse(prefs("AppLicense").contains("license_key"))
    }

    @Test
    fun licenceLinkOpensTheBrowser() {
        val a = launch()
        a.findViewById<android.widget.TextView>(R.id.btnGetLicenseLink).performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Only the start of the URL is checked; the rest of the link can change without failing
        // this check.
        assertTrue(intent.dataString!!.startsWith("https://license-server.example/"))
    }
}
