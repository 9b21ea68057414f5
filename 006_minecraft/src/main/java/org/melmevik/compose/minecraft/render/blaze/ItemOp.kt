package org.melmevik.compose.minecraft.render.blaze

import kotlin.math.ceil
import kotlin.math.floor
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.navigation.ScreenRectangle
import net.minecraft.world.item.ItemStack
import org.joml.Matrix3x2f
import org.melmevik.compose.minecraft.render.ColorMath

/**
 * One item's placement plus the effects it carries. Applying it switches the [GuiItemTint] channel to this
 * op's effects for the duration of the vanilla call and restores the previous ones afterwards.
 *
 * @param scissor the clip applied to the vanilla item draw, or null for none.
 */
class ItemOp(
    private val stack: ItemStack,
    private val pose: Matrix3x2f,
    private val scissor: ScreenRectangle?,
    private val color: Int,
    val bounds: ScreenRectangle,
    private val warp: FloatArray? = null,
    private val reservePx: Float = 0f,
    private val cut: GuiItemCut? = null,
) : (GuiGraphicsExtractor) -> Unit {
    // The last faded copy and its alpha, reused while the alpha stays the same.
    private var fadedOp: ItemOp? = null
    /**
     * NaN never equals any alpha, so the first call to faded always builds a copy.
     */
    private var fadedAlpha = Float.NaN

    fun faded(alpha: Float): ItemOp {
        val existing = fadedOp
        // Only one faded copy is cached. Changing the alpha replaces it.
        if (existing != null && fadedAlpha == alpha) return existing
        return ItemOp(
            stack, pose, scissor, ColorMath.fadeColor(color, alpha, true), bounds,
            warp, reservePx, cut?.faded(alpha),
        ).also {
            fadedOp = it
            fadedAlpha = alpha
        }
    }

    fun shifted(dx: Int, dy: Int): ItemOp = ItemOp(
        stack,
        Matrix3x2f().translation(-dx.toFloat(), -dy.toFloat()).mul(pose), // T(-dx, -dy) * pose
        scissor?.shifted(dx, dy), color, bounds.shifted(dx, dy), warp, reservePx,
        cut?.shifted(dx, dy),
    )

    /**
     * This item translated by ([gx], [gy]): the pose slides and the bounds grow outward to whole pixels to
     * cover it. Scissored items return null, since the scissor would not move with them.
     */
    fun moved(gx: Float, gy: Float): ItemOp? {
        if (scissor != null) return null
        // Example: left 10.3 with gx 0.5 gives 10. Right 26.3 with gx 0.5 gives ceil(26.8), which
        // is 27. The width is 17.
        val bounds = ScreenRectangle(
            floor(bounds.left() + gx).toInt(), floor(bounds.top() + gy).toInt(),
            ceil(bounds.right() + gx).toInt() - floor(bounds.left() + gx).toInt(),
            ceil(bounds.bottom() + gy).toInt() - floor(bounds.top() + gy).toInt(),
        )
        return ItemOp(
            stack, Matrix3x2f().translation(gx, gy).mul(pose), null, color, bounds, warp, reservePx,
            cut?.moved(gx, gy),
        )
    }

    override fun invoke(g: GuiGraphicsExtractor) {
        // The previous values are saved so a nested op restores the outer op's effects. The
        // finally block restores them even if the vanilla call throws.
        val previousColor = GuiItemTint.color
        val previousWarp = GuiItemTint.warp
        val previousReserve = GuiItemTint.reservePx
        val previousCut = GuiItemTint.cut
        GuiItemTint.color = color
        GuiItemTint.warp = warp
        GuiItemTint.reservePx = reservePx
        GuiItemTint.cut = cut
        try {
            g.vanillaItem(stack, pose, scissor)
        } finally {
            GuiItemTint.color = previousColor
            GuiItemTint.warp = previousWarp
            GuiItemTint.reservePx = previousReserve
            GuiItemTint.cut = previousCut
        }
    }
}
