package org.melmevik.compose.minecraft.screen

/**
 * The raw deltas of the last wheel or trackpad scroll over the game window, as the window reported
 * them before the game scaled them. Written by the mouse mixin for every scroll; a screen reads them
 * to tell precise (fractional) scrolling from wheel notches.
 */
object RawScroll {
    /** Horizontal delta of the last scroll. */
    @JvmField
    var x: Double = 0.0

    /** Vertical delta of the last scroll. */
    @JvmField
    var y: Double = 0.0
}
