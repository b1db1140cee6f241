/*
 * Holds the chrome's colours as fixed constants plus a factory for the chip shape. textDim is the
 * one composable getter, so it can be read only during composition. Each read of textDim builds a
 * new Color value.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** The dark chrome's colours and shapes. */
object ConductorChromeTokens {
    val bg0 = Color(0xFF101216)
    val bg1 = Color(0xFF181B21)
    val bg2 = Color(0xFF20242C)
    val bg3 = Color(0xFF2A2F39)
    val border = Color(0xFF343A46)
    val borderStrong = Color(0xFF4A5262)
    val text = Color(0xFFE6E9EF)
    val textMuted = Color(0xFF9AA3B2)
    val textFaint = Color(0xFF6B7384)

    // Read from CloseIconComposables.java as getTextDim(Composer, int).
    val textDim: Color
        /**
         * As a composable getter, it is callable only from composable code. Plain properties like
         * the others are readable anywhere.
         */
        @Composable get() = Color(0xFF7D8596)
    val indigo = Color(0xFF7C83FF)
    val indigoDim = Color(0xFF454BB0)
    val teal = Color(0xFF2EC4B6)
    val pass = Color(0xFF3DD68C)
    val fail = Color(0xFFFF5C5C)
    val warn = Color(0xFFFFB547)
    val amberBg = Color(0xFF3A2E14)
    val redBg = Color(0xFF3A1A1C)
    val redBorder = Color(0xFF7A2E33)
    /**
     * Returns a new 12.dp rounded shape on each call rather than one shared instance.
     */
    fun chipShape(): Shape = RoundedCornerShape(12.dp)
}
