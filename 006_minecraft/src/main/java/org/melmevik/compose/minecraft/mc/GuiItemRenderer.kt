package org.melmevik.compose.minecraft.mc

import net.minecraft.class_1799

/** Draws a GUI item stack into a given rectangle. */
interface GuiItemRenderer {
    /** Draws `stack` into the rectangle at (x, y) of size w × h. */
    fun guiItem(stack: class_1799, x: Float, y: Float, w: Float, h: Float): Boolean
}
