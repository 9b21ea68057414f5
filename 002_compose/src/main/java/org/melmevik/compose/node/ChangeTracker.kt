package org.melmevik.compose.node

import org.melmevik.compose.layout.PolyLayoutStyle

/**
 * Change counters for a node tree. [layout] additionally absorbs settled [PolyLayoutStyle]
 * changes through [settle].
 */
public class ChangeTracker {
    /** Bumped on any paint-affecting change. */
    public var paint: Long = 0

    /** Bumped on any layout- or size-affecting change. */
    public var layout: Long = 0

    public var untracked: Int = 0

    // Styles whose in-place mutation is awaiting accounting.
    public val pendingStyles: ArrayList<PolyLayoutStyle> = ArrayList<PolyLayoutStyle>()

    // Live nodes registered with this tracker.
    public val live: ArrayList<PolyNode> = ArrayList<PolyNode>()

    /**
     * Folds pending style changes into [layout]: if any pending style differs in layout,
     * [layout] is bumped once; pure non-layout changes leave it as is. Returns [layout].
     */
    public fun settle(): Long {
        if (pendingStyles.isEmpty()) return layout
        var touchesLayout = false
        for (i in pendingStyles.indices) {
            val s = pendingStyles[i]
            // The loop keeps going after a layout change is found so every style's pending flag is
            // reset; only further layoutDiffers calls are skipped.
            if (!touchesLayout && s.layoutDiffers()) touchesLayout = true
            s.pending = false
        }
        pendingStyles.clear()
        // One bump however many styles touch layout: three layout-changing styles move layout from
        // 5 to 6.
        if (touchesLayout) layout++
        return layout
    }

    /** Drops pending styles WITHOUT layout accounting. */
    public fun clearStyles() {
        for (i in pendingStyles.indices) pendingStyles[i].pending = false
        pendingStyles.clear()
    }
}
