/*
 * Compose UI tests for coverage runs over a TestWorkspace holding login.flow and settings.flow.
 * Each test starts a run either by clicking Run with coverage or by calling vm.runUnits. It then
 * waits with await until records exist and runningFlow is empty. After that it checks the per-flow
 * CheckSummary counts, the order of the screen cards, how ignoring an element shrinks the totals,
 * and that Stop records nothing. Opening the cards with vm.openCards happens only after showApp,
 * so that the card nodes exist when they are queried.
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
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class CoverageTest {
    @Test
    fun runWithCoverageGivesTheCountsOfTheFlowsAndTheApp() = runComposeUiTest {
        val ws = TestWorkspace()
        showApp(ws)
        ws.vm.openCards()
        onNodeWithText("2 units have no coverage yet: Log in, Open settings and log out").assertExists()
        onNodeWithText("Run with coverage").performClick()
        // Two records, one per flow, together with no flow still running, mark the end of the run.
        await { ws.action.records.value.size == 2 && ws.vm.runningFlow.value.isEmpty() }
        val summaries = ws.action.records.value.associate { it.flowId to it.checkSummary }
        // Log in checks the title and the greeting and taps login, of 7 elements on Login and Home.
        assertEquals(CheckSummary(checked = 2, partial = 1, total = 7), summaries["login.flow"])
        // Open settings and log out counts 1 checked and 3 partly covered elements out of 10.
        assertEquals(CheckSummary(checked = 1, partial = 3, total = 10), summaries["settings.flow"])
        await { ws.vm.reportFlow.value?.unitCount == 2 }
        onNodeWithText("checked · 3 of 10 · 6 reached").assertExists()
        // Once both flows have records, the empty-coverage notice seen before the run is replaced
        // by this text.
        onNodeWithText("Every unit has coverage.").assertExists()
        onNodeWithTag("editor.coverageChip").assertExists()
    }

    @Test
    fun sortOrdersOnACoverageRun() = runComposeUiTest {
        val ws = TestWorkspace()
        // The flow checks two texts and taps login. It runs before showApp, so the cards open on
        // finished data.
        ws.flow("coverage.flow", "see: Welcome back", "see: Email", "tap: login")
        ws.vm.runUnits(listOf("coverage.flow"))
        await { ws.action.records.value.isNotEmpty() && ws.vm.runningFlow.value.isEmpty() }
        showApp(ws)
        ws.vm.openCards()
        await { ws.vm.reportFlow.value?.screens?.size == 2 }
        // Order is read from each card name's left edge, so this tests the laid-out positions, not
        // a list.
        fun order() = listOf("Login", "Home").sortedBy { onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left }
        // Home is reached but nothing on it is checked, so it comes first.
        assertEquals(listOf("Home", "Login"), order())
        onNodeWithText("Flow order").performClick()
        assertEquals(listOf("Login", "Home"), order())
        // Sorting by name puts Home before Login alphabetically.
        onNodeWithText("Name").performClick()
        assertEquals(listOf("Home", "Login"), order())
    }

    @Test
    fun aCardOpensItsScreenWhoseIgnoreRefreshesTheCoverage() = runComposeUiTest {
        val ws = TestWorkspace()
        ws.vm.runUnits(listOf("login.flow"))
        await { ws.action.records.value.isNotEmpty() && ws.vm.runningFlow.value.isEmpty() }
        showApp(ws)
        ws.vm.openCards()
        await { ws.vm.reportFlow.value?.screens?.size == 2 }
        onNodeWithText("Home").performClick()
        onNodeWithText("Coverage · Home").assertExists()
        onNodeWithText("\"Hello, Sam\" · greeting").assertExists()
        onNodeWithText("Ignore in checks").performClick()
        // Without the greeting no step acts on Home, so only Login's 4 elements still count.
        await { ws.vm.reportFlow.value?.summary?.total == 4 }
        // The ignore file is a pretty-printed JSON array of element ids, indented by two spaces.
        assertEquals("[\n  \"greeting\"\n]", File(ws.dir, "mutation-ignore.json").readText())
        // The first Close, inside the screen view, returns to the project cards. The second Close
        // shuts the cards.
        onNode(hasText("Close") and hasAnyAncestor(hasTestTag("coverage.project.screen"))).performClick()
        onNodeWithTag("coverage.project").assertExists()
        onNode(hasText("Close") and hasAnyAncestor(hasTestTag("coverage.project"))).performClick()
        onNodeWithTag("coverage.project").assertDoesNotExist()
    }

    @Test
    fun stopEndsTheUnitsStillRunning() = runComposeUiTest {
        // A 300 ms step delay keeps the run going long enough to read the remaining-units text and
        // press Stop.
        val ws = TestWorkspace(stepDelayMs = 300)
        showApp(ws)
        ws.vm.openCards()
        onNodeWithText("Run with coverage").performClick()
        onNodeWithText("Running with coverage · 2 left").assertExists()
        onNodeWithText("Stop").performClick()
        await { ws.vm.runningFlow.value.isEmpty() }
        // A stopped coverage run leaves no records behind.
        assertTrue(ws.action.records.value.isEmpty())
    }
}
