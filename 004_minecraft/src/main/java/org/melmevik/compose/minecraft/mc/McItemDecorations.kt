package org.melmevik.compose.minecraft.mc

import net.minecraft.unmapped.C_88708284
import org.melmevik.compose.mc.McFontQueue
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.RenderContext

/** Legacy item slot decorations: the durability bar and the stack count. */
internal object McItemDecorations {
    private const val ITEM = 16f
    private const val BAR_X = 2f
    private const val BAR_Y = 13f
    private const val BAR_WIDTH = 13f
    private const val COUNT_RIGHT = 17f
    private const val COUNT_TOP = 9f
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val COUNT_CACHE = 128

    // Opaque black backing of the durability bar.
    private val BAR_BACKGROUND = PolyColor(0xFF000000.toInt())

    /**
     * Cache identity: the count, the bar visibility, width and colour, and an active cooldown fold
     * together, so an unchanged slot keeps the same key. Returns 0 for an empty stack.
     */
    fun key(stack: C_88708284): Long {
        // Every empty stack shares key 0.
        if (isEmpty(stack)) return 0L
        var key = count(stack).toLong()
        val bar = barVisible(stack)
        key = key * 31 + (if (bar) 1 else 0)
        key = key * 31 + (if (bar) visibleBarWidth(stack) else 0)
        key = key * 31 + (if (bar) visibleBarColor(stack) else 0)
        // cooldown() is always 0 here, so this term contributes nothing.
        key = key * 31 + (if (cooldown(stack) > 0f) 1 else 0)
        return key
    }

    /**
     * Draws the durability bar and the stack count (or [countOverride]) for a slot of [size] at
     * ([x], [y]); draws nothing when [size] is not positive.
     */
    fun draw(
        ctx: RenderContext,
        stack: C_88708284,
        x: Float,
        y: Float,
        size: Float,
        countOverride: String?,
    ) {
        // A zero or negative size would give a zero or mirrored scale.
        if (size <= 0f) return
        // A slot of the item's own logical size has scale 1.
        val scale = size / ITEM
        if (!isEmpty(stack)) drawBar(ctx, stack, x, y, scale)
        // An override is drawn even over an empty stack.
        val countText = countOverride ?: if (!isEmpty(stack)) countText(count(stack)) else null
        if (!countText.isNullOrEmpty()) {
            // Measured at scale 1, so the width is in item units and is scaled below.
            val width = McFontQueue.measureTextWidth(countText, 1f)
            // Right-aligned to the count edge, scaled with the slot.
            val counting_x = x + (COUNT_RIGHT - width) * scale
            val counting_y = y + COUNT_TOP * scale
            ctx.mcText(countText, counting_x, counting_y, WHITE, true, scale)
        }
    }

    private fun drawBar(ctx: RenderContext, stack: C_88708284, x: Float, y: Float, scale: Float) {
        if (!barVisible(stack)) return
        ctx.rect(x + BAR_X * scale, y + BAR_Y * scale, BAR_WIDTH * scale, 2f * scale, BAR_BACKGROUND)
        // A black 2 px backing, a dark 1 px track, then the health-coloured fill over it.
        val health = legacyHealth(stack)
        // Track red is (255 - health) / 4, so 0 at full health and 63 at none; green stays 64.
        ctx.rect(x + BAR_X * scale, y + BAR_Y * scale, (BAR_WIDTH - 1f) * scale, 1f * scale,
            PolyColor(0xFF000000.toInt() or ((255 - health) / 4 shl 16) or (64 shl 8)))
        ctx.rect(x + BAR_X * scale, y + BAR_Y * scale, visibleBarWidth(stack) * scale, 1f * scale,
            PolyColor(0xFF000000.toInt() or (legacyBarColor(health) and 0xFFFFFF)))
    }

    // Cached count strings, so common amounts allocate nothing per draw.
    private val COUNT_TEXT = Array(COUNT_CACHE) { it.toString() }

    /**
     * Counts 0 and 1 show no text; counts 2 to 127 reuse the cached strings.
     */
    private fun countText(count: Int): String? = when {
        count <= 1 -> null
        count < COUNT_TEXT.size -> COUNT_TEXT[count]
        else -> count.toString()
    }

    /** The raw Minecraft calls, one line each. */
    fun isEmpty(stack: C_88708284): Boolean = stack.m_23235460() == null || stack.f_60602012 <= 0

    private fun count(stack: C_88708284): Int = stack.f_60602012

    private fun barVisible(stack: C_88708284): Boolean = stack.m_39273794()

    /**
     * The width is 13 scaled by one minus m_30227787 / m_74550539. A ratio of 0.5 gives round(6.5)
     * = 7 of 13; a ratio of 0 gives the full 13.
     */
    private fun visibleBarWidth(stack: C_88708284): Int =
        Math.round(13.0 - stack.m_30227787() * 13.0 / stack.m_74550539()).toInt()

    private fun visibleBarColor(stack: C_88708284): Int = legacyBarColor(legacyHealth(stack))

    /**
     * The same ratio on 0..255: 0 gives 255, 0.5 gives round(127.5) = 128, and 1 gives 0.
     */
    private fun legacyHealth(stack: C_88708284): Int =
        Math.round(255.0 - stack.m_30227787() * 255.0 / stack.m_74550539()).toInt()

    /**
     * Green (0x00FF00) at health 255, red (0xFF0000) at 0, and a red and green mix in between.
     */
    private fun legacyBarColor(health: Int): Int = (255 - health) shl 16 or (health shl 8)

    fun cooldown(stack: C_88708284): Float = 0f
}
