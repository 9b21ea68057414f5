package org.melmevik.compose.minecraft.screen

/**
 * Pure axis math for Minecraft wheel events.
 *
 * Minecraft scroll values are opposite Compose ticks, and shift converts vertical
 * wheels to horizontal motion.
 */
internal object ScrollMath {
    /**
     * Convert Minecraft scroll to Compose ticks.
     */
    fun notches(scroll: Double): Float = (-scroll).toFloat()

    /**
     * Horizontal axis, with shift intercepting the vertical wheel.
     */
    fun horizontal(shift: Boolean, x: Float, y: Float): Float = if (shift && y != 0f) y else x

    /**
     * Vertical axis, cleared when shift has converted the wheel to horizontal movement
     * (otherwise it would scroll both).
     */
    fun vertical(shift: Boolean, y: Float): Float = if (shift) 0f else y
}
