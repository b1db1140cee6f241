/*
 * Shows one coverage group at a time, driven by three pieces of state: the selected group key, the
 * picked entry id and the set of visible outcomes. The chip row edits the visible set, the step
 * list changes the group key, and the screenshot sets the picked entry. The details sidebar shows
 * whichever entry is resolved as the overlay.
 */
package app.ui.mutation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.uiId

private val MaxContentWidth = 1120.dp

private val SidebarWidth = 280.dp

/**
 * A fixed row height gives the screenshot and sidebar a bound for their fillMaxHeight modifiers.
 */
private val RowHeight = 600.dp

/**
 * Coverage dialog for a list of groups: outcome filter chips on top, then a step list to switch
 * between the groups, the selected group's screenshot with its entries overlaid, and the details
 * of the picked entry.
 */
@Composable
fun CoverageScreen(
    groups: List<CoverageGroup>,
    initialKey: String,
    onClose: () -> Unit,
    onAction: (suspend (CoverageAction) -> Result<Unit>)?,
) {
    // Keyed on initialKey, so a new key from the caller resets the selection.
    var selectedKey by remember(initialKey) { mutableStateOf(initialKey) }
    // An unknown key gives -1 from indexOfFirst, which falls back to the first group.
    val current = groups.indexOfFirst { it.key == selectedKey }.coerceAtLeast(0)
    // Keyed on selectedKey, so switching groups clears the picked entry.
    var selected by remember(selectedKey) { mutableStateOf<String?>(null) }
    // Not keyed, so the outcome filter carries over when switching groups.
    var shown by remember { mutableStateOf(CoverageFilter.coverage().toSet()) }
    // With an empty group list, nothing is drawn.
    val group = groups.getOrNull(current) ?: return
    val section = group.section
    // A picked entry wins even if its outcome is hidden. Otherwise the first entry with a shown
    // outcome is used, or null if none has one.
    val overlay = section.entries.firstOrNull { it.id == selected } ?: section.entries.firstOrNull { it.outcome in shown }

    ModalDialog(
        title = "Coverage · ${group.name}",
        subtitle = "Reached by " + group.reachedBy.joinToString(", "),
        maxContentWidth = MaxContentWidth,
        onClose = onClose,
        closeBar = {
            Row(verticalAlignment = Alignment.Top) {
                // The weighted spacer pushes Close to the right edge.
                Box(Modifier.weight(1f))
                PrimaryActionButton(
                    label = "Close",
                    onClick = onClose,
                )
            }
        },
        modifier = Modifier.uiId("coverage.project.screen"),
    ) {
        // Each click toggles one outcome; for example, with shown {A, B}, clicking A leaves {B}.
        OutcomeChips(
            outcomes = CoverageFilter.coverage(),
            entries = section.entries,
            selected = shown,
            notCounted = !group.isCovered,
            onOutcome = { filter -> shown = if (filter in shown) shown - filter else shown + filter },
        )
        Row(
            modifier = Modifier.fillMaxWidth().height(RowHeight),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The list shows every group's section, labelled with the label of its group.
            val labels = remember(groups) { groups.associate { it.section.id.key to it.name } }
            // Sections keep the group order, so the index from onSelect maps straight back through
            // groups[i].
            val sections = groups.map { it.section }
            StepList(
                steps = sections,
                screenshotDir = null,
                selectedIndex = current,
                label = { s -> labels[s.id.key].orEmpty() },
                onSelect = { i -> selectedKey = groups[i].key },
            )
            StepScreenshot(
                step = section,
                screenshotDir = null,
                visibleFilters = shown,
                selectedElement = overlay?.id,
                onSelectElement = { selected = it.id() },
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            // The overlay entry fills the sidebar, and only the ignore action is wired to
            // onAction.
            MutantDetails(
                entry = overlay,
                onIgnore = onAction,
                onFix = null,
                modifier = Modifier.width(SidebarWidth).fillMaxHeight(),
            )
        }
    }
}
