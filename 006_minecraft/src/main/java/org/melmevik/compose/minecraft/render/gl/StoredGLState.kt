package org.melmevik.compose.minecraft.render.gl

import kotlin.DeprecationLevel
import kotlin.jvm.JvmName

/** Tracks nested capture/restore pairs around drawing; only the outermost pair saves or loads state. */
class StoredGLState @JvmOverloads constructor(
    /**
     * Exposed as a flag of this state; capture and restore coalesce nested pairs regardless of it.
     */
    val exact: Boolean = false,
) {
    /** `capture()` nesting depth; only the outermost pair calls save and load. */
    private var depth = 0

    /** @param glVersion unused. */
    @Deprecated("Kept for binary compatibility", level = DeprecationLevel.HIDDEN)
    constructor(glVersion: Int) : this()

    /** Increments the nesting depth and saves the state on the outermost call. */
    fun capture() {
        // outer is the depth before this call. For capture, capture, restore, restore, save runs
        // at the first call and load at the last.
        val outer = depth++
        if (outer != 0) return
        save()
    }

    /** Decrements the nesting depth and loads the saved state once the outermost capture is closed. */
    fun restore() {
        depth--
        if (depth != 0) return
        load()
    }

    /**
     * At depth 1, restores the state for the duration of [block], then captures again so the outer restore still balances.
     * At any other depth it is a plain call.
     */
    fun restored(block: () -> Unit) {
        // Only at depth 1 does restore reach zero and load.
        if (depth == 1) {
            restore()
            // The finally captures again even if block throws, leaving depth at 1 for the outer
            // restore.
            try { block() } finally { capture() }
        } else block()
    }

    /** Binary-compatible variant of [capture] that returns this state. */
    @Deprecated("Kept for binary compatibility", level = DeprecationLevel.HIDDEN)
    @JvmName("capture")
    fun capture_() = apply { capture() }

    /** Binary-compatible variant of [restore] that returns this state. */
    @Deprecated("Kept for binary compatibility", level = DeprecationLevel.HIDDEN)
    @JvmName("restore")
    fun restore_() = apply { restore() }

    private fun save() {}

    private fun load() {}
}
