package org.melmevik.compose.minecraft.compat.controlify

import androidx.compose.ui.geometry.Rect
import dev.isxander.controlify.controller.ControllerEntity
import dev.isxander.controlify.screenop.keyboard.KeyboardLayouts
import dev.isxander.controlify.screenop.keyboard.KeyboardOverlayScreen
import kotlin.math.roundToInt
import net.minecraft.class_8030
import org.apache.logging.log4j.LogManager
import org.melmevik.compose.host.HostErrors
import org.melmevik.compose.minecraft.screen.ComposeScreen

/**
 * Opens Controlify's on-screen keyboard over a polycompose screen.
 *
 * Every reference into the Controlify API sits in one of the methods of this object, so it can only
 * fail when the keyboard is actually opened. [tryOpen] catches such errors, and after a
 * `LinkageError` the keyboard is [broken] for the rest of the session.
 */
internal object ComposeKeyboard {
    private val LOGGER = LogManager.getLogger("PolyCompose/Controlify")

    /** Fraction of the screen height the keys band occupies. */
    private const val HEIGHT_RATIO = 0.38f

    /** Bounds on the band's height, in GUI units. */
    private const val MIN_HEIGHT = 96
    private const val MAX_HEIGHT = 190

    /** Largest width of the keys, centered. */
    private const val MAX_WIDTH = 560

    /** Side margin per side, as a fraction of the screen width. */
    private const val SIDE_RATIO = 0.03f

    private const val MIN_SIDE = 4
    private const val MAX_SIDE = 16

    /** Gap below the keys. */
    private const val BOTTOM = 4

    /** Set on the first `LinkageError`, so a bad build costs one stack trace, not one per open. */
    @Volatile
    private var broken = false

    /**
     * Opens the keyboard for [screen]'s controller text field, unless [controller]'s settings
     * turn the on-screen keyboard off.
     *
     * @return false if there's no text field or the keyboard couldn't be opened; true if it was
     * opened or is turned off.
     */
    fun tryOpen(screen: ComposeScreen, controller: ControllerEntity): Boolean {
        if (broken) return false
        return try {
            open(screen, controller)
        } catch (e: LinkageError) {
            // Set before warning, so later opens return false at once without logging again.
            broken = true
            HostErrors.warn(
                "The on-screen keyboard is unavailable with this Controlify version",
                e,
                LOGGER,
            )
            false
        } catch (e: RuntimeException) {
            HostErrors.warn("Could not open the on-screen keyboard", e, LOGGER)
            false
        }
    }

    private fun open(screen: ComposeScreen, controller: ControllerEntity): Boolean {
        // No editable text field for the controller to type into, so a keyboard would type
        // into nothing.
        if (screen.controllerTextField() == null) return false
        // The on-screen keyboard is turned off in the controller's settings.
        if (!controller.settings().generic.keyboard.showOnScreenKeyboard) return true

        // Dock the keyboard ourselves and tell the screen where it sits.
        val positioner = KeyboardOverlayScreen.KeyboardPositioner { width, height ->
            dock(width, height).also {
                // Reports the docked rect every time the positioner runs.
                screen.keyboardDocked(toScene(screen, it))
            }
        }
        screen.showBehind(
            KeyboardOverlayScreen(
                screen,
                KeyboardLayouts.simple(),
                ComposeInputTarget(screen),
                positioner,
            ),
        )
        return true
    }

    private fun dock(width: Int, height: Int): class_8030 {
        val side = (width * SIDE_RATIO).roundToInt().coerceIn(MIN_SIDE, MAX_SIDE)
        // Height kept free below the keys' band.
        val reserved = BOTTOM + 26f.roundToInt()
        // Height 300 gives 114, inside 96..190. Height 100 gives 38, raised to 96 and then capped
        // at 70. The free-space cap comes after MIN_HEIGHT, so it wins. The floor of 1 keeps the
        // height positive when the screen is 30 units or less.
        val h = (height * HEIGHT_RATIO).roundToInt()
            .coerceIn(MIN_HEIGHT, MAX_HEIGHT)
            .coerceAtMost(height - reserved)
            .coerceAtLeast(1)
        // Width 400 gives side 12 and w 376. Width 1000 gives side 30, clamped to 16, and w 968,
        // capped at 560, so x = 220.
        val w = (width - side * 2).coerceAtMost(MAX_WIDTH).coerceAtLeast(1)
        // The band's bottom edge sits BOTTOM units above the screen's bottom.
        return class_8030((width - w) / 2, height - h - BOTTOM, w, h)
    }

    /** The same rect in scene pixels. */
    private fun toScene(screen: ComposeScreen, rect: class_8030): Rect {
        // Dividing by this converts GUI units into scene pixels.
        val scale = screen.guiUnitsPerScenePixel
        return Rect(
            left = rect.method_49620() / scale,
            top = rect.method_49618() / scale,
            right = rect.method_49621() / scale,
            bottom = rect.method_49619() / scale,
        )
    }
}
