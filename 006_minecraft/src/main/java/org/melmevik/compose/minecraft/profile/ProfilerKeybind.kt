package org.melmevik.compose.minecraft.profile

import net.minecraft.class_2960
import net.minecraft.class_304
import net.minecraft.class_3675
import org.lwjgl.glfw.GLFW
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.screen.isKeyDown

/**
 * The profiler overlay toggle key. By default a real key mapping, bound to GLFW key 298 (F9) and
 * appended to the game's key mappings; with `-Dpolycompose.profiler.key=false` no mapping is made
 * and the raw key state is polled instead while no screen is open.
 */
internal object ProfilerKeybind {
    private const val NAME = "key.polycompose.profiler"

    private var mapping: net.minecraft.class_304? = null
    private var rawHeld = false

    // On unless the `polycompose.profiler.key` property says otherwise.
    private val useMapping = System.getProperty("polycompose.profiler.key")?.toBoolean() ?: true

    /** Appends the profiler binding once; arrays that already hold it are returned unchanged. */
    @JvmStatic
    fun append(mappings: Array<net.minecraft.class_304>): Array<net.minecraft.class_304> {
        if (!useMapping) return mappings
        // The mapping is created once and reused, so the identity check below finds it in arrays
        // it was already appended to.
        val key = mapping ?: create().also { mapping = it }
        if (mappings.any { it === key }) return mappings
        return mappings.plus(key)
    }

    private fun create(): net.minecraft.class_304 {
        val category = net.minecraft.class_304.class_11900.method_74698(
            net.minecraft.class_2960.method_60655("polycompose", "main"),
        )
        return net.minecraft.class_304(NAME, GLFW.GLFW_KEY_F9, category)
    }

    /**
     * Whether [key] is the key the profiler binding is bound to; without a mapping only the default
     * key matches, and only when mappings are turned off.
     */
    fun matches(key: Int): Boolean {
        // If mappings are on but append has not run yet, no key matches.
        val bound = mapping ?: return !useMapping && key == GLFW.GLFW_KEY_F9
        return bound.method_1428() == class_3675.field_16237.method_1442().method_1447(key).method_1441()
    }

    /** Drains the binding's presses into overlay toggles, or polls the raw key when there is no mapping. */
    fun poll() {
        val bound = mapping
        if (bound == null) { pollRaw(); return }
        while (bound.method_1436()) ProfilerControl.toggleOverlay()
    }

    /**
     * Raw poll of the default key, toggling on the press edge while no screen is open; only used
     * when mappings are turned off.
     */
    private fun pollRaw() {
        if (useMapping) return
        val down = McScreens.current() == null && isKeyDown(GLFW.GLFW_KEY_F9)
        // Toggles only on the press edge; rawHeld stops a held key from toggling on every tick.
        // Opening a screen counts as a release.
        if (down && !rawHeld) ProfilerControl.toggleOverlay()
        rawHeld = down
    }
}
