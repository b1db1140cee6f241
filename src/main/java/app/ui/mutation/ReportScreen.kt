/*
 * Draws a report's steps two ways: as a scrollable column of thumbnail cards, and as one full
 * screenshot with clickable element outlines tinted by coverage status. Both views get the step's
 * baseline image from loadScreenshot, which reads it on the IO dispatcher and holds null until it
 * loads, or for good when the file is missing or can't be decoded. Element rectangles use the
 * baseline's pixel space and are scaled by the same factor as the image, so the outlines stay
 * aligned with it. The caller owns selection state and learns of clicks only through the onSelect
 * and onSelectElement callbacks.
 */
package app.ui.mutation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val ListWidth = 140.dp
private val PreviewSize = 110.dp

/**
 * A range label only when the last step is after the first: first 3, last 5 gives "steps 3–5",
 * while first 4, last 4 (or a last below the first) gives "step 4".
 */
fun ReportScreen.stepsLabel(): String =
    if (lastStep() > firstStep()) "steps ${firstStep()}–${lastStep()}" else "step ${firstStep()}"

// ─── Vertical list of steps (preview + caption) ───

@Composable
fun StepList(
    steps: List<ReportScreen>,
    screenshotDir: File?,
    selectedIndex: Int,
    label: (ReportScreen) -> String = ReportScreen::stepsLabel,
    onSelect: (Int) -> Unit,
) {
    Column(
        Modifier.width(ListWidth).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        steps.forEachIndexed { idx, step ->
            val image = loadScreenshot(step, screenshotDir)
            val active = idx == selectedIndex
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .border(if (active) 2.dp else 1.dp, if (active) ConductorChromeTokens.indigo else ConductorChromeTokens.border, RoundedCornerShape(6.dp))
                    .clickable { onSelect(idx) }
                    .padding(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The width is forced to at least 1 so that a zero-size baseline can't divide by
                // zero; for example, a 1080×2400 baseline gives a ratio of about 2.22 and a
                // 110×244 dp preview.
                val ratio = step.baseline().height().toFloat() / step.baseline().width().coerceAtLeast(1)
                Box(
                    Modifier.size(PreviewSize, PreviewSize * ratio)
                        .background(ConductorChromeTokens.bg0),
                ) {
                    // With no image, the box stays as an empty bg0 placeholder of the same size,
                    // so the card layout doesn't jump when the image arrives.
                    image?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds) }
                }
                // Only SURVIVED counts as a failure here; with 2 survived elements the caption
                // becomes the label plus " · ✗2", in the fail color.
                val statuses = step.elements().groupingBy { it.status() }.eachCount()
                val fails = statuses[CoverageFilter.SURVIVED] ?: 0
                Text(
                    text = label(step) + if (fails > 0) " · ✗$fails" else "",
                    color = if (fails > 0) ConductorChromeTokens.fail else ConductorChromeTokens.textMuted,
                    fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                )
            }
        }
    }
}

// ─── A step's screenshot with all the report's overlays ───

@Composable
fun StepScreenshot(
    step: ReportScreen,
    screenshotDir: File?,
    visibleFilters: Set<CoverageFilter>,
    selectedElement: String?,
    onSelectElement: (CoverageElement) -> Unit,
    modifier: Modifier = Modifier,
) {
    val image = loadScreenshot(step, screenshotDir)
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val realW = step.baseline().width().coerceAtLeast(1)
        val realH = step.baseline().height().coerceAtLeast(1)
        // Fit-inside scaling takes the smaller ratio, so the whole screenshot is always visible;
        // for example, a 1080×2400 baseline in a 540×600 dp area gives min(0.5, 0.25) = 0.25 and a
        // 270×600 dp box.
        val scale = minOf(maxWidth.value / realW, maxHeight.value / realH)
        Box(
            Modifier.size(width = (realW * scale).dp, height = (realH * scale).dp)
                .clip(RoundedCornerShape(10.dp))
                .background(ConductorChromeTokens.bg0),
            contentAlignment = Alignment.TopStart,
        ) {
            if (image != null) {
                Image(image, "Baseline screen", Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
            } else {
                Text("Screenshot not on disk", color = ConductorChromeTokens.textFaint, fontSize = 11.sp, modifier = Modifier.align(Alignment.Center))
            }
            // Reversing makes elements that come earlier in the list be drawn later, so where
            // outlines overlap, the earlier element sits on top and is the one that gets the
            // click.
            step.elements().filter { it.status() in visibleFilters }.asReversed().forEach { entry ->
                val rect = entry.bounds()
                val selected = entry.id() == selectedElement
                // The offset and size use the same scale as the image, so a rect from left 100 to
                // right 300 at scale 0.25 starts at 25 dp and is 50 dp wide.
                Box(
                    Modifier.offset((rect.left() * scale).dp, (rect.top() * scale).dp)
                        .size(width = ((rect.right() - rect.left()) * scale).dp, height = ((rect.bottom() - rect.top()) * scale).dp)
                        .border(if (selected) 3.dp else 2.dp, statusColor(entry.status()), RoundedCornerShape(3.dp))
                        .background(statusColor(entry.status()).copy(alpha = if (selected) 0.22f else 0.08f))
                        .clickable { onSelectElement(entry) },
                )
            }
        }
    }
}

@Composable
fun statusColor(status: CoverageFilter): Color = when (status) {
    CoverageFilter.SURVIVED -> ConductorChromeTokens.fail
    CoverageFilter.UNCHECKED, CoverageFilter.INCONCLUSIVE -> ConductorChromeTokens.warn
    CoverageFilter.NOT_TOUCHED -> ConductorChromeTokens.textMuted
    CoverageFilter.TOUCHED -> ConductorChromeTokens.indigo
    CoverageFilter.CHECKED -> ConductorChromeTokens.teal
    CoverageFilter.CAUGHT -> ConductorChromeTokens.pass
    CoverageFilter.VERIFIED -> ConductorChromeTokens.pass
    CoverageFilter.TOTAL -> ConductorChromeTokens.indigo
    CoverageFilter.PARTIAL -> ConductorChromeTokens.warn
    CoverageFilter.COVERED -> ConductorChromeTokens.teal
    CoverageFilter.UNCOVERED -> ConductorChromeTokens.textMuted
}

@Composable
fun loadScreenshot(step: ReportScreen, baseDir: File?): ImageBitmap? {
    val path = step.baseline().path()
    // Keying on path and baseDir restarts the load whenever either changes, and the value goes
    // back to null in the meantime.
    return produceState<ImageBitmap?>(null, path, baseDir) {
        // The step's baseline screenshot from disk: an absolute path, or one relative to baseDir.
        value = withContext(Dispatchers.IO) {
            // A relative path needs baseDir; if baseDir is null, or the baseline has no path, the
            // file is null and no image is shown.
            val file = path?.let { p -> File(p).takeIf { it.isAbsolute } ?: baseDir?.resolve(p) }
            runCatching {
                // ImageIO.read returns null for formats it can't decode, and runCatching turns
                // read errors into null, so a bad file shows the placeholder instead of crashing.
                file?.takeIf { it.isFile }?.let { ImageIO.read(it)?.toComposeImageBitmap() }
            }.getOrNull()
        }
    }.value
}
