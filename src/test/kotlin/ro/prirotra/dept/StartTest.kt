package ro.prirotra.dept

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the start, without and with a saved session. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val ui = createEmptyComposeRule()
    @get:Rule(order = 1) val stub = StubRule()

    @Test fun withoutSessionShowsLogin() {
        stub.launch()
        ui.onNodeWithText("Autentificare").assertExists()
        ui.onNodeWithText("Utilizator").assertExists()
    }

    @Test fun savedSessionShowsDepartmentAlertsFromServer() {
        // The login runs before launch, so the activity starts with a session already saved.
        runBlocking { Api.login(stub.srv.url, "smurd", "smurd123") }
        stub.launch()
        // Alerts come from the server after launch, so this waits up to five seconds for them.
        ui.waitUntil(5000) { ui.onAllNodesWithText("ion.marin").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("ana.popescu").assertExists()
        ui.onNodeWithText("maria.ilie").assertDoesNotExist()
    }
}
