/*
 * Pointer input handler that calls the given callback on each tap detected, for use in Compose
 * pointer input modifiers.
 */
package app.ui.mutation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapActionHandler(
    private val action: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { action() }
    }
}
