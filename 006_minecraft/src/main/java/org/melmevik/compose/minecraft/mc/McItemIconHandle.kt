/*
 * Declares a closeable handle for one item stack's icon: update swaps the stack, draw and
 * drawDecorations paint into a RenderContext, and close ends the handle.
 */
package org.melmevik.compose.minecraft.mc

import net.minecraft.class_1799
import org.melmevik.compose.render.RenderContext

public interface McItemIconHandle : AutoCloseable {
	public val stack: class_1799
	public val isClosed: Boolean
	public val revision: Int
	public var decorations: Boolean
	public fun update(stack: class_1799)
	public fun draw(ctx: RenderContext, x: Float, y: Float, w: Float, h: Float, alpha: Float = 1f): Boolean
	public fun drawDecorations(ctx: RenderContext, x: Float, y: Float, size: Float, countOverride: String? = null)
	public fun setBaseSize(devicePx: Float, maxScale: Float = 1f)
	/**
	 * Inherited from AutoCloseable, so a handle can be scoped with Kotlin's use block.
	 */
	override fun close()
}
