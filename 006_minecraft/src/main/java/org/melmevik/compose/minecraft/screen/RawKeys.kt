package org.melmevik.compose.minecraft.screen

import java.util.Collections

import org.melmevik.compose.host.KeyState
import org.melmevik.compose.minecraft.platform.McScreens

/**
 * The keyboard state as delivered by the window, before Compose handles it. Key presses and releases
 * are tracked here and forwarded to the current [ComposeScreen], if any.
 */
object RawKeys {
    /**
     * Pressing a held key again keeps one entry, and releasing a key never recorded does nothing.
     */
    private val down = HashSet<Int>()

    /** The keys currently held down. */
    @JvmStatic
    val held: Set<Int> = Collections.unmodifiableSet(down)

    /**
     * The current screen is told about every press and release, even ones that leave the set
     * unchanged.
     */
    @JvmStatic
    fun onKey(key: Int, state: KeyState) {
        // Unknown keys and repeats do not change what is held.
        if (key == 0 || state == KeyState.Repeated) return
        val pressed = state == KeyState.Pressed
        if (pressed) down.add(key) else down.remove(key)
        (McScreens.current() as? ComposeScreen)?.onRawKey(key, pressed)
    }
}
