package org.melmevik.compose.minecraft.compat.controlify

import androidx.compose.ui.geometry.Rect
import dev.isxander.controlify.controller.ControllerEntity
import dev.isxander.controlify.screenop.keyboard.KeyboardLayouts
import dev.isxander.controlify.screenop.keyboard.KeyboardOverlayScreen
import kotlin.jvm.Volatile
import kotlin.math.roundToInt
import net.minecraft.class_8030
import org.apache.logging.log4j.LogManager
import org.melmevik.compose.host.HostErrors
import org.melmevik.compose.minecraft.screen.ComposeScreen

/**
 * Opens Controlify's on-screen keyboard over a [ComposeScreen]. A Controlify version without the
 * needed API costs only the keyboard, never the screen.
 *
 * The keyboard is docked along the bottom edge: [ComposeScreen.keyboardDocked] receives its rect
 * in scene pixels and [ComposeInputTarget] receives its keys.
 */
internal object ComposeKeyboard {

    private val LOGGER = LogManager.getLogger("PolyCompose/Controlify")

    /** Set once the installed Controlify version turns out to be incompatible. */
    @Volatile private var broken = false

    /** Best-effort: false when there is nothing to type into, the keyboard failed, or the version is incompatible. */
    fun tryOpen(screen: ComposeScreen, controller: ControllerEntity): Boolean {
        // Once marked broken, later calls fail fast without touching the Controlify API.
        if (broken) return false
        return try {
            open(screen, controller)
        } catch (e: LinkageError) {
            // A linkage failure means this Controlify version lacks the API, so it is not retried.
            // Runtime errors leave broken unset, so the next call tries again.
            broken = true
            HostErrors.warn("The on-screen keyboard is unavailable with this Controlify version", e, LOGGER)
            false
        } catch (e: RuntimeException) {
            HostErrors.warn("Could not open the on-screen keyboard", e, LOGGER)
            false
        }
    }

    private fun open(screen: ComposeScreen, controller: ControllerEntity): Boolean {
        // Nothing to type into.
        if (screen.controllerTextField() == null) return false
        // Returns true when the user has disabled the on-screen keyboard: the request counts as
        // handled, but nothing is shown.
        if (!controller.settings().generic.keyboard.showOnScreenKeyboard) return true

        // Each time Controlify positions the keyboard, the screen is told its rect converted to
        // scene pixels.
        val positioner = KeyboardOverlayScreen.KeyboardPositioner { width, height ->
            dock(width, height).also { screen.keyboardDocked(toScene(screen, it)) }
        }
        val overlay = KeyboardOverlayScreen(screen, KeyboardLayouts.simple(), ComposeInputTarget(screen), positioner)
        screen.showBehind(overlay)
        return true
    }

    /** Docked along the bottom edge and centred, in the GUI units the positioner works in. */
    private fun dock(width: Int, height: Int): class_8030 {
        // Worked example for 400×240: the margin is 12, reserved is 30, the height is 91, raised
        // to 96, and the width is 376. That gives a rect at (12, 140) of size 376×96.
        val margin = (width * SIDE_RATIO).roundToInt().coerceIn(MIN_SIDE, MAX_SIDE)
        // Leave room above the keyboard.
        val reserved = BOTTOM + 26f.roundToInt()
        // The height limit wins over MIN_HEIGHT: at height 100 the 96 is cut to 70. Heights of 30
        // or less yield 1.
        val keyboardHeight = (height * HEIGHT_RATIO).roundToInt()
            .coerceIn(MIN_HEIGHT, MAX_HEIGHT).coerceAtMost(height - reserved).coerceAtLeast(1)
        val keyboardWidth = (width - margin * 2).coerceAtMost(MAX_WIDTH).coerceAtLeast(1)
        return class_8030(
            (width - keyboardWidth) / 2,
            height - keyboardHeight - BOTTOM,
            keyboardWidth,
            keyboardHeight,
        )
    }

    // GUI units → scene px.
    private fun toScene(screen: ComposeScreen, rect: class_8030): Rect {
        // Each coordinate is divided by the scale; at a scale of 2, every value halves.
        val scale = screen.guiUnitsPerScenePixel
        return Rect(
            rect.method_49620() / scale,
            rect.method_49618() / scale,
            rect.method_49621() / scale,
            rect.method_49619() / scale,
        )
    }

    private const val HEIGHT_RATIO = 0.38f
    private const val MIN_HEIGHT = 96
    private const val MAX_HEIGHT = 190
    private const val MAX_WIDTH = 560
    private const val SIDE_RATIO = 0.03f
    private const val MIN_SIDE = 4
    private const val MAX_SIDE = 16
    private const val BOTTOM = 4
}
