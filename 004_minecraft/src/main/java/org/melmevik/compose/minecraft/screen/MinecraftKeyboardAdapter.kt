/*
 * Maps GLFW key codes to AWT key data: keyLocation gives the AWT location of a key, isModifier
 * builds on it, and toAwtKeyCode gives the AWT virtual key code. toAwtKeyCode checks named keys
 * first, then the F-key, digit and letter ranges, and passes any other key to GlfwKeyTable.
 */
package org.melmevik.compose.minecraft.screen

import androidx.compose.runtime.internal.StabilityInferred
import java.awt.event.KeyEvent
import org.lwjgl.glfw.GLFW
import org.melmevik.compose.minecraft.platform.McKeys

@StabilityInferred(parameters = 1)
internal object MinecraftKeyboardAdapter {
    /**
     * Left and right Shift, Control, Alt and Super get a side location; McKeys.isNumpad decides
     * between the numpad and standard locations for every other key.
     */
    fun keyLocation(bindingKey: Int): Int {
        return when (bindingKey) {
            GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_LEFT_SUPER -> KeyEvent.KEY_LOCATION_LEFT
            GLFW.GLFW_KEY_RIGHT_SHIFT, GLFW.GLFW_KEY_RIGHT_CONTROL, GLFW.GLFW_KEY_RIGHT_ALT, GLFW.GLFW_KEY_RIGHT_SUPER -> KeyEvent.KEY_LOCATION_RIGHT
            else -> if (McKeys.isNumpad(bindingKey)) KeyEvent.KEY_LOCATION_NUMPAD else KeyEvent.KEY_LOCATION_STANDARD
        }
    }

    /**
     * True only for the eight sided keys listed in keyLocation, because only they get a left or
     * right location.
     */
    fun isModifier(bindingKey: Int): Boolean = keyLocation(bindingKey).let { it == KeyEvent.KEY_LOCATION_LEFT || it == KeyEvent.KEY_LOCATION_RIGHT }

    fun toAwtKeyCode(shortcutKey: Int): Int {
        return when (shortcutKey) {
            GLFW.GLFW_KEY_BACKSPACE -> KeyEvent.VK_BACK_SPACE
            GLFW.GLFW_KEY_TAB -> KeyEvent.VK_TAB
            // Keypad Enter gives the same AWT code as main Enter, so the two differ only by
            // location.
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
            // Left and right variants collapse to one AWT code, and keyLocation keeps the side.
            GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> KeyEvent.VK_SHIFT
            GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL -> KeyEvent.VK_CONTROL
            GLFW.GLFW_KEY_LEFT_SUPER, GLFW.GLFW_KEY_RIGHT_SUPER -> KeyEvent.VK_META
            GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT -> KeyEvent.VK_ALT
            in GLFW.GLFW_KEY_F1..GLFW.GLFW_KEY_F12 -> KeyEvent.VK_F1 + (shortcutKey - GLFW.GLFW_KEY_F1)
            in GLFW.GLFW_KEY_0..GLFW.GLFW_KEY_9 -> KeyEvent.VK_0 + (shortcutKey - GLFW.GLFW_KEY_0)
            in GLFW.GLFW_KEY_A..GLFW.GLFW_KEY_Z -> KeyEvent.VK_A + (shortcutKey - GLFW.GLFW_KEY_A)
            else -> GlfwKeyTable.toAwt(shortcutKey)
        }
    }
}
