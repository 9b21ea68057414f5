/*
 * Maps GLFW key codes to AWT key codes and serves as the fallback for
 * MinecraftKeyboardAdapter.toAwtKeyCode. It also reports which keys belong to the numpad. toAwt is
 * a single when with per-key cases and two offset ranges. isNumpad feeds the location choice in
 * MinecraftKeyboardAdapter.keyLocation.
 */
package org.melmevik.compose.minecraft.screen

import androidx.compose.runtime.internal.StabilityInferred
import java.awt.event.KeyEvent
import org.lwjgl.glfw.GLFW

// Translates GLFW key codes into AWT key codes.
@StabilityInferred(parameters = 1)
object GlfwKeyTable {
    /**
     * The F13..F24 range converts by offset, which needs both code tables to run in the same
     * order: GLFW F15 gives VK_F13 + 2, which is VK_F15.
     */
    private const val F13: Int = GLFW.GLFW_KEY_F13
    private const val F24: Int = GLFW.GLFW_KEY_F24
    /**
     * Keypad digits use the same offset scheme, so KP_7 gives VK_NUMPAD0 + 7.
     */
    private const val KP_0: Int = GLFW.GLFW_KEY_KP_0
    private const val KP_9: Int = GLFW.GLFW_KEY_KP_9

    // Punctuation, lock, function and keypad keys; anything else maps to VK_UNDEFINED.
    fun toAwt(key: Int): Int = when (key) {
        GLFW.GLFW_KEY_APOSTROPHE -> KeyEvent.VK_QUOTE
        GLFW.GLFW_KEY_SPACE -> KeyEvent.VK_SPACE
        GLFW.GLFW_KEY_COMMA -> KeyEvent.VK_COMMA
        GLFW.GLFW_KEY_MINUS -> KeyEvent.VK_MINUS
        GLFW.GLFW_KEY_PERIOD -> KeyEvent.VK_PERIOD
        GLFW.GLFW_KEY_SLASH -> KeyEvent.VK_SLASH
        GLFW.GLFW_KEY_SEMICOLON -> KeyEvent.VK_SEMICOLON
        GLFW.GLFW_KEY_EQUAL -> KeyEvent.VK_EQUALS
        GLFW.GLFW_KEY_LEFT_BRACKET -> KeyEvent.VK_OPEN_BRACKET
        GLFW.GLFW_KEY_BACKSLASH -> KeyEvent.VK_BACK_SLASH
        GLFW.GLFW_KEY_RIGHT_BRACKET -> KeyEvent.VK_CLOSE_BRACKET
        GLFW.GLFW_KEY_GRAVE_ACCENT -> KeyEvent.VK_BACK_QUOTE
        GLFW.GLFW_KEY_SCROLL_LOCK -> KeyEvent.VK_SCROLL_LOCK
        GLFW.GLFW_KEY_NUM_LOCK -> KeyEvent.VK_NUM_LOCK
        GLFW.GLFW_KEY_PRINT_SCREEN -> KeyEvent.VK_PRINTSCREEN
        GLFW.GLFW_KEY_PAUSE -> KeyEvent.VK_PAUSE
        GLFW.GLFW_KEY_MENU -> KeyEvent.VK_CONTEXT_MENU
        in F13..F24 -> KeyEvent.VK_F13 + (key - F13)
        in KP_0..KP_9 -> KeyEvent.VK_NUMPAD0 + (key - KP_0)
        GLFW.GLFW_KEY_KP_DECIMAL -> KeyEvent.VK_DECIMAL
        GLFW.GLFW_KEY_KP_DIVIDE -> KeyEvent.VK_DIVIDE
        GLFW.GLFW_KEY_KP_MULTIPLY -> KeyEvent.VK_MULTIPLY
        GLFW.GLFW_KEY_KP_SUBTRACT -> KeyEvent.VK_SUBTRACT
        GLFW.GLFW_KEY_KP_ADD -> KeyEvent.VK_ADD
        GLFW.GLFW_KEY_KP_ENTER -> KeyEvent.VK_ENTER
        // This key shares VK_EQUALS with the main-row key, just as KP_ENTER shares VK_ENTER, so
        // only the numpad location tells them apart.
        GLFW.GLFW_KEY_KP_EQUAL -> KeyEvent.VK_EQUALS
        else -> KeyEvent.VK_UNDEFINED
    }

    /**
     * True for NUM_LOCK and for the contiguous GLFW run from KP_0 up to KP_EQUAL, which also holds
     * the decimal, operator and enter keys.
     */
    fun isNumpad(key: Int): Boolean =
        key == GLFW.GLFW_KEY_NUM_LOCK || key in KP_0..GLFW.GLFW_KEY_KP_EQUAL
}
