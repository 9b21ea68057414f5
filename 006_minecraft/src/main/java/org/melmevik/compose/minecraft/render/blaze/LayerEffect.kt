package org.melmevik.compose.minecraft.render.blaze

import org.melmevik.compose.render.PolyEffectChain

/**
 * An effect [chain] applied over the region [x0]..[y1] with its [radius] and render [scale].
 */
class LayerEffect(val chain: PolyEffectChain, val x0: Float, val y0: Float, val x1: Float, val y1: Float, val radius: Float, val scale: Float) {
    /** True when the chain has no stages or effects to apply. */
    val passthrough get() = chain.textureStages.isEmpty() && chain.colorMatrix == null && chain.refract == null &&
        chain.highlight == null && chain.noise == null && chain.liquid == null

    /** This effect with its bounds offset by (-[ox], -[oy]). */
    fun local(ox: Float, oy: Float) = LayerEffect(chain, x0 - ox, y0 - oy, x1 - ox, y1 - oy, radius, scale)
}
