package org.melmevik.compose.minecraft.render.blaze

import net.minecraft.class_8030
import kotlin.math.max

// Coarse uniform grid for "does anything an earlier rect overlapped sit above it in paint order". Rects bin into 64px cells; a query walks the cells it
// touches and tests only their occupants plus the spanning rects in a separate flat list (a rect covering more than [MAX_CELLS] cells would make a grid
// walk never beat a linear scan, so it goes in that flat list instead - keeps every operation cheaply bounded).
internal class OverlapGrid {
    private class Entry(val rect: class_8030, val index: Int)

    private val cells = HashMap<Long, ArrayList<Entry>>()
    private val big = ArrayList<Entry>()

    fun clear() {
        cells.clear()
        big.clear()
    }

    fun add(rect: class_8030, index: Int) {
        val entry = Entry(rect, index)
        val x0 = rect.method_49620() shr CELL_SHIFT
        val y0 = rect.method_49618() shr CELL_SHIFT
        // The right and bottom edges are exclusive, hence the -1. Example: x 0..64 covers cell 0
        // only, and x 0..65 covers cells 0..1. The max keeps empty rects in one cell.
        val x1 = max(x0, (rect.method_49621() - 1) shr CELL_SHIFT)
        val y1 = max(y0, (rect.method_49619() - 1) shr CELL_SHIFT)
        // The product is taken in Long so large spans can't overflow Int.
        if ((x1 - x0 + 1).toLong() * (y1 - y0 + 1) > MAX_CELLS) {
            big += entry
            return
        }
        for (cy in y0..y1) {
            for (cx in x0..x1) {
                cells.getOrPut(cellKey(cx, cy)) { ArrayList(4) } += entry
            }
        }
    }

    // Highest index over any added rect that overlaps [rect] strictly, or [floor] if none.
    fun highest(rect: class_8030, floor: Int): Int {
        var best = floor
        best = scan(big, rect, floor)
        val x0 = rect.method_49620() shr CELL_SHIFT
        val y0 = rect.method_49618() shr CELL_SHIFT
        val x1 = max(x0, (rect.method_49621() - 1) shr CELL_SHIFT)
        val y1 = max(y0, (rect.method_49619() - 1) shr CELL_SHIFT)
        if ((x1 - x0 + 1).toLong() * (y1 - y0 + 1) > MAX_CELLS) {
            // Degenerate huge rect: test against everything instead of walking cells.
            for (list in cells.values) best = scan(list, rect, best)
            return best
        }
        for (cy in y0..y1) {
            for (cx in x0..x1) {
                cells[cellKey(cx, cy)]?.let { best = scan(it, rect, best) }
            }
        }
        return best
    }

    private fun scan(list: List<Entry>, rect: class_8030, floor: Int): Int {
        var best = floor
        for (e in list) {
            // Index is checked first, so lower entries skip the overlap test.
            if (e.index > best && overlaps(e.rect, rect)) best = e.index
        }
        return best
    }

    // Strict (half-open) overlap - touching edges don't count as overlapping.
    private fun overlaps(a: class_8030, b: class_8030): Boolean =
        a.method_49620() < b.method_49621() && b.method_49620() < a.method_49621() &&
            a.method_49618() < b.method_49619() && b.method_49618() < a.method_49619()

    /**
     * cx goes in the high 32 bits and cy in the low. The mask keeps a negative cy from
     * sign-extending over cx.
     */
    private fun cellKey(cx: Int, cy: Int): Long = (cx.toLong() shl 32) or (cy.toLong() and 0xffffffffL)

    private companion object {
        const val CELL_SHIFT = 6

        // 256 cells is, for example, 16x16 cells, which is 1024x1024 px.
        const val MAX_CELLS = 256L
    }
}
