/*
 * Converts GLFW key codes into the AWT key codes and key locations that AWT-style key events need.
 * keyLocation sorts modifier pairs by side and defers to GlfwKeyTable.isNumpad for every other
 * key. isModifier is derived from that location. toAwtKeyCode handles editing, navigation, F1 to
 * F12, modifier, digit and letter keys before falling back to GlfwKeyTable.toAwt.
 */
package org.melmevik.compose.minecraft.screen

import androidx.compose.runtime.internal.StabilityInferred
import java.awt.event.KeyEvent
import org.lwjgl.glfw.GLFW
import org.melmevik.compose.minecraft.platform.McKeys

@StabilityInferred(parameters = 1)
object MinecraftKeyboardAdapter {
    /**
     * For example, RIGHT_CONTROL gives KEY_LOCATION_RIGHT, KP_5 and NUM_LOCK give
     * KEY_LOCATION_NUMPAD, and the letter A gives KEY_LOCATION_STANDARD.
     */
    fun keyLocation(bindingKey: Int): Int = when (bindingKey) {
        GLFW.GLFW_KEY_LEFT_SHIFT,
        GLFW.GLFW_KEY_LEFT_CONTROL,
        GLFW.GLFW_KEY_LEFT_ALT,
        GLFW.GLFW_KEY_LEFT_SUPER,
        -> KeyEvent.KEY_LOCATION_LEFT
        GLFW.GLFW_KEY_RIGHT_SHIFT,
        GLFW.GLFW_KEY_RIGHT_CONTROL,
        GLFW.GLFW_KEY_RIGHT_ALT,
        GLFW.GLFW_KEY_RIGHT_SUPER,
        -> KeyEvent.KEY_LOCATION_RIGHT
        else -> if (GlfwKeyTable.isNumpad(bindingKey)) KeyEvent.KEY_LOCATION_NUMPAD else KeyEvent.KEY_LOCATION_STANDARD
    }

    /**
     * Holds only for the eight left and right shift, control, alt and super keys; caps lock and
     * num lock are not modifiers here.
     */
    fun isModifier(bindingKey: Int): Boolean = keyLocation(bindingKey).let { it == KeyEvent.KEY_LOCATION_LEFT || it == KeyEvent.KEY_LOCATION_RIGHT }

    /**
     * Digits, letters and F1..F12 convert by offset, so GLFW_KEY_C gives VK_A + 2, which is VK_C,
     * and F5 gives VK_F5. F13 and higher reach the fallback table.
     */
    fun toAwtKeyCode(shortcutKey: Int): Int = when (shortcutKey) {
        GLFW.GLFW_KEY_BACKSPACE -> KeyEvent.VK_BACK_SPACE
        GLFW.GLFW_KEY_TAB -> KeyEvent.VK_TAB
        GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> KeyEvent.VK_ENTER
        GLFW.GLFW_KEY_ESCAPE -> KeyEvent.VK_ESCAPE
        GLFW.GLFW_KEY_DELETE -> KeyEvent.VK_DELETE
        GLFW.GLFW_KEY_RIGHT -> KeyEvent.VK_RIGHT
        GLFW.GLFW_KEY_LEFT -> KeyEvent.VK_LEFT
        GLFW.GLFW_KEY_DOWN -> KeyEvent.VK_DOWN
        GLFW.GLFW_KEY_UP -> KeyEvent.VK_UP
        GLFW.GLFW_KEY_PAGE_UP -> KeyEvent.VK_PAGE_UP
        GLFW.GLFW_KEY_PAGE_DOWN -> KeyEvent.VK_PAGE_DOWN
        GLFW.GLFW_KEY_HOME -> KeyEvent.VK_HOME
        GLFW.GLFW_KEY_END -> KeyEvent.VK_END
        GLFW.GLFW_KEY_INSERT -> KeyEvent.VK_INSERT
        GLFW.GLFW_KEY_CAPS_LOCK -> KeyEvent.VK_CAPS_LOCK
        in GLFW.GLFW_KEY_F1..GLFW.GLFW_KEY_F12 -> KeyEvent.VK_F1 + (shortcutKey - GLFW.GLFW_KEY_F1)
        // Both sides of a modifier pair collapse to one AWT code, so the side survives only
        // through keyLocation.
        GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> KeyEvent.VK_SHIFT
        GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL -> KeyEvent.VK_CONTROL
        GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT -> KeyEvent.VK_ALT
        GLFW.GLFW_KEY_LEFT_SUPER, GLFW.GLFW_KEY_RIGHT_SUPER -> KeyEvent.VK_META
        in GLFW.GLFW_KEY_0..GLFW.GLFW_KEY_9 -> KeyEvent.VK_0 + (shortcutKey - GLFW.GLFW_KEY_0)
        in GLFW.GLFW_KEY_A..GLFW.GLFW_KEY_Z -> KeyEvent.VK_A + (shortcutKey - GLFW.GLFW_KEY_A)
        // Everything else goes through the general GLFW-to-AWT table.
        else -> GlfwKeyTable.toAwt(shortcutKey)
    }
}
