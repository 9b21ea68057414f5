/*
 * Measures line widths with the font and memoizes them per string, keeping literal and plain lines
 * in separate maps; both maps are emptied when resources reload.
 */
package org.melmevik.compose.minecraft.render.blaze

import net.minecraft.class_327
import org.melmevik.compose.minecraft.platform.HostEvents

// Caches line widths, plain and literal. Cleared when resources reload.
internal object TextWidths {
    private val plain = HashMap<String, Int>()
    private val literal = HashMap<String, Int>()

    init {
        HostEvents.onResourcesReloaded {
            plain.clear()
            literal.clear()
        }
    }

    fun of(font: class_327, line: String, literal: Boolean): Int {
        val map = if (literal) this.literal else this.plain
        // Bounds memory by clearing the whole map once it exceeds 4096 entries, rather than
        // evicting single lines.
        if (map.size > 4096) {
            map.clear()
        }

        val cached = map[line]
        if (cached != null) return cached

        val answer = if (literal) font.method_30880(visualOrder(line, true)) else font.method_1727(line)
        map[line] = answer
        return answer
    }
}
