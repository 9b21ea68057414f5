package org.melmevik.compose.minecraft.mc

import net.minecraft.unmapped.C_88708284
import org.melmevik.compose.render.RenderContext

/** Lifecycle-owned item handle produced by [McItemIcons.open]. */
interface McItemIconHandle : AutoCloseable {
    val stack: C_88708284
    val isClosed: Boolean

    /** Tile identity revision of this handle. */
    val revision: Int

    /** Whether the durability bar and stack count are drawn on top of the tile. */
    var decorations: Boolean

    /** Points the handle at [stack]. */
    fun update(stack: C_88708284)

    /** Draws the item tile into the given rect, modulated by [alpha]. */
    fun draw(
        ctx: RenderContext,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        alpha: Float = 1f,
    ): Boolean

    /**
     * The slot decorations the tile does not carry: the durability bar and the stack count.
     */
    fun drawDecorations(
        ctx: RenderContext,
        x: Float,
        y: Float,
        size: Float,
        countOverride: String? = null,
    )

    /** Sets the device pixel size tiles are baked at, with [maxScale]. */
    fun setBaseSize(devicePx: Float, maxScale: Float = 1f)

    /**
     * ItemIconHandleHolder calls this when the composition forgets or abandons the handle it
     * holds.
     */
    override fun close()
}
