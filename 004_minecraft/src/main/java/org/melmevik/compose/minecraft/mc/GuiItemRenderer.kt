package org.melmevik.compose.minecraft.mc

import net.minecraft.unmapped.C_88708284

/**
 * Draws vanilla inventory items and blocks. Reached as an internal interface with `as?`.
 */
internal interface GuiItemRenderer {
    /**
     * Draws [stack] into the logical rect [x],[y] and [w]x[h], modulated by [alpha].
     * @return false when the item could not be drawn.
     */
    fun guiItem(stack: C_88708284, x: Float, y: Float, w: Float, h: Float, alpha: Float = 1f): Boolean
}
