package org.melmevik.compose.minecraft.mc

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import net.minecraft.unmapped.C_88708284
import org.melmevik.compose.render.RenderContext

/**
 * Java-facing entry point. JvmStatic and JvmOverloads let Java call these members without the
 * object instance and without every defaulted argument.
 */
public object McItemIcons {
    /** The native inventory item size. */
    public const val ITEM_SIZE: Float = 16f

    /**
     * The atlas flag is read again on every access, so nothing is cached here.
     */
    @JvmStatic
    public val available: Boolean get() = McItemAtlas.available.value as Boolean

    @JvmStatic
    public val unavailableReason: String? get() = McItemAtlas.unavailableReason

    /** Whether items show their cooldown overlay; always false, as cooldowns are not available here. */
    @JvmStatic
    public val cooldownOverlay: Boolean get() = false

    /** Opens an icon handle for one item stack. */
    @JvmStatic
    public fun open(stack: C_88708284): McItemIconHandle = McItemAtlas.open(stack)

    /**
     * Delegates to the atlas; the outcome shows through available and unavailableReason.
     */
    @JvmStatic
    public fun requestAvailability() {
        McItemAtlas.requestAvailability()
    }

    /** Renders all pending item tiles. */
    @JvmStatic
    public fun renderPending() {
        McItemAtlas.renderAll()
    }

    /**
     * Draws a slot's decorations onto any [RenderContext] at dp [size] (default 16f): the durability
     * bar plus the stack count above 1, or [countOverride] when given.
     */
    @JvmOverloads
    @JvmStatic
    public fun drawDecorations(
        ctx: RenderContext,
        stack: C_88708284,
        x: Float,
        y: Float,
        size: Float = ITEM_SIZE,
        countOverride: String? = null,
    ): Unit = McItemDecorations.draw(ctx, stack, x, y, size, countOverride)
}
