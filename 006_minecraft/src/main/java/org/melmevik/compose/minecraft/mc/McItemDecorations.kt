/*
 * Draws the count text, durability bar and cooldown overlay for an item stack at any square size,
 * laid out on a 16-unit item grid. Every layout constant is in item pixels and is multiplied by
 * size / 16, so one set of numbers serves every slot size. key folds the stack's count, bar state
 * and cooldown flag into one Long for caching. draw emits the bar rects and count text directly,
 * while the cooldown overlay is wrapped in ctx.live.
 */
package org.melmevik.compose.minecraft.mc

import kotlin.math.ceil
import kotlin.math.floor
import net.minecraft.class_1799
import net.minecraft.class_310
import org.melmevik.compose.mc.McFontQueue
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.RenderContext

/** Minecraft's backend-neutral GUI item count and durability-bar decorations. */
object McItemDecorations {
    private const val ITEM = 16f
    private const val BAR_X = 2f
    private const val BAR_Y = 13f
    private const val BAR_WIDTH = 13f
    private const val COUNT_RIGHT = 17f
    private const val COUNT_TOP = 9f
    /**
     * 0xFFFFFFFF is a Long literal, so toInt is needed to get the opaque-white Int.
     */
    private const val WHITE = 0xFFFFFFFF.toInt()

    private const val COUNT_CACHE = 128
    /**
     * The index equals the count, so COUNT_TEXT[5] is "5".
     */
    private val COUNT_TEXT = Array(COUNT_CACHE) { it.toString() }

    private val BAR_BACKGROUND = PolyColor(0xFF000000.toInt())
    private val COOLDOWN = PolyColor(Int.MAX_VALUE)

    /**
     * Cache key over every input that affects the decorations; 0 for an
     * empty stack.
     */
    fun key(stack: class_1799): Long {
        if (isEmpty(stack)) return 0
        // Example: 64 items with no bar and no cooldown give 64 * 31^4 = 59,105,344.
        var key = count(stack).toLong()
        val barVisible = barVisible(stack)
        key = key * 31 + (if (barVisible) 1 else 0)
        key = key * 31 + if (barVisible) visibleBarWidth(stack) else 0
        key = key * 31 + if (barVisible) visibleBarColor(stack) else 0
        key = key * 31 + if (cooldown(stack) > 0f) 1 else 0
        return key
    }

    fun draw(ctx: RenderContext, stack: class_1799, x: Float, y: Float, size: Float, countOverride: String?) {
        if (size <= 0f) return
        val empty = isEmpty(stack)
        // Example: size 32 gives scale 2, so the bar starts 4 units right of x and 26 units below
        // y.
        val scale = size / ITEM
        if (!empty) drawBar(ctx, stack, x, y, scale)

        // An override is used even for an empty stack; without one, counts of 1 or less give no
        // text.
        val text = countOverride ?: if (!empty) countText(count(stack)) else null
        if (!text.isNullOrEmpty()) {
            // Width is measured at scale 1 and then scaled, so the text's right edge sits at 17
            // item pixels. A 12-wide text at scale 2 starts at x + 10.
            val textWidth = McFontQueue.measureTextWidth(text, 1f)
            ctx.mcText(
                text,
                x + (COUNT_RIGHT - textWidth) * scale,
                y + COUNT_TOP * scale,
                WHITE,
                true,
                scale,
            )
        }
        if (!empty && cooldown(stack) > 0f) {
            ctx.live {
                val progress = cooldown(stack)
                // Progress is read again inside the block rather than reusing the outer check. At
                // 0.25, top is 12 and bottom is 4, which covers rows 12 to 16.
                if (progress > 0f) {
                    // Covers the lower part of the slot, snapped to whole item pixels.
                    val top = floor(ITEM * (1f - progress))
                    val bottom = ceil(ITEM * progress)
                    rect(x, y + top * scale, size, bottom * scale, COOLDOWN)
                }
            }
        }
    }

    private fun drawBar(ctx: RenderContext, stack: class_1799, x: Float, y: Float, scale: Float) {
        if (!barVisible(stack)) return
        // The 2-tall, 13-wide backdrop is drawn first, then the 1-tall fill over its top row.
        ctx.rect(x + BAR_X * scale, y + BAR_Y * scale, BAR_WIDTH * scale, 2f * scale, BAR_BACKGROUND)
        // Alpha is forced opaque and only the low 24 colour bits are kept.
        ctx.rect(
            x + BAR_X * scale,
            y + BAR_Y * scale,
            visibleBarWidth(stack) * scale,
            scale,
            PolyColor(0xFF000000.toInt() or (visibleBarColor(stack) and 0xFFFFFF)),
        )
    }

    // Cached strings keep counts below COUNT_CACHE allocation-free; larger
    // counts are formatted on demand.
    private fun countText(count: Int): String? = when {
        count <= 1 -> null
        count < COUNT_TEXT.size -> COUNT_TEXT[count]
        else -> count.toString()
    }

    fun isEmpty(stack: class_1799): Boolean = stack.method_7960()
    private fun count(stack: class_1799): Int = stack.method_7947()
    private fun barVisible(stack: class_1799): Boolean = stack.method_31578()
    private fun visibleBarWidth(stack: class_1799): Int = stack.method_31579()
    private fun visibleBarColor(stack: class_1799): Int = stack.method_31580()

    /** Cooldown progress of the stack for the local player; 0 when there is no player. */
    fun cooldown(stack: class_1799): Float {
        val mc = class_310.method_1551()
        // Without a local player the progress is 0, so draw skips the overlay.
        val player = mc.field_1724 ?: return 0f
        return player.method_7357().method_7905(stack, mc.method_61966().method_60637(true))
    }
}
