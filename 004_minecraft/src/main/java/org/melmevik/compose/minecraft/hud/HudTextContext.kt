package org.melmevik.compose.minecraft.hud

import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.ViewConfiguration
import kotlinx.coroutines.awaitCancellation
import net.minecraft.class_408
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.platform.TextInput
import org.melmevik.compose.minecraft.screen.ScaledViewConfiguration
import org.melmevik.compose.minecraft.screen.ScenePlatformContext

/**
 * Platform context of a HUD scene, a subclass of [ScenePlatformContext].
 *
 * Each focused text widget holds a [startInputMethod] session open until it is cancelled; [sync]
 * starts or stops [TextInput] so that text input is only active while the layer routes input, at
 * least one session is open and the current screen is not a [class_408].
 *
 * While [sessions] is zero and no input is active, [sync] does nothing.
 */
class HudTextContext : ScenePlatformContext() {
    /** Number of open [startInputMethod] sessions. */
    var sessions = 0
        private set

    private var inputActive = false

    /**
     * Set by the scene before each sync; viewConfiguration reads it through a lambda, so a change
     * applies without rebuilding the configuration.
     */
    var density = 1f

    /** View configuration scaled by the current [density]. */
    override val viewConfiguration: ViewConfiguration = ScaledViewConfiguration { density }

    override val isClearFocusOnMouseDownEnabled get() = true

    override suspend fun startInputMethod(request: PlatformTextInputMethodRequest): Nothing {
        // Counted before suspending and decremented in finally, so a cancelled session always
        // gives its slot back and the count never drifts.
        sessions++
        try {
            awaitCancellation() // the session ends only when it is cancelled
        } finally {
            sessions--
        }
    }

    /**
     * Starts or stops text input for this context so it matches whether input is [allowed] and a
     * session is open.
     */
    fun sync(allowed: Boolean) {
        if (!inputActive && sessions == 0) return // neither wanted nor active
        val wanted = allowed && sessions > 0 &&
            // no text input while a class_408 screen is open; a failing lookup counts as no screen
            when (runCatching { McScreens.current() }.getOrNull()) {
                is class_408 -> false
                else -> true
            }
        // Only transitions reach TextInput, so repeated calls with the same outcome never start or
        // stop it twice.
        if (wanted == inputActive) return
        inputActive = wanted
        if (wanted) TextInput.start(this) else TextInput.stop(this)
    }
}
