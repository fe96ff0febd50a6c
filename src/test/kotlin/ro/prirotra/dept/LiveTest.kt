/*
 * Exercises AlertService's live link from the app's side. launch() starts MainActivity through
 * StubRule with a saved session, runs the service and waits until it reports being linked and the
 * list has settled. Each test then changes the server and checks what follows in the list, the
 * open chat, the ongoing notification text, the "alerts" channel or the Session. The compose rule
 * here is empty, so the tests launch, reopen and close their own activities through stub.launch,
 * and etaFromIsu acts as a second department by logging in as isu over plain HTTP.
 */
package ro.prirotra.dept

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 8, 9 and 10: AlertService's live link to the stub server, and its alert notification. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    /**
     * The compose rule is empty because the tests start activities themselves through stub.launch.
     */
    @get:Rule(order = 0) val ui = createEmptyComposeRule()
    @get:Rule(order = 1) val stub = StubRule("smurd", "smurd123")

    /**
     * The getter fetches the NotificationManager shadow anew on each use.
     */
    private val nm get() = shadowOf(stub.app.getSystemService(NotificationManager::class.java)!!)
    /**
     * Only the "alerts" channel counts, so notifications on any other channel are ignored.
     */
    private fun alerts() = nm.allNotifications.filter { it.channelId == "alerts" }
    private fun shows(t: String) = ui.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(t: String) = ui.waitUntil(5000) { shows(t) }

    /**
     * This is set by launch(), so only tests that call launch() may use it.
     */
    private lateinit var service: AlertService

    /**
     * Launches the app with a saved session and runs the service it starts, until it is linked and
     * both loads of the list (at start, and on the link's "reconnected") are in: four requests with
     * the login and the upgrade.
     */
    private fun launch() = stub.launch().also {
        service = stub.service()
        // Before the link is up, the service's foreground notification reads "Conectare…".
        assertEquals("Conectare…", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        ui.waitUntil(5000) { stub.ongoing() == "Conectat · aștept alerte" }
        ui.waitUntil(5000) { ui.waitForIdle(); stub.settled(it.get(), 4) }
    }

    /** Another department's team gives its ETA, straight over HTTP. */
    private fun etaFromIsu(sosId: String, minutes: Int) {
        val http = OkHttpClient()
        // The token defaults to empty for the login call. execute() blocks the test thread until
        // the server answers.
        fun post(path: String, body: JSONObject, token: String = "") = http.newCall(Request.Builder()
            .url(stub.srv.url + path).header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().body!!.string()
        val token = JSONObject(post("/api/dept/login", JSONObject().put("username", "isu").put("password", "isu123"))).getString("token")
        post("/api/dept/chats/$sosId/eta", JSONObject().put("minutes", minutes), token)
    }

    @Test fun liveEventsReachTheListAndTheOpenChat() {
        launch()
        waitFor("ion.marin")
        // an alert without a chat raises no notification; the next one does, and joins the list
        stub.srv.send("SMURD", JSONObject().put("type", "alert"))
        stub.srv.newSos("dan.pop", "Căzut în prăpastie", "critica", listOf("SMURD"))
        waitFor("dan.pop")
        // single() fails if the chat-less alert above had also raised a notification.
        val n = alerts().single()
        assertEquals("ALERTĂ · dan.pop", n.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(n.fullScreenIntent)

        // Another department's ETA on sos-1 must reach the list without a manual refresh.
        etaFromIsu("sos-1", 20)
        waitFor("ISU: 20 min")

        ui.onNodeWithText("ion.marin").performClick()
        waitFor("Sosire estimată:")
        // personSays returns the new message's id, which the deletion below uses.
        val id = stub.srv.personSays("sos-2", "Nu mai pot respira")
        waitFor("Nu mai pot respira")
        stub.srv.deleteMessage("sos-2", id)
        ui.waitUntil(5000) { !shows("Nu mai pot respira") }

        // Cancelling while the chat is open must show the closing notice and drop both the chat
        // and the alert's list entry.
        stub.srv.cancel("sos-2")
        waitFor("Alerta a fost anulată: alarmă falsă.")
        assertFalse(shows("Sosire estimată:"))
        assertFalse(shows("ion.marin"))
    }

    @Test fun lostLinkReconnectsAndCatchesUp() {
        launch()
        // The alert is created while the link is down. It must still appear after reconnecting,
        // and the session must survive.
        stub.srv.dropLinks()
        ui.waitUntil(5000) { stub.ongoing() == "Reconectare…" }
        stub.srv.newSos("dan.pop", "Căzut în prăpastie", "critica", listOf("SMURD"))
        ui.waitUntil(10000) { stub.ongoing() == "Conectat · aștept alerte" }
        waitFor("dan.pop")
        assertTrue(Session.loggedIn)
    }

    @Test fun revokedSessionStopsTheServiceAndReturnsToLogin() {
        launch()
        stub.srv.revoke("smurd")
        waitFor("Sesiunea a expirat. Autentifică-te din nou.")
        // A revoked token must make the service stop itself and clear the session.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(Session.loggedIn)
        assertTrue(shows("Autentificare"))
    }

    @Test fun alertNotificationOpensItsChatOnlyWithASession() {
        val running = launch()
        stub.srv.newSos("dan.pop", "Căzut în prăpastie", "critica", listOf("SMURD"))
        ui.waitUntil(5000) { alerts().isNotEmpty() }
        // The notification's tap intent must carry the new alert's id under EXTRA_SOS.
        val open = shadowOf(alerts().single().contentIntent).savedIntent
        assertEquals("sos-4", open.getStringExtra(EXTRA_SOS))
        // The intent is tried three ways: delivered to the running activity, used for a fresh
        // launch, and used for a launch after Session.clear(), where only the login screen may
        // appear.
        running.newIntent(open)
        waitFor("Sosire estimată:")
        assertTrue(shows("dan.pop"))
        running.close()

        val again = stub.launch(open)
        waitFor("Sosire estimată:")
        again.close()

        Session.clear()
        stub.launch(open)
        waitFor("Autentificare")
        assertFalse(shows("Sosire estimată:"))
    }
}
