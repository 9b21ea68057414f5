/*
 * Turns the on-screen keyboard's input into calls on a ComposeScreen: characters go straight
 * through, and key codes and cursor moves become immediate press-and-release pairs. Every method
 * reports the input as accepted.
 */
package org.melmevik.compose.minecraft.compat.controlify

import dev.isxander.controlify.screenop.keyboard.InputTarget
import org.lwjgl.glfw.GLFW
import org.melmevik.compose.minecraft.screen.ComposeScreen

/**
 * Passes the on-screen keyboard's characters, keys and cursor moves on to a [ComposeScreen].
 */
internal class ComposeInputTarget(private val screen: ComposeScreen) : InputTarget {
    override fun supportsCharInput() = true

    override fun acceptChar(ch: Char, modifiers: Int): Boolean {
        screen.controllerChar(ch, modifiers)
        return true
    }

    override fun supportsKeyCodeInput() = true

    override fun acceptKeyCode(keycode: Int, scancode: Int, modifiers: Int): Boolean {
        // Each key is pressed and released at once.
        screen.controllerKey(keycode, true, modifiers)
        screen.controllerKey(keycode, false, modifiers)
        return true
    }

    override fun supportsCursorMovement() = true

    /**
     * The sign picks the arrow key and the size gives the number of taps, so -3 sends three Left
     * taps; 0 sends nothing but still returns true.
     */
    override fun moveCursor(amount: Int): Boolean {
        val key = if (amount < 0) GLFW.GLFW_KEY_LEFT else GLFW.GLFW_KEY_RIGHT
        repeat(kotlin.math.abs(amount)) {
            screen.controllerKey(key, true)
            screen.controllerKey(key, false)
        }
        return true
    }
}
