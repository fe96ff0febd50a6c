/*
 * Jobs 4, 5, 6, 7 and 14 through MainActivity, launched with a saved SMURD session, against the
 * department server's stand-in over real HTTP and, for live messages, its WebSocket: the chat and
 * back, sending, the ETA, the person's profile and the dark look.
 */
package ro.prirotra.dept

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import java.time.Period
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * StubRule has the lower rule order, so it wraps the activity rule. That means it is set up before
 * MainActivity launches with the saved "smurd" session.
 */
@RunWith(RobolectricTestRunner::class)
class ChatPersonTest {
    @get:Rule(order = 0) val stub = StubRule("smurd", "smurd123")
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    private val fromAna = "Nu pot ieși din mașină, ușa e blocată."
    private val fromSmurd = "Venim. Apăsați pe rană cu o haină."
    private val notice = "Drona a decolat cu trusa de prim ajutor."

    /**
     * see waits up to ten seconds for any node containing the text. Passing sub = false requires
     * the whole text to match.
     */
    private fun see(t: String, sub: Boolean = true) = ui.waitUntil(10_000) { ui.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty() }
    /**
     * none checks once, without waiting, so it only proves absence after something else has
     * already been awaited.
     */
    private fun none(t: String) = assertTrue(ui.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isEmpty())
    private fun tap(desc: String) = ui.onNodeWithContentDescription(desc).performClick()
    /**
     * The chat is known to be open once the ETA row's label appears, since only the chat screen
     * draws it.
     */
    private fun open(user: String) { see(user); ui.onNodeWithText(user).performClick(); see("Sosire estimată:") }
    private fun box(t: String) = ui.onNodeWithText(t).getBoundsInRoot()

    @Test fun chatShowsCardAndMessagesInOrderAndBackReturns() {
        open("ana.popescu")
        for (t in listOf("CRITICĂ", "activ", "SMURD: 8 min", "ISU: 11 min", "Dronă trimisă (trusă prim ajutor), ~4 min, 2.5 km")) see(t)
        val (a, s, n) = listOf(fromAna, fromSmurd, notice).map(::box)
        // The three messages must be stacked from top to bottom as the person's, SMURD's and then
        // the notice.
        assertTrue(a.top < s.top && s.top < n.top)
        assertTrue("own message on the right", s.right > a.right && s.left > a.left)
        assertTrue("notice centred", n.left > a.left && n.right < s.right)
        tap("Înapoi")
        see("ion.marin")
        open("ana.popescu")
        // This exercises the system back button, as well as the arrow tapped above.
        ui.runOnUiThread { ui.activity.onBackPressedDispatcher.onBackPressed() }
        see("ion.marin")
        none(fromAna)
    }

    @Test fun sentMessageArrivesThroughLiveEventAndBlankSendsNothing() {
        see("ana.popescu")
        stub.service()
        see("Conectat", sub = false)
        ui.waitUntil(5000) { ui.waitForIdle(); stub.settled(ui.activity, 4) }   // the list's reload on "reconnected" is in
        open("ana.popescu")
        // Trimite is tapped first with an empty field. The check below keeps only messages after
        // the first three and expects exactly one "dept" entry, which shows this blank tap posted
        // nothing.
        tap("Trimite")
        ui.onNodeWithText("Scrie un mesaj…").performTextInput("Ajungem imediat.")
        tap("Trimite")
        see("Ajungem imediat.")
        ui.onNodeWithText("Scrie un mesaj…").assertExists()   // field emptied
        assertEquals(listOf("dept"), stub.srv.messages("sos-1").drop(3).map { it.getString("sender_kind") })
        // The person's reply is injected on the server side, so it can only appear in the open
        // chat through the live link.
        stub.srv.personSays("sos-1", "Vă aștept.")
        see("Vă aștept.")
    }

    @Test fun etaIsRecordedAndShownInReloadedChat() {
        open("ion.marin")
        ui.onNodeWithText("15 min").performClick()
        // A single tap should yield three results: the notice in the chat, the header line and the
        // value stored on the server under the eta key "SMURD".
        see("SMURD: sosire estimată în 15 min")
        see("Sosire: SMURD: 15 min")
        assertEquals(15, stub.srv.chat("sos-2").getJSONObject("eta").getJSONObject("SMURD").getInt("minutes"))
    }

    @Test fun personProfileShowsEntriesAgeAndLocationWhenKnown() {
        open("ana.popescu")
        tap("Fișa persoanei")
        // The expected age is computed from today's date, so the assertion holds whenever the test
        // runs.
        val age = Period.between(LocalDate.of(1990, 5, 14), LocalDate.now()).years
        for (t in listOf("Grupa sanguină", "A II", "Alergii", "penicilină", "Vârstă: $age ani", "Locație: 46.7712, 23.6236",
            "Accident rutier pe DN1")) see(t)
        tap("Înapoi")
        see(fromAna)
        tap("Înapoi")
        open("ion.marin")
        tap("Fișa persoanei")
        see("hipertensiune")
        // ion.marin's card has no coordinates, so the location line must be missing.
        none("Locație")
    }

    /**
     * The "night" qualifier selects the dark palette. NATIVE graphics mode makes drawing the decor
     * view produce real pixels to read.
     */
    @Test @Config(qualifiers = "night") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun nightUsesDarkPaletteAndWallpaper() {
        open("ana.popescu")
        val at = ui.onNodeWithContentDescription("Fișa persoanei").fetchSemanticsNode().boundsInWindow
        val v = ui.activity.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        // The pixel two points inside the profile button's bounds falls on the header background.
        assertEquals("dark header", Color(0xFF1F2C34).toArgb(), b.getPixel(at.left.toInt() + 2, at.top.toInt() + 2))
        // Column 2 on the notice's top row lands beside the centred notice, on the wallpaper.
        assertEquals("dark wallpaper beside the notice", Color(0xFF0B141A).toArgb(), b.getPixel(2, ui.onNodeWithText(notice).fetchSemanticsNode().boundsInWindow.top.toInt()))
    }
}
