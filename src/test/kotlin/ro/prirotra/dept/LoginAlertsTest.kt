/*
 * Jobs 2, 3, 11, 12 and 13 through MainActivity, logged out at launch, against the department
 * server's stand-in over real HTTP: logging in, the alert list with refresh and a revoked session,
 * logging out, the battery request and dismissing an error.
 */
package ro.prirotra.dept

import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * StubRule() is given no credentials, so each test begins on the login screen.
 */
@RunWith(RobolectricTestRunner::class)
class LoginAlertsTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    private fun see(t: String, sub: Boolean = true) = ui.waitUntil(10_000) { ui.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(t: String) = ui.waitUntil(10_000) { ui.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isEmpty() }
    private fun tap(desc: String) = ui.onNodeWithContentDescription(desc).performClick()

    /**
     * The fields are found by their labels. The server field keeps its prefilled address, which
     * refusedOrUnreachableLoginSaysWhy finds as stub.srv.url.
     */
    private fun login(user: String = "smurd", pass: String = "smurd123") {
        ui.onNodeWithText("Utilizator").performTextReplacement(user)
        ui.onNodeWithText("Parolă").performTextReplacement(pass)
        // Matching is exact by default, so this hits the button rather than the subtitle that
        // starts with the same word.
        ui.onNodeWithText("Autentificare").performClick()
    }

    @Test fun rightLoginLandsOnListAndStartsLiveLink() {
        login()
        see("ana.popescu")
        assertEquals("SMURD", Session.department)
        stub.service()   // asserts the app asked for AlertService
        see("Conectat", sub = false)
    }

    @Test fun refusedOrUnreachableLoginSaysWhy() {
        login(pass = "gresit")
        see("Utilizator sau parolă greșită.")
        assertFalse(Session.loggedIn)
        // The server field is found by its current text and pointed at port 1, where nothing
        // listens.
        ui.onNodeWithText(stub.srv.url).performTextReplacement("http://127.0.0.1:1")
        ui.onNodeWithText("Autentificare").performClick()
        see("Nu mă pot conecta la server. Verifică internetul.")
    }

    @Test fun alertListShowsCardsRefreshesAndLogsOutOnRevokedSession() {
        login()
        see("ana.popescu")
        // The expected time is formatted with the same clockOf the list uses, so it matches
        // whatever the local time zone is.
        val at = clockOf(stub.srv.chat("sos-1").getLong("alerted_at"))
        // "Deconectat" is expected because no service is run in this test.
        for (t in listOf("CRITICĂ", "Înaltă", "Accident rutier pe DN1", at, "Departamente: SMURD, ISU", "SMURD: 8 min",
            "ISU: 11 min", "Dronă trimisă (trusă prim ajutor)", "3 mesaje · Drona a decolat", "Deconectat")) see(t)
        // A new alert appears only after Reîncarcă here, since no live link is running.
        stub.srv.newSos("dan.pop", "Cădere de la înălțime.", "medie", listOf("SMURD"))
        tap("Reîncarcă")
        see("dan.pop"); see("Medie")
        // A refresh with a revoked token must show "Sesiune invalidă.", return to login and clear
        // the session.
        stub.srv.revoke("smurd")
        tap("Reîncarcă")
        see("Sesiune invalidă.")
        ui.onNodeWithText("Autentificare").assertExists()
        assertFalse(Session.loggedIn)
    }

    @Test fun logoutStopsServiceClearsSessionKeepsServer() {
        login()
        see("ana.popescu")
        stub.service()
        ui.waitUntil(5000) { stub.ongoing() == "Conectat · aștept alerte" }
        tap("Ieșire")
        see("Autentificare")
        // Logout empties the token but keeps the server address, both in Session and in the login
        // field. It also stops AlertService.
        assertEquals("", Session.token)
        assertEquals(stub.srv.url, Session.server)
        ui.onNodeWithText(stub.srv.url).assertExists()
        assertEquals(AlertService::class.java.name, shadowOf(stub.app).nextStoppedService?.component?.className)
        // the server's answer to the stopped service's close posts no "Reconectare…" behind it
        stub.stopService()
        // waitUntil throws when it times out, so a failed result means "Reconectare…" never
        // appeared within two seconds.
        assertFalse(runCatching { ui.waitUntil(2000) { stub.ongoing() == "Reconectare…" } }.isSuccess)
    }

    @Test fun batteryHelpAsksOnlyWhileNotExempt() {
        login()
        see("ana.popescu")
        // nextStartedActivity removes what it returns, so each call to asked only sees activities
        // started since the previous call.
        fun asked() = generateSequence { shadowOf(stub.app).nextStartedActivity }
            .any { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS }
        tap("Baterie")
        assertTrue(asked())
        // Once the app is marked exempt, the second tap must start no battery request.
        shadowOf(stub.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(stub.app.packageName, true)
        tap("Baterie")
        assertFalse(asked())
    }

    @Test fun errorCanBeDismissed() {
        login()
        see("ion.marin")
        // The alert is cancelled on the server while the list still shows it, so opening it
        // produces the error that OK then dismisses.
        stub.srv.cancel("sos-2")
        ui.onNodeWithText("ion.marin").performClick()
        see("Alerta nu există.")
        ui.onNodeWithText("OK").performClick()
        gone("Alerta nu există.")
    }
}
