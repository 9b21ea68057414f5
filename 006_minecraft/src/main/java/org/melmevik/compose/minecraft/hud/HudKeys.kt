/*
 * Builds Compose key events, each backed by a synthetic AWT event, for the HUD input router. `key`
 * turns a GLFW key code into a pressed or released event using the adapter's AWT code and key
 * location. `typed` wraps a Unicode code point as a KEY_TYPED event. Both go through `event`,
 * which reads Ctrl, Shift, Alt and Super from GLFW, so modifiers reflect the keys held when the
 * event is built.
 */
package org.melmevik.compose.minecraft.hud

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import java.awt.Component
import java.awt.event.KeyEvent as AwtEvent
import org.lwjgl.glfw.GLFW
import org.melmevik.compose.minecraft.screen.MinecraftKeyboardAdapter
import org.melmevik.compose.minecraft.screen.isKeyDown

/**
 * Builds the Compose [KeyEvent]s that [HudInput] forwards into a scene.
 */
internal object HudKeys {

    /** AWT source for synthesized events. */
    private object Source : Component()

    fun key(type: KeyEventType, key: Int): KeyEvent {
        val code = MinecraftKeyboardAdapter.toAwtKeyCode(shortcutKey(key))

        val location = MinecraftKeyboardAdapter.keyLocation(key)
        val down = type == KeyEventType.KeyDown
        /**
         * A pressed event carries char 0 and a released one carries CHAR_UNDEFINED.
         */
        val awt = AwtEvent(
            Source,
            if (down) AwtEvent.KEY_PRESSED else AwtEvent.KEY_RELEASED,
            System.currentTimeMillis(),
            awtModifiers(),
            code,
            if (down) Char(0) else AwtEvent.CHAR_UNDEFINED,
            location
        )
        /**
         * The raw GLFW key code fills the Compose event's code-point slot.
         */
        return event(Key(code, location), type, key, awt)
    }

    private fun shortcutKey(key: Int): Int = key

    fun typed(codePoint: Int): KeyEvent? {
        // A supplementary code point such as U+1F600 yields only its high surrogate as the AWT
        // char, while the full value still goes into the Compose event.
        val ch = if (Character.isBmpCodePoint(codePoint)) Char(codePoint)
        else Character.highSurrogate(codePoint)
        // U+FFFF is AWT's undefined character; drop it.
        if (ch == AwtEvent.CHAR_UNDEFINED) return null
        val awt = AwtEvent(
            Source, AwtEvent.KEY_TYPED, System.currentTimeMillis(),
            awtModifiers(), AwtEvent.VK_UNDEFINED, ch, AwtEvent.KEY_LOCATION_UNKNOWN
        )
        // A typed event carries no key; the code point carries the character.
        return event(Key(AwtEvent.VK_UNDEFINED), KeyEventType.KeyDown, codePoint, awt)
    }

    private fun event(key: Key, type: KeyEventType, codePoint: Int, native: AwtEvent): KeyEvent {
        val ctrl = ctrl()
        val shift = shift()
        val alt = alt()
        return KeyEvent(key, type, codePoint, ctrl, meta(), alt, shift, native)
    }

    private fun ctrl() = isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || isKeyDown(GLFW.GLFW_KEY_RIGHT_CONTROL)
    private fun shift() = isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT)
    private fun alt() = isKeyDown(GLFW.GLFW_KEY_LEFT_ALT) || isKeyDown(GLFW.GLFW_KEY_RIGHT_ALT)
    private fun meta() = isKeyDown(GLFW.GLFW_KEY_LEFT_SUPER) || isKeyDown(GLFW.GLFW_KEY_RIGHT_SUPER)

    /**
     * Builds the AWT extended modifier mask; Ctrl plus Shift gives CTRL_DOWN_MASK or
     * SHIFT_DOWN_MASK combined.
     */
    private fun awtModifiers(): Int {
        var m = 0
        if (ctrl()) m = m or AwtEvent.CTRL_DOWN_MASK
        if (alt()) m = m or AwtEvent.ALT_DOWN_MASK
        if (shift()) m = m or AwtEvent.SHIFT_DOWN_MASK
        if (meta()) m = m or AwtEvent.META_DOWN_MASK
        return m
    }
}
