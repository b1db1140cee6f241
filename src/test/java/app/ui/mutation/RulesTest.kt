/*
 * Tests the mutation screens' pure rules: how coverage groups are sorted, the summary and progress
 * texts, which layout a report gets, when the run form is ready, delta labels and how device names
 * are joined. The private builders make the fixtures. group sets how many of a screen's entries
 * are checked, target sets how many breaks were caught or survived, and report wraps targets in a
 * finished report. Each test then calls one rule and compares its exact output.
 */
package app.ui.mutation

import app.ui.mutation.MutationReport.MutationStatus
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The one device shared by the tests; the form test uses it both as the selected device and as the
 * connected list.
 */
private val pixel = ConnectedDevice("emulator-5554", "Pixel 7", DevicePlatform.ANDROID, "Android 14")

private fun group(name: String, order: Int, checked: Int, total: Int): CoverageGroup {
    // The first `checked` entries are CHECKED and the rest NOT_TOUCHED, so group("cart", 2, 1, 4)
    // has 1 of 4 checked. A total of 0 gives an empty section, as for "About".
    val entries = (0 until total).map {
        CoverageEntry("e$it", if (it < checked) CoverageFilter.CHECKED else CoverageFilter.NOT_TOUCHED, "", "", Bounds(0, 0, 1, 1))
    }
    val section = CoverageSection(SectionId(name), entries, true, ScreenCapture(name, 10, 10, null, emptyList(), 0, 0))
    return CoverageGroup(name, name, order, section, emptyList())
}

/**
 * All results carry the same HIDE mutant on the Login title; only their outcome differs.
 */
private fun target(name: String, caught: Int, survived: Int, details: List<String> = emptyList()): CheckTarget {
    fun result(outcome: BreakOutcome) = BreakResult(
        BreakCheck(outcome, Execution(true), Mutant(BreakKind.HIDE, Site("Login", "title", "Welcome"))), StepEvent(0, "launch", null))
    // Caught results come first, then Survived, so target("Pixel 7", 4, 1) has 5 breaks with 4
    // caught.
    val breaks = List(caught) { result(BreakOutcome.Caught) } + List(survived) { result(BreakOutcome.Survived) }
    return CheckTarget(name, name, DevicePlatform.ANDROID, details, "login.flow", 3, breaks = breaks)
}

/**
 * isCoverage decides which layout forReport picks.
 */
private fun report(targets: List<CheckTarget>, isCoverage: Boolean = false) =
    MutationReport("r", "login.flow", "Login", MutationStatus.FINISHED, 0, targets, isCoverage = isCoverage)

class RulesTest {
    @Test
    fun sortOrdersPutUncoveredFirstThenFollowFlowOrderOrName() {
        // Checked counts: login 3/4, Home 0/4, cart 1/4, About 0/0, settings 1/4.
        val groups = listOf(group("login", 0, 3, 4), group("Home", 1, 0, 4), group("cart", 2, 1, 4), group("About", 3, 0, 0), group("settings", 4, 1, 4))
        // Uncovered first (no count sorts last among them), then by count, ties by flow order.
        assertEquals(listOf("Home", "About", "cart", "settings", "login"), SortOrder.LOWEST.sort(groups).map { it.name })
        // FLOW goes by each group's order, so the reversed input still comes out as orders 0 to 4.
        assertEquals(listOf("login", "Home", "cart", "About", "settings"), SortOrder.FLOW.sort(groups.reversed()).map { it.name })
        // Names compare without regard to case, so "cart" sits between "About" and "Home".
        assertEquals(listOf("About", "cart", "Home", "login", "settings"), SortOrder.NAME.sort(groups).map { it.name })
    }

    @Test
    fun coverageSummaryTexts() {
        // With no report, only the general description is shown.
        assertEquals("Each unit's latest run with coverage or strength check", CoverageSummary.describeReport(null))
        val report = CoverageReport(emptyList(), listOf(group("a", 0, 1, 2), group("b", 1, 0, 2)), 1)
        // The screen count comes from the groups (2), and the unit count from the last argument
        // (1).
        assertEquals("2 screens across 1 unit · each unit's latest run with coverage or strength check", CoverageSummary.describeReport(report))
        // A nonzero count left gives the running text, whatever units are listed.
        assertEquals("Running with coverage · 2 left", CoverageSummary.describeUnits(listOf(UnitEntry("a", "A")), 2))
        assertEquals("Every unit has coverage.", CoverageSummary.describeUnits(emptyList(), 0))
        assertEquals("1 unit has no coverage yet: A", CoverageSummary.describeUnits(listOf(UnitEntry("a", "A")), 0))
        assertEquals("2 units have no coverage yet: A, B", CoverageSummary.describeUnits(listOf(UnitEntry("a", "A"), UnitEntry("b", "B")), 0))
    }

