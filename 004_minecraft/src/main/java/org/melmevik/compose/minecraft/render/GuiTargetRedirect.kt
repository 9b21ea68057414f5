package org.melmevik.compose.minecraft.render

import net.minecraft.class_276

/**
 * Shared state for redirecting GUI rendering to an off-screen [target], with an optional scissor mapping and item
 * render size.
 */
internal object GuiTargetRedirect {
    /**
     * These are plain fields with no accessors and no synchronisation.
     */
    @JvmField
    var target: class_276? = null

    @JvmField
    var itemRenderSizePx: Int = 0

    @JvmField
    var scissorTransform: ScissorTransform? = null

    internal fun interface ScissorTransform {
        fun map(left: Int, top: Int, right: Int, bottom: Int): IntArray
    }
}
