/*
 * Adapts Controlify's keyboard overlay to a ComposeScreen: characters go straight to
 * controllerChar, while key codes and cursor moves become press-and-release pairs through
 * controllerKey, so the screen sees complete keystrokes.
 */
package org.melmevik.compose.minecraft.compat.controlify

import dev.isxander.controlify.screenop.keyboard.InputTarget
import org.lwjgl.glfw.GLFW
import org.melmevik.compose.minecraft.screen.ComposeScreen

/**
 * Routes Controlify's on-screen keyboard input into the Compose screen beneath it. Key codes are
 * sent as a press followed by a release.
 */
internal class ComposeInputTarget(private val screen: ComposeScreen) : InputTarget {
    override fun supportsCharInput(): Boolean = true

    override fun acceptChar(ch: Char, modifiers: Int): Boolean {
        screen.controllerChar(ch, modifiers)
        return true
    }

    override fun supportsKeyCodeInput(): Boolean = true

    override fun acceptKeyCode(keycode: Int, scancode: Int, modifiers: Int): Boolean {
        // Only the keycode and modifiers reach the screen; the scancode is not passed on.
        screen.controllerKey(keycode, pressed = true, mods = modifiers)
        screen.controllerKey(keycode, pressed = false, mods = modifiers)
        return true
    }

    override fun supportsCursorMovement(): Boolean = true

    override fun moveCursor(amount: Int): Boolean {
        // Each unit of amount becomes one arrow keystroke, so -3 sends three Left press/release
        // pairs and 0 sends none but still returns true.
        val keycode = if (amount < 0) GLFW.GLFW_KEY_LEFT else GLFW.GLFW_KEY_RIGHT
        repeat(kotlin.math.abs(amount)) {
            screen.controllerKey(keycode, pressed = true)
            screen.controllerKey(keycode, pressed = false)
        }
        return true
    }
}
