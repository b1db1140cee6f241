/*
 * Tests for the history view of mutation checks. Each test runs real checks through TestWorkspace,
 * opens history either from the UI or with action.openHistory, and reads the loaded
 * MutationHistory. The first test checks the strength trend between two checks and that closing
 * the view keeps the data. The second test checks that clearing one kind removes only that flow's
 * checks. It also confirms the clear is written to disk, by reading the history back through a
 * fresh RunAction over the same folder.
 */
package app.ui.mutation

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class HistoryTest {
    /**
     * Polls every 10 ms for up to 10 s until loading is false. The != false test also waits while
     * history is still null. After a timeout, the !! throws if history never appeared.
     */
    private fun TestWorkspace.loaded(): MutationHistory {
        val end = System.currentTimeMillis() + 10_000
        while (action.history().value?.loading != false && System.currentTimeMillis() < end) Thread.sleep(10)
        return action.history().value!!
    }

    @Test
    fun mutationTabShowsBothChecksWithTheChangeAndCloseKeepsThem() = runComposeUiTest {
        val ws = TestWorkspace()
        // The first check runs before the flow edit and the second after it, so the two checks
        // differ.
        ws.check("login.flow")
        ws.flow("login.flow", "see: Email", "see: Welcome back", "tap: login", "see: Hello, Sam")
        ws.check("login.flow")
        showApp(ws)
        onNodeWithText("History").performClick()
        onNodeWithText("Mutation · 2").performClick()
        // Checking the email catches its two breaks: 6 of 14 caught, then 8 of 14.
        onNodeWithText("Strength 42% → 57% in 2 checks").assertExists()
        // The rise of 15 is 57 minus 42.
        onNodeWithText("▲15").assertExists()
        onNode(hasText("Close") and hasAnyAncestor(hasTestTag("mutation.history"))).performClick()
        onNodeWithTag("mutation.history").assertDoesNotExist()
        // Reopening after Close must load both checks again from what was stored.
        ws.action.openHistory("login.flow", "Log in", HistoryKind.Mutation)
        assertEquals(2, ws.loaded().checks.size)
    }

    @Test
    fun clearRemovesOnlyTheShownKindAndSurvivesARestart() = runComposeUiTest {
        val ws = TestWorkspace()
        ws.check("login.flow")
        ws.check("settings.flow")
        showApp(ws)
        ws.action.openHistory("login.flow", "Log in", HistoryKind.Mutation)
        onNodeWithText("Clear checks").performClick()
        // The exact confirm text, including the count of 1, is matched.
        onNodeWithText("Removes its 1 strength check from the history, with their reports. Other history stays. This can't be undone.").assertExists()
        onNodeWithText("Clear").performClick()
        await { ws.action.history().value?.checks?.isEmpty() == true }
        // A fresh RunAction over the same folder reads only what was persisted.
        val restarted = RunAction(ws.dir, ws.bridge)
        restarted.openHistory("login.flow", "Log in", HistoryKind.Runs)
        await { restarted.history().value?.loading == false }
        assertEquals(0, restarted.history().value!!.checks.size)
        // Clearing mutation checks left login.flow's one run in place.
        assertEquals(1, restarted.history().value!!.runs.size)
        restarted.openHistory("settings.flow", "Open settings and log out", HistoryKind.Mutation)
        await { restarted.history().value?.loading == false }
        // settings.flow's check survives the clear of login.flow's history.
        assertEquals(1, restarted.history().value!!.checks.size)
        assertEquals(true, File(ws.dir, ".devtool/history.json").isFile)
    }
}
