/*
 * Pairs a sprite bitmap with its GuiSpriteScaling value, held together as one entry.
 */
package org.melmevik.compose.minecraft.mc

import org.melmevik.compose.render.PolyBitmap

internal class GuiSpriteEntry(
    val bitmap: PolyBitmap,
    val scaling: GuiSpriteScaling,
)
