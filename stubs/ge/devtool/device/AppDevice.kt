// Stand-in for a device running the app under test and the flow runner: it plays a flow's steps
// against the screens that app.json describes, with at most one break applied, and draws a plain
// screenshot of each screen reached. The launch options change nothing here: the described app
// keeps no data.
package ge.devtool.device

import app.ui.mutation.BreakKind
import app.ui.mutation.Bounds
import app.ui.mutation.ElementState
import app.ui.mutation.LaunchOptions
import app.ui.mutation.Mutant
import app.ui.mutation.ScreenCapture
import com.google.gson.Gson
import ge.devtool.app.model.ConnectedDevice
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.delay

class ElementSpec(val id: String?, val text: String, val bounds: List<Int>, val opens: String?, val locked: Boolean)

class ScreenSpec(val name: String, val width: Int, val height: Int, val elements: List<ElementSpec>)

class AppSpec(val screens: List<ScreenSpec>)

/** failedStep is 1-based; applied tells whether the break was made on a screen that was shown. */
class FlowRun(val failedStep: Int?, val failure: String?, val screens: List<ScreenCapture>, val applied: Boolean)

class AppDevice(val device: ConnectedDevice, private val app: File, private val stepDelayMs: Long, val options: LaunchOptions) {
    private class Seen(val spec: ScreenSpec, val first: Int, var last: Int) {
        val touched = mutableSetOf<ElementSpec>()
        val checked = mutableSetOf<ElementSpec>()
    }

    /** Steps are "tap: <element id>" and "see: <text>"; the first screen shows at launch (step 0). */
    suspend fun run(steps: List<String>, mutant: Mutant?, shots: File?, width: Int, height: Int, onStep: (Int) -> Unit = {}): FlowRun {
        val spec = Gson().fromJson(app.readText(), AppSpec::class.java)
        val seen = LinkedHashMap<String, Seen>()
        var applied = false
        fun targeted(screen: ScreenSpec, e: ElementSpec) =
            mutant != null && !e.locked && mutant.site.screen == screen.name && (mutant.site.elementId ?: mutant.site.text) == (e.id ?: e.text)
        fun show(screen: ScreenSpec, step: Int) {
            seen.getOrPut(screen.name) { Seen(screen, step, step) }.last = step
            if (screen.elements.any { targeted(screen, it) }) applied = true
        }
        var screen = spec.screens.first()
        show(screen, 0)
        for ((i, step) in steps.withIndex()) {
            delay(stepDelayMs)
            onStep(i + 1)
            val verb = step.substringBefore(":").trim()
            val arg = step.substringAfter(":", "").trim()
            val now = seen.getValue(screen.name)
            // What the step finds: a hidden element is gone, a changed text reads otherwise.
            val shown = screen.elements.filter { !(targeted(screen, it) && mutant?.operator == BreakKind.HIDE) }
            fun textOf(e: ElementSpec) = if (targeted(screen, e) && mutant?.operator == BreakKind.TEXT) "«${e.text}»" else e.text
            val found = when (verb) {
                "tap" -> shown.firstOrNull { it.id == arg }?.also { now.touched += it }
                "see" -> shown.firstOrNull { textOf(it) == arg }?.also { now.checked += it }
                else -> null
            }
            val failure = when {
                found == null && verb == "tap" -> "no element \"$arg\" on ${screen.name}"
                found == null && verb == "see" -> "\"$arg\" is not shown on ${screen.name}"
                found == null -> "unknown step"
                else -> null
            }
            // A dropped tap opens nothing.
            val opens = found?.opens?.takeUnless { verb != "tap" || targeted(screen, found) && mutant?.operator == BreakKind.DROP_TAP }
            opens?.let { name -> screen = spec.screens.first { it.name == name } }
            now.last = i + 1
            if (failure != null) return FlowRun(i + 1, "Step ${i + 1} ($step): $failure", capture(seen, shots, width, height), applied)
            show(screen, i + 1)
        }
        return FlowRun(null, null, capture(seen, shots, width, height), applied)
    }

    private fun capture(seen: Map<String, Seen>, shots: File?, width: Int, height: Int) = seen.values.map { s ->
        val file = shots?.let { File(it, "${s.spec.name}.png").also { f -> draw(s.spec, f, width, height) } }
        val elements = s.spec.elements.map { e ->
            val (l, t, r, b) = e.bounds
            ElementState(e.id, e.text, Bounds(l, t, r, b), e.opens, e in s.touched, e in s.checked)
        }
        ScreenCapture(s.spec.name, s.spec.width, s.spec.height, file?.absolutePath, elements, s.first, s.last)
    }

    /** Element boxes and texts on a plain background, scaled to width × height. */
    private fun draw(screen: ScreenSpec, file: File, width: Int, height: Int) {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        val sx = width.toDouble() / screen.width
        val sy = height.toDouble() / screen.height
        g.color = Color(0xF2F3F5)
        g.fillRect(0, 0, width, height)
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, (14 * sy).toInt().coerceAtLeast(8))
        for (e in screen.elements) {
            val (l, t, r, b) = e.bounds
            val x = (l * sx).toInt()
            val y = (t * sy).toInt()
            g.color = if (e.opens != null) Color(0xD5D8F7) else Color.WHITE
            g.fillRect(x, y, ((r - l) * sx).toInt(), ((b - t) * sy).toInt())
            g.color = Color(0x8A8F99)
            g.drawRect(x, y, ((r - l) * sx).toInt(), ((b - t) * sy).toInt())
            g.color = Color(0x1D2129)
            g.drawString(e.text, x + (8 * sx).toInt(), y + ((b - t) * sy * 0.62).toInt())
        }
        g.dispose()
        file.parentFile.mkdirs()
        ImageIO.write(image, "png", file)
    }
}
