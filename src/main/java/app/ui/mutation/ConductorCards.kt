/*
 * Draws one clickable card for a CoverageGroup, showing a fixed-height screenshot strip, the group
 * name, a progress row and the reachedBy list. The progress row takes its percent text and bars
 * from the same coverage value, and the section's isCounted flag sets the percent colour and
 * whether a "Not counted" label appears. The whole card calls onClick when tapped.
 */
package app.ui.mutation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/**
 * A fixed height keeps the image strip the same size on every card, whatever the screenshot's
 * aspect ratio.
 */
private val CardImageHeight = 180.dp

/**
 * Clip comes before background and clickable, so the fill and the ripple follow the rounded
 * corners. Padding comes after clickable, so the inner 8dp margin also responds to taps.
 */
@Composable
fun EntryCard(entry: CoverageGroup, onClick: () -> Unit) {
    // Both the percent text and the bars read this one value, so the two never disagree.
    val checkSummary = entry.coverage
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(ConductorChromeTokens.bg2)
            .border(1.dp, ConductorChromeTokens.border, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Image strip — top-aligned, fixed height, scaled to fit.
        val image = loadScreenshot(entry.section, null)
        // The box keeps its fixed height even when there is no image, showing only the bg0 fill,
        // so cards line up in a grid.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(CardImageHeight)
                .clip(RoundedCornerShape(5.dp))
                .background(ConductorChromeTokens.bg0),
            contentAlignment = Alignment.TopStart
        ) {
            if (image != null) {
                // Fit shows the whole screenshot without cropping. Spare space stays as
                // background, with the image pinned to the top-left by its own alignment.
                Image(
                    bitmap = image,
                    contentDescription = null,
                    alignment = Alignment.TopStart,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }

        // Title — single line, ellipsized.
        Text(
            entry.name,
            color = ConductorChromeTokens.text,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // Progress row: bold percent + bars + (Not counted label when not counted).
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Teal marks a counted section and textDim an uncounted one, so the percent colour
            // matches the label at the end of the row.
            Text(
                ProgressTextFormatter.formatPercent(checkSummary),
                color = if (entry.section.isCounted) ConductorChromeTokens.teal else ConductorChromeTokens.textDim,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = AppFonts.mono,
                maxLines = 1
            )
            // The bars have a fixed 60dp width, so their length does not depend on the width of
            // the percent text.
            Bars(checkSummary, width = 60.dp)
            // The weighted spacer takes up the leftover row width, which pushes the optional label
            // to the right edge.
            Spacer(Modifier.weight(1f))
            // This label shows only for uncounted sections, together with the dimmed percent.
            if (!entry.section.isCounted) {
                Text(
                    "Not counted",
                    color = ConductorChromeTokens.textFaint,
                    fontSize = 10.5.sp,
                    maxLines = 1
                )
            }
        }

        // Tag list — comma-joined, single line, ellipsized.
        Text(
            entry.reachedBy.joinToString(", "),
            color = ConductorChromeTokens.textMuted,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
