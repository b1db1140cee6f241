/*
 * Tests for the report window opened from the Report chip after a check. They switch platform
 * tabs, screens, filters and the Coverage tab. They also apply a suggested fix and confirm the
 * flow file and the next check change. Ignoring an element is tested the same way: the ignore
 * file, the Coverage counts and the next check's total all reflect it. One test makes the ignore
 * file impossible to write and expects a visible failure. The last test drives
 * BreaksSectionBuilder and action.applyFix directly, with no UI, to see where fixes land.
 */
package app.ui.mutation

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ReportWindowTest {
    /**
     * Runs a check of login.flow on the given number of devices, shows the app, and opens the
     * report through its chip.
     */
    private fun openReport(test: androidx.compose.ui.test.ComposeUiTest, ws: TestWorkspace, devices: Int = 1) = with(test) {
        ws.check("login.flow", devices)
        showApp(ws)
        onNodeWithText("Report").performClick()
        onNodeWithTag("mutation.report").assertExists()
    }

    @Test
    fun reportSwitchesPlatformTabScreenAndEntry() = runComposeUiTest {
        val ws = TestWorkspace()
        openReport(this, ws, devices = 2)
        onNodeWithText("Report · Log in").assertExists()
        onNodeWithText("iOS").performClick()
        onNodeWithText("iPhone 15 · 42%", substring = true).assertExists()
        // The steps 2–3 card is Home, whose greeting entry then shows.
        onNodeWithText("steps 2–3", substring = true).performClick()
        onNodeWithText("\"Hello, Sam\" · greeting").assertExists()
        // With caught breaks hidden, the first shown entry is the banner the app can't change.
        onNodeWithText("✓ Caught 1").performClick()
        onNodeWithText("\"Free shipping today\" · banner").assertExists()
        // Both banner breaks failed to apply, and each one shows this reason inside the report.
        onAllNodes(hasText("the app couldn't apply the break") and hasAnyAncestor(hasTestTag("mutation.report"))).assertCountEquals(2)
        onNodeWithText("Coverage").performClick()
        onNodeWithText("○ Not touched 2").assertExists()
        onNodeWithText("● Verified 1").assertExists()
        onNode(hasText("Close") and hasAnyAncestor(hasTestTag("mutation.report"))).performClick()
        onNodeWithTag("mutation.report").assertDoesNotExist()
    }

    @Test
    fun applyFixAddsTheStepAndTheNextCheckCatchesTheBreak() = runComposeUiTest {
        val ws = TestWorkspace()
        openReport(this, ws)
        // Hiding caught breaks makes the email element the first entry, which offers see: Email as
        // its step.
        onNodeWithText("✓ Caught 1").performClick()
        onNodeWithText("see: Email").assertExists()
        onNodeWithText("Apply fix").performClick()
        // Index 1 is the line right after the # Log in title, since a text check goes at the Login
        // screen's firstStep, 0.
        await { File(ws.dir, "login.flow").readLines().getOrNull(1) == "see: Email" }
        onNodeWithText("Added after step 0: run the check again to see it caught.").assertExists()
        // Another entry and back again: the fix stays done and isn't offered a second time.
        onNodeWithText("✓ Caught 1").performClick()
        onNodeWithText("✓ Caught 1").performClick()
        onNodeWithText("Added after step 0: run the check again to see it caught.").assertExists()
        onNodeWithText("Apply fix").assertDoesNotExist()
        assertEquals(listOf("# Log in", "see: Email", "see: Welcome back", "tap: login", "see: Hello, Sam"), File(ws.dir, "login.flow").readLines())
        val next = ws.check("login.flow")
        // Every break on the email element is caught once the step is in the flow.
        assertTrue(next.breaks.filter { it.check.mutation.site.elementId == "email" }.all { it.outcome == BreakOutcome.Caught })
    }

    @Test
    fun ignoreWritesTheListAndTheNextCheckLeavesTheElementOut() = runComposeUiTest {
        val ws = TestWorkspace()
        openReport(this, ws)
        onNodeWithText("✓ Caught 1").performClick()
        onNodeWithText("Ignore in checks").performClick()
        await { File(ws.dir, "mutation-ignore.json").isFile }
        onNodeWithText("Added the element email to mutation-ignore.json: the next check leaves it out.").assertExists()
        onNodeWithText("Coverage").performClick()
        onNodeWithText("○ Not touched 1").assertExists()
        val next = ws.check("login.flow")
        // Leaving email out removes its 2 breaks, taking the total from 16 to 14.
        assertEquals(14, next.total)
        assertTrue(next.breaks.none { it.check.mutation.site.elementId == "email" })
    }

    @Test
    fun aFailingWriteShowsTheFailure() = runComposeUiTest {
        val ws = TestWorkspace()
        // A folder with the file's name makes the write of the ignore list fail.
        File(ws.dir, "mutation-ignore.json").mkdir()
        openReport(this, ws)
        onNodeWithText("Ignore in checks").performClick()
        // runCatching turns the failed assertion into false, so await keeps polling until the
        // failure text shows.
        await { runCatching { onNodeWithText("Couldn't add it", substring = true).assertExists() }.isSuccess }
    }

    @Test
    fun fixesLandAfterTheirStepAndAStepPastTheFlowFails() = runBlocking {
        val ws = TestWorkspace()
        // Limits the check to dropped taps, so only the logout tap survives.
        val report = ws.check("settings.flow", kinds = listOf(BreakKind.DROP_TAP))
        val target = report.targets.single()
        // Only the dropped logout tap survives: the fix checks the screen it opens, after the tap.
        val logout = BreaksSectionBuilder.build(target).flatMap { it.entries }.single { it.id == "logout" }
        // Step 4 is the Settings screen's lastStep, and Welcome back is the first element of the
        // screen the tap opens.
        assertEquals(CheckEvent(4, "see: Welcome back"), logout.suggestedStep)
        ws.action.applyFix(report, target, logout.suggestedStep!!).getOrThrow()
        // A fix at the flow's last step is appended as the file's final line.
        assertEquals("see: Welcome back", File(ws.dir, "settings.flow").readLines().last())
        assertTrue(ws.check("settings.flow", kinds = listOf(BreakKind.DROP_TAP)).breaks.all { it.outcome == BreakOutcome.Caught })
        val failure = ws.action.applyFix(report, target, CheckEvent(9, "see: x")).exceptionOrNull()
        // A step index past the flow's 5 steps is returned as a failure with this message.
        assertEquals("the flow has only 5 steps", failure?.message)
    }
}
