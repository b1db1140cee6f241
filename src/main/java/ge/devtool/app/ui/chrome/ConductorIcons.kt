package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A placeholder icon: a solid tinted square with its glyph. */
class IconDef(val glyph: String)

object ConductorIcons {
    val close = IconDef("×")
}

// Named for CloseIconComposables.java, which calls it with a boxed tint.
@JvmName("Icon_PP81a7o")
@Composable
fun Icon(icon: IconDef, modifier: Modifier = Modifier, size: Dp, tint: Color?, contentDescription: String? = null) {
    Box(modifier.size(size).background(tint ?: ConductorChromeTokens.textMuted, RoundedCornerShape(2.dp)), Alignment.Center) {
        Text(icon.glyph, color = ConductorChromeTokens.bg0, fontSize = (size.value * 0.9f).sp)
    }
}

/** Boxes a raw colour value for Java callers. */
@JvmName("boxColor")
fun boxColor(value: Long): Color? = Color(value.toULong())
