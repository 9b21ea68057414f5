/*
 * Checks MinecraftKeyboardAdapter's two lookups against sample GLFW keys. toAwtKeyCode gives an
 * AWT key code, and VK_UNDEFINED for keys such as F25 and WORLD_1. keyLocation sets the keypad
 * block apart from the other keys.
 */
package org.melmevik.compose.minecraft.screen

import java.awt.event.KeyEvent
import org.lwjgl.glfw.GLFW
import kotlin.test.Test
import kotlin.test.assertEquals

class GlfwKeyTableTest {
    @Test
    fun glfwKeysMapToAwtCodes() {
        // KP_ENTER and KP_EQUAL get the plain VK_ENTER and VK_EQUALS codes, so only their numpad
        // location, checked below, marks them as keypad keys.
        val expected = mapOf(
            GLFW.GLFW_KEY_APOSTROPHE to KeyEvent.VK_QUOTE,
            GLFW.GLFW_KEY_GRAVE_ACCENT to KeyEvent.VK_BACK_QUOTE,
            GLFW.GLFW_KEY_LEFT_BRACKET to KeyEvent.VK_OPEN_BRACKET,
            GLFW.GLFW_KEY_MENU to KeyEvent.VK_CONTEXT_MENU,
            GLFW.GLFW_KEY_F13 to KeyEvent.VK_F13,
            GLFW.GLFW_KEY_F15 to KeyEvent.VK_F15,
            GLFW.GLFW_KEY_F24 to KeyEvent.VK_F24,
            GLFW.GLFW_KEY_F25 to KeyEvent.VK_UNDEFINED,
            GLFW.GLFW_KEY_KP_0 to KeyEvent.VK_NUMPAD0,
            GLFW.GLFW_KEY_KP_9 to KeyEvent.VK_NUMPAD9,
            GLFW.GLFW_KEY_KP_DECIMAL to KeyEvent.VK_DECIMAL,
            GLFW.GLFW_KEY_KP_ADD to KeyEvent.VK_ADD,
            GLFW.GLFW_KEY_KP_ENTER to KeyEvent.VK_ENTER,
            GLFW.GLFW_KEY_KP_EQUAL to KeyEvent.VK_EQUALS,
            GLFW.GLFW_KEY_WORLD_1 to KeyEvent.VK_UNDEFINED,
            // Keys the keyboard adapter maps before it falls back on the table.
            GLFW.GLFW_KEY_F1 to KeyEvent.VK_F1,
            GLFW.GLFW_KEY_Q to KeyEvent.VK_Q,
        )
        // The GLFW number goes into each failure message because several entries expect the same
        // VK_UNDEFINED.
        for ((glfw, awt) in expected) assertEquals(awt, MinecraftKeyboardAdapter.toAwtKeyCode(glfw), "GLFW key $glfw")

        // The keypad keys (Num Lock, KP_0 through KP_EQUAL) carry the numpad location; no other key does.
        for (key in listOf(GLFW.GLFW_KEY_NUM_LOCK, GLFW.GLFW_KEY_KP_0, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_KP_EQUAL)) {
            assertEquals(KeyEvent.KEY_LOCATION_NUMPAD, MinecraftKeyboardAdapter.keyLocation(key), "GLFW key $key")
        }
        // GLFW_KEY_KP_EQUAL + 1 is the first number past the keypad block, so it pins that block's
        // upper end.
        for (key in listOf(GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_GRAVE_ACCENT, GLFW.GLFW_KEY_0, GLFW.GLFW_KEY_KP_EQUAL + 1)) {
            assertEquals(KeyEvent.KEY_LOCATION_STANDARD, MinecraftKeyboardAdapter.keyLocation(key), "GLFW key $key")
        }
        // keyLocation also reports the right-hand side of a paired modifier, not just the keypad.
        assertEquals(KeyEvent.KEY_LOCATION_RIGHT, MinecraftKeyboardAdapter.keyLocation(GLFW.GLFW_KEY_RIGHT_SHIFT))
    }
}
