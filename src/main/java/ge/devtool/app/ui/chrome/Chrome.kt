/*
 * Shared controls for the dark chrome. They include a test-tag modifier, a text style with no
 * extra leading, clipboard copy through AWT, two button styles, tone pills, a one-pixel divider
 * and a confirm dialog. PrimaryActionButton and GhostActionButton differ only in the fill and text
 * colours they pass to the private ActionButton. All colours come from ConductorChromeTokens.
 * ConfirmDialog puts ModalDialog inside a focusable centred popup. Cancel and an outside dismiss
 * both call onDismiss, while the affirmative button calls only onConfirm, so closing afterwards is
 * left to the caller.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.ui.mutation.ModalDialog
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** Tags a node with a stable id that tests and tools find it by. */
fun Modifier.uiId(id: String): Modifier = testTag(id)

/**
 * Line height equals font size, so 12.sp text gets 12.sp lines with no added leading.
 */
fun tightTextStyle(fontSize: TextUnit, fontWeight: FontWeight = FontWeight.Normal): TextStyle =
    TextStyle(fontSize = fontSize, fontWeight = fontWeight, lineHeight = fontSize)

fun copyToClipboard(text: String) {
    // The null owner means no callback when another program takes the clipboard. In a headless
    // JVM, AWT's getSystemClipboard throws.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}

@Composable
private fun ActionButton(label: String, modifier: Modifier, enabled: Boolean, fill: Color, content: Color, onClick: () -> Unit) {
    val shape = RoundedCornerShape(6.dp)
    // Modifier order matters here. Alpha dims the whole button to 40% when disabled. The clip
    // comes before the background so the fill follows the rounded shape. clickable comes before
    // padding so the padding is part of the click area.
    Text(
        label,
        modifier = modifier.alpha(if (enabled) 1f else 0.4f).clip(shape).background(fill)
            .border(1.dp, ConductorChromeTokens.border, shape)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 14.dp, vertical = 6.dp),
        color = content,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun PrimaryActionButton(label: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) =
    ActionButton(label, modifier, enabled, ConductorChromeTokens.indigo, Color.White, onClick)

@Composable
fun GhostActionButton(label: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) =
    ActionButton(label, modifier, enabled, ConductorChromeTokens.bg2, ConductorChromeTokens.text, onClick)

enum class PillTone { Pass, Fail, Warn, Indigo }

@Composable
fun Pill(label: String, tone: PillTone) {
    // Each tone picks one colour for the text. The background uses the same colour at 16% alpha.
    val color = when (tone) {
        PillTone.Pass -> ConductorChromeTokens.pass
        PillTone.Fail -> ConductorChromeTokens.fail
        PillTone.Warn -> ConductorChromeTokens.warn
        PillTone.Indigo -> ConductorChromeTokens.indigo
    }
    Text(
        label,
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(color.copy(alpha = 0.16f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

@Composable
fun HDivider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(ConductorChromeTokens.border))
}

@Composable
fun ConfirmDialog(title: String, message: String, affirmativeLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // A popup, so the confirm covers the whole window even when asked from inside another dialog.
    Popup(alignment = Alignment.Center, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        ModalDialog(title, null, 440.dp, onDismiss, {
            // The weighted empty Box takes the spare width, pushing Cancel and the confirm button
            // to the right edge.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.weight(1f))
                GhostActionButton("Cancel", onClick = onDismiss)
                PrimaryActionButton(affirmativeLabel, onClick = onConfirm)
            }
        }) {
            Text(message, color = ConductorChromeTokens.textMuted, fontSize = 12.5.sp)
        }
    }
}
