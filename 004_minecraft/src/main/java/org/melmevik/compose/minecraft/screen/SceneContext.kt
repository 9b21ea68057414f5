package org.melmevik.compose.minecraft.screen

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.ViewConfiguration
import kotlinx.coroutines.awaitCancellation
import org.melmevik.compose.minecraft.platform.TextInput

/**
 * A [ScenePlatformContext] that supplies a density-scaled [ViewConfiguration] and keeps text input
 * running while an input session is open, the scene is showing and the context isn't closed.
 */
@OptIn(InternalComposeUiApi::class)
class SceneContext(
    private val isShowing: () -> Boolean,
    density: () -> Float,
) : ScenePlatformContext() {
    override val viewConfiguration: ViewConfiguration = ScaledViewConfiguration(density)

    private var sessions = 0
    private var inputActive = false
    private var closed = false

    /** Counts as an open input session until the request is cancelled. */
    override suspend fun startInputMethod(request: PlatformTextInputMethodRequest): Nothing {
        // The counter covers overlapping requests, so input stays on until the last one is
        // cancelled.
        sessions++
        sync()
        try {
            awaitCancellation()
        } finally {
            // This runs in finally, which also executes when the request is cancelled, so the
            // count never leaks upward.
            sessions--
            sync()
        }
    }

    fun sync() {
        val wanted = !closed && sessions > 0 && isShowing()
        // TextInput is only called when the wanted state changes, so repeated sync() calls never
        // start or stop it twice.
        if (wanted == inputActive) return
        inputActive = wanted
        if (wanted) TextInput.start(this) else TextInput.stop(this)
    }

    fun close() {
        // Nothing resets closed, so after this sync() can only stop input, never start it.
        closed = true
        sync()
    }
}
