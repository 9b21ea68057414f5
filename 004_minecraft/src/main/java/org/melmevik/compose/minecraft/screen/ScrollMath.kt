package org.melmevik.compose.minecraft.screen

// Wheel-axis helpers for scroll handling.
internal object ScrollMath {

    /** Vertical wheel delta to scroll notches, with the sign inverted. */
    fun notches(scroll: Double): Float = (-scroll).toFloat()

    /** Horizontal wheel-axis scroll delta. Shift promotes vertical scroll to horizontal. */
    fun horizontal(shift: Boolean, x: Float, y: Float): Float =
        if (shift && y != 0f) y else x

    /** Vertical wheel-axis scroll delta. Shift is the horizontal-scroll modifier, so suppress vertical scroll. */
    fun vertical(shift: Boolean, y: Float): Float = if (shift) 0f else y
}
