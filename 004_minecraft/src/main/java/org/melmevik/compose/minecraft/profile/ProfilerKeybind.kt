/*
 * Registers the profiler overlay toggle keybind, or polls a raw key when mapping is disabled.
 * Registration waits for the keybind event if the client isn't ready. Each client tick, poll
 * toggles the overlay.
 */
package org.melmevik.compose.minecraft.profile

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_23708450
import net.ornithemc.osl.keybinds.api.KeybindEvents
import net.ornithemc.osl.keybinds.api.KeybindRegistry
import org.melmevik.compose.minecraft.legacy.InputConstants
import org.melmevik.compose.minecraft.legacy.KeyCodes
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.screen.isKeyDown

/**
 * Profiler overlay toggle keybind, registered through the OSL keybind registry.
 *
 * With `-Dpolycompose.profiler.key=false` no keybind is registered and the key is polled raw instead.
 */
public object ProfilerKeybind {
    private const val NAME = "key.polycompose.profiler"
    private const val CATEGORY = "key.categories.polycompose"

    // Default key code for the registered keybind (F9).
    private const val F9 = 67
    /**
     * A missing property means true; any value other than "true", ignoring case, selects raw
     * polling.
     */
    private val useMapping = (System.getProperty("polycompose.profiler.key") ?: "true").toBoolean()
    private var mapping: C_23708450? = null
    private var rawHeld = false

    public fun register() {
        if (mapping != null || !useMapping) return

        val minecraft = Minecraft.m_20213497()
        // Without a ready client, registration waits for REGISTER_KEYBINDS.
        if (minecraft == null || minecraft.f_58088711 == null) {
            KeybindEvents.REGISTER_KEYBINDS.register {
                mapping = KeybindRegistry.register(NAME, F9, CATEGORY)
            }
            return
        }

        mapping = KeybindRegistry.register(NAME, F9, CATEGORY)
    }

    public fun matches(key: Int): Boolean {
        // UNKNOWN never matches, even if the converted mapping key equals it.
        if (key != InputConstants.UNKNOWN.value && mapping?.let { KeyCodes.fromLegacy(it.m_31350030()).value } == key) {
            return true
        }
        // Raw fallback key when no keybind is registered.
        return mapping == null && !useMapping && key == 66
    }

    public fun poll() {
        val current = mapping
        if (current == null) {
            pollRaw()
            return
        }
        // Every queued press toggles once, so two presses leave the overlay unchanged.
        while (current.m_37810647()) ProfilerControl.toggleOverlay()
    }

    private fun pollRaw() {
        if (useMapping) return
        // Toggles only on the release-to-held edge with no screen open, so holding the key toggles
        // once.
        val held = McScreens.current() == null && isKeyDown(66)
        if (held && !rawHeld) ProfilerControl.toggleOverlay()
        rawHeld = held
    }

}
