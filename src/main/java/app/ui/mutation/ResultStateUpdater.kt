/*
 * Runs a suspending action, stores a success or failure message in Compose state, then clears the
 * busy flag.
 */
package app.ui.mutation

import androidx.compose.runtime.MutableState

internal class ResultStateUpdater(
    private val action: suspend () -> Result<Unit>,
    private val successMessage: String,
    private val failureMessage: String,
    private val message: MutableState<String?>,
    private val busy: MutableState<Boolean>
) {
    suspend fun runSuspend() {
        action()
            .onSuccess { message.value = successMessage }
            .onFailure { error ->
                message.value = "$failureMessage: ${error.message}"
            }
        // Cleared after either Result outcome, but an exception thrown by action instead of
        // returned skips this line.
        busy.value = false
    }
}
