/*
 * Collects the item-icon entry points in one static facade: each member forwards to McItemAtlas or
 * McItemDecorations, and @JvmStatic lets Java call them without going through INSTANCE.
 */
package org.melmevik.compose.minecraft.mc

import net.minecraft.class_1799
import org.melmevik.compose.render.RenderContext

public object McItemIcons {
	public const val ITEM_SIZE: Float = 16f

	@JvmStatic
	public val available: Boolean get() = McItemAtlas.available.value

	@JvmStatic
	public val unavailableReason: String? get() = McItemAtlas.unavailableReason

	/**
	 * Always true, whatever the atlas state.
	 */
	@JvmStatic
	public val cooldownOverlay: Boolean get() = true

	@JvmStatic
	public fun open(stack: class_1799): McItemIconHandle = McItemAtlas.open(stack)

	@JvmStatic
	public fun requestAvailability() = McItemAtlas.requestAvailability()

	@JvmStatic
	public fun renderPending() = McItemAtlas.renderAll()

	@JvmStatic
	@JvmOverloads
	public fun drawDecorations(
		ctx: RenderContext,
		stack: class_1799,
		x: Float,
		y: Float,
		size: Float = ITEM_SIZE,
		countOverride: String? = null,
	) = McItemDecorations.draw(ctx, stack, x, y, size, countOverride)
}
