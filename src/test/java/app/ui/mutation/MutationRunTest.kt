/*
 * UI tests for a mutation run from the form to the finished report. Each test opens the run form
 * for a flow and starts it through the mutation.form.start tag. It then waits on the report's
 * status, or on its completed count. The tests cover counts across two devices, hiding and
 * reopening a running run, stopping with partial results, a start button disabled by bad width
 * input, and a baseline failure that measures nothing. stepDelayMs slows the stub steps so a test
 * can act while the run is still going.
 */
package app.ui.mutation

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import app.ui.mutation.MutationReport.MutationStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class MutationRunTest {
    @Test
    fun checkOnTwoDevicesFinishesWithCountsThatFollowTheFlowAndTheApp() = runComposeUiTest {
        val ws = TestWorkspace()
        showApp(ws)
        ws.action.openRun("login.flow")
        // Selecting the iPhone adds a second device, so each count below is twice the per-device
        // figure.
        onNodeWithText("iPhone 15 · iOS").performClick()
        onNodeWithTag("mutation.form.start").performClick()
        await { ws.action.report().value?.status == MutationStatus.FINISHED }
        // Per device: caught title ×2, login hide and dropped tap, greeting ×2; survived email ×2,
        // login text, help ×2, settings ×3; the locked banner ×2 can't be broken.
        onNodeWithText("✓ 12").assertExists()
        onNodeWithText("✗ 16").assertExists()
        // The 2 breaks per device that could not be applied are counted as unknown.
        onNodeWithText("? 4").assertExists()
        onNodeWithText("Mutation", substring = false).assertExists()
        // The strength excludes unknown breaks and is rounded down. 12 caught of 12 + 16 judged is
        // about 42.9%, shown as 42%.
        assertEquals(2, onAllNodesWithText("42%").fetchSemanticsNodes().size)
        onNodeWithText("42% · 16 survived").assertExists()
    }

    @Test
    fun hideKeepsTheRunGoingAndTheChipShowsItAgain() = runComposeUiTest {
        // A 20 ms step delay lets Hide be clicked before the run ends.
        val ws = TestWorkspace(stepDelayMs = 20)
        showApp(ws)
        ws.action.openRun("login.flow")
        onNodeWithTag("mutation.form.start").performClick()
        onNodeWithText("Hide").performClick()
        onNodeWithTag("mutation.progress").assertDoesNotExist()
        await { ws.action.report().value?.status == MutationStatus.FINISHED }
        onNodeWithTag("mutation.chip").performClick()
        // One device runs 16 breaks: 6 caught, 8 survived and 2 that could not be applied.
        onNodeWithText("16 of 16 breaks").assertExists()
        onNodeWithText("Close").performClick()
        onNodeWithTag("mutation.progress").assertDoesNotExist()
    }

    @Test
    fun stopKeepsTheBreaksFinishedSoFar() = runComposeUiTest {
        val ws = TestWorkspace(stepDelayMs = 30)
        showApp(ws)
        ws.action.openRun("login.flow")
        onNodeWithTag("mutation.form.start").performClick()
        // Waiting for two finished breaks means the stop lands mid-run, which the range check
        // below relies on.
        await { (ws.action.report().value?.completed ?: 0) >= 2 }
        onNodeWithText("Stop, keep results").performClick()
        val stopped = ws.awaitEnd()
        assertEquals(MutationStatus.STOPPED, stopped.status)
        assertTrue(stopped.completed in 2 until stopped.total)
        // Waiting on endedAt ensures the stopped summary is shown before its text is matched.
        await { ws.action.report().value?.endedAt != null }
        onNodeWithText("Stopped · ${stopped.completed} breaks", substring = true).assertExists()
        ws.action.openHistory("login.flow", "Log in", HistoryKind.Mutation)
        await { ws.action.history().value?.loading == false }
        assertEquals(EntryStatus.Stopped, ws.action.history().value!!.checks.single().status)
    }

    @Test
    fun startStaysDisabledOnABadWidth() = runComposeUiTest {
        val ws = TestWorkspace()
        showApp(ws)
        ws.action.openRun("login.flow")
        onNodeWithTag("mutation.form.width").performTextReplacement("abc")
        // Clicking the disabled button must not start anything, so the report stays null.
        onNodeWithTag("mutation.form.start").assertIsNotEnabled().performClick()
        assertNull(ws.action.report().value)
        onNodeWithText("Cancel").performClick()
        // Cancel also clears the form's settings.
        assertNull(ws.action.settings().value)
    }

    @Test
    fun aFailedBaselineShowsItsFailureAndMeasuresNothing() = runComposeUiTest {
        val ws = TestWorkspace()
        // see: Welcome does not count as shown on Login, which shows Welcome back, so the baseline
        // fails at step 1.
        ws.flow("broken.flow", "see: Welcome", "tap: login")
        showApp(ws)
        ws.action.openRun("broken.flow")
        onNodeWithTag("mutation.form.start").performClick()
        await { ws.action.report().value?.status == MutationStatus.FAILED }
        onNodeWithText("Baseline run failed, nothing measured").assertExists()
        onNodeWithText("Step 1 (see: Welcome): \"Welcome\" is not shown on Login").assertExists()
        // A failed baseline schedules no breaks, so the total stays 0.
        assertEquals(0, ws.action.report().value!!.total)
    }
}
