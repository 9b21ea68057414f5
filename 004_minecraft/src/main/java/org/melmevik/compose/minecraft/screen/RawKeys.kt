/*
 * Tracks held key codes and forwards presses and releases to the open ComposeScreen.
 */
package org.melmevik.compose.minecraft.screen

import java.util.Collections
import org.melmevik.compose.host.KeyState
import org.melmevik.compose.minecraft.platform.McScreens

public object RawKeys {
    private val down: MutableSet<Int> = HashSet<Int>()

    @JvmStatic
    public val held: Set<Int> = Collections.unmodifiableSet(this.down)

    @JvmStatic
    public fun onKey(key: Int, state: KeyState) {
        // Key 0 and repeats are dropped, so the set changes only on a press or a release.
        if (key == 0 || state == KeyState.Repeated) {
            return
        }
        val pressed = state == KeyState.Pressed
        if (pressed) {
            this.down.add(key)
        } else {
            this.down.remove(key)
        }
        val screen = McScreens.current() as? ComposeScreen
        if (screen != null) {
            screen.onRawKey(key, pressed)
        }
    }
}
