/*
 * Names the platform's monospace family as the app's mono font.
 */
package ge.devtool.app.ui

import androidx.compose.ui.text.font.FontFamily

object AppFonts {
    val mono: FontFamily = FontFamily.Monospace
}