    @Test
    fun progressTexts() {
        // "reached" adds checked and partial: 3 + 2 = 5.
        val summary = CheckSummary(checked = 3, partial = 2, total = 10)
        assertEquals("3 of 10 checked · 5 reached", ProgressTextFormatter.checkedSummary(summary))
        assertEquals("3 of 10 · 5 reached", ProgressTextFormatter.progressSummary(summary))
        // 3 of 10 gives 30%.
        assertEquals("30%", ProgressTextFormatter.formatPercent(summary))
        assertEquals("—", ProgressTextFormatter.formatPercent(null))
        // A zero total gives the dash, as null does, so nothing is divided by zero.
        assertEquals("—", ProgressTextFormatter.formatPercent(CheckSummary(0, 0, 0)))
    }

    @Test
    fun reportLayoutFollowsTheKindOfReport() {
        val coverage = ReportLayout.forReport(report(emptyList(), isCoverage = true), allowFix = true)
        // A coverage report is titled "Coverage · …" and gets the report filters.
        assertEquals(ReportLayout("Coverage · Login", false, true, false, CoverageFilter.report()), coverage)
        val check = ReportLayout.forReport(report(emptyList()), allowFix = true)
        // A check report is titled "Report · …" and gets the coverage filters.
        assertEquals(ReportLayout("Report · Login", true, false, true, CoverageFilter.coverage()), check)
        assertFalse(ReportLayout.forReport(report(emptyList()), allowFix = false).applyFix)
    }

    @Test
    fun formIsReadyOnlyWithDeviceItemSizeAndFlag() {
        val devices = listOf(pixel)
        // The form starts ready: a 360×640 size, the first flag on and the pixel selected.
        val state = ReportFormState(CaptureSettings(360, 640, isFirstFlag = true, isSecondFlag = false), pixel, 3)
        assertTrue(state.isReadyToRun(devices))
        assertFalse(state.isReadyToRun(emptyList()))
        // Every item starts selected, so toggleAll clears them and the form is no longer ready.
        state.toggleAll()
        assertFalse(state.isReadyToRun(devices))
        state.toggleIndex(1)
        assertEquals(setOf(1), state.selectedIndices)
        assertTrue(state.isReadyToRun(devices))
        // Width text that is not a number makes the form not ready, and buildSettings keeps the
        // last good width of 360.
        state.widthText = "abc"
        assertFalse(state.isReadyToRun(devices))
        assertEquals(360, state.buildSettings().width)
        state.widthText = "0"
        assertFalse(state.isReadyToRun(devices))
        state.widthText = "720"
        assertEquals(720, state.buildSettings().width)
        state.heightText = "0"
        assertFalse(state.isReadyToRun(devices))
        assertEquals(640, state.buildSettings().height)
        state.settings = state.settings.copy(isFirstFlag = false)
        assertFalse(state.isReadyToRun(devices))
        // Toggling the selected serial drops the pixel, so the run config has no devices.
        state.toggleSerial(pixel.serial)
        assertTrue(state.buildRunConfig(devices).devices.isEmpty())
        // A platform with no config of its own gets the default launch options.
        assertEquals(LaunchOptions.DEFAULT, state.getPlatformConfig(DevicePlatform.IOS))
    }

    @Test
    fun deltaLabelShowsTheGapAndItsDirection() {
        // The arrow points from the second value to the first: 80 against 60 is ▲20.
        assertEquals("▲20", deltaLabel(80, 60))
        assertEquals("▼20", deltaLabel(60, 80))
        assertEquals("", deltaLabel(60, 60))
        assertEquals("", deltaLabel(60, null))
    }

    @Test
    fun deviceNamesUseDetailsWhereNamesRepeat() {
        // A report with no targets gives null rather than an empty string.
        assertNull(joinDeviceNames(HistoryEntry(report(emptyList()))))
        val distinct = HistoryEntry(report(listOf(target("Pixel 7", 4, 1), target("iPhone 15", 0, 0))))
        // Pixel 7 caught 4 of 5 breaks, giving 80%; iPhone 15 had no breaks, giving n/a.
        assertEquals("Pixel 7 80% · iPhone 15 n/a", joinDeviceNames(distinct))
        val repeated = HistoryEntry(report(listOf(target("Pixel", 1, 1, listOf("Android 14")), target("Pixel", 1, 0))))
        // Both targets are named "Pixel". The one with details is shown by its details (1 of 2,
        // 50%), and the one without keeps its name (1 of 1, 100%).
        assertEquals("Android 14 50% · Pixel 100%", joinDeviceNames(repeated))
    }
}
