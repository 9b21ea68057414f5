package org.melmevik.compose.minecraft.render

import net.minecraft.class_276

/**
 * Draws the colour texture of a [target] as a pixel-space quad at ([x], [y], [w], [h]), sampling the UV range
 * ([u0], [v0])..([u1], [v1]) with the given [alpha].
 */
internal interface TextureRenderer {
    /**
     * The UV range is independent of the quad. For example, u0 = 0, u1 = 0.5 draws the left half
     * of the texture across the full width `w`.
     */
    fun texture(
        target: class_276,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        u0: Float,
        v0: Float,
        u1: Float,
        v1: Float,
        alpha: Float,
    )
}
