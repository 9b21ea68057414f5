package org.melmevik.compose.minecraft.mc

/**
 * How a GUI sprite fills the rect it is drawn in, as the `gui.scaling` block of its `.png.mcmeta`
 * says.
 */
internal sealed class GuiSpriteScaling {
    /** The whole sprite is stretched over the rect (also the default without a scaling block). */
    object Stretch : GuiSpriteScaling()

    /** The sprite, taken as [width] x [height] source pixels, repeats over the rect. */
    data class Tile(val width: Int, val height: Int) : GuiSpriteScaling()

    /**
     * The sprite, taken as [width] x [height] source pixels, keeps its [left], [top], [right] and
     * [bottom] borders at source size; the edges and middle are stretched when [stretchInner] is
     * set, tiled otherwise.
     */
    data class NineSlice(
        val width: Int,
        val height: Int,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
        val stretchInner: Boolean,
    ) : GuiSpriteScaling()
}
