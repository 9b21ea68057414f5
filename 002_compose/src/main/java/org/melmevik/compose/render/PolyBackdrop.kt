package org.melmevik.compose.render

/**
 * Declarative description of a backdrop effect: which [source] to capture, the
 * [chain] of effects to run over it, and the capture settings ([downscale],
 * [padding], [sample]). [fallbackColor] is an ARGB color.
 *
 * [source] is one of [SOURCE_BEHIND] or [SOURCE_GAME_FRAME].
 */
class PolyBackdrop(
    val source: Int,
    val chain: PolyEffectChain,
    val downscale: Int,
    val padding: Float,
    val sample: Boolean,
    val fallbackColor: Int,
) {
    companion object {
        const val SOURCE_BEHIND = 0
        const val SOURCE_GAME_FRAME = 1
    }

    /**
     * Value equality over all six fields; hashCode below must fold exactly the same fields to stay
     * consistent.
     */
    override fun equals(other: Any?): Boolean = other is PolyBackdrop &&
        source == other.source && chain == other.chain && downscale == other.downscale &&
        padding == other.padding && sample == other.sample && fallbackColor == other.fallbackColor

    override fun hashCode(): Int {
        // Usual multiply-by-31 fold; Int overflow just wraps, which a hash tolerates.
        var h = source
        h = h * 31 + chain.hashCode()
        h = h * 31 + downscale
        h = h * 31 + padding.hashCode()
        h = h * 31 + sample.hashCode()
        return h * 31 + fallbackColor
    }
}
