package org.melmevik.compose.render

import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * A composed view of a [PolyEffect] list: consecutive blurs with the same edge mode collapse into one,
 * color effects multiply into one matrix, and later refracts win. Custom effects keep their order in
 * [textureStages].
 */
class PolyEffectChain internal constructor(val effects: List<PolyEffect>) {
    /** Backend parts that sample a texture, in submitted order. */
    val textureStages: List<PolyEffect>

    /** Combined Gaussian sigma of the leading blur stages (passes compose by adding variances). */
    val blurSigma: Float

    /**
     * The last Refract given wins. It is null whenever a Liquid is present.
     */
    val refract: PolyEffect.Refract?

    /** 5x4 RGBA matrix (20 floats), or null when there is no color effect or the result is the identity. */
    val colorMatrix: FloatArray?

    val noise: PolyEffect.Noise?

    val highlight: PolyEffect.Highlight?

    val liquid: PolyEffect.Liquid?

    /** Total content shift applied by the [PolyEffect.Offset] effects. */
    val offsetX: Float
    val offsetY: Float

    /**
     * Sampling margin outside the layer: 3 sigma for all blur stages, the length of the total offset,
     * and the liquid reach.
     */
    val outset: Float

    /** True when a non-blur texture stage is present. */
    val hasCustom: Boolean

    /**
     * True only when nothing survives composition. Zero-radius blurs or an identity color matrix
     * alone still leave the chain empty.
     */
    val isEmpty: Boolean

    /**
     * Equality follows the source list only. Every derived field is computed from it, so equal
     * lists give equal chains.
     */
    override fun equals(other: Any?) = other is PolyEffectChain && effects == other.effects

    override fun hashCode() = effects.hashCode()

    companion object {
        val Empty = PolyEffectChain(emptyList())

        private val IDENTITY = floatArrayOf(
            1f, 0f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f, 0f,
            0f, 0f, 1f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        )

        /** Result = [next] applied after [prev], so appended color effects compose in submission order. */
        private fun concat(next: FloatArray, prev: FloatArray?): FloatArray {
            // Copy so that colorMatrix never aliases the effect's own values array.
            if (prev == null) return next.copyOf()
            val out = FloatArray(20)
            // Affine 4x5 product. The scale part is next times prev, and prev's translation passes
            // through next before next's own is added. Example: if prev adds 10 to red and next
            // doubles red, red becomes 2r + 20.
            for (row in 0 until 4) {
                for (col in 0 until 5) {
                    var acc = if (col == 4) next[row * 5 + 4] else 0f
                    for (k in 0 until 4) acc += next[row * 5 + k] * prev[k * 5 + col]
                    out[row * 5 + col] = acc
                }
            }
            return out
        }

        private fun tintMatrix(color: Int): FloatArray {
            // ushr keeps the alpha byte in 0..255 even when the color int is negative.
            val a = (color ushr 24) / 255f
            // Channels are premultiplied and stay on the 0..255 scale of the translation column.
            // Example: 0x80FF0000 gives a = 128/255, a red offset of 128 and keep of about 0.5,
            // which is a source-over of the tint onto every channel.
            val r = ((color shr 16) and 0xFF) * a
            val g = ((color shr 8) and 0xFF) * a
            val b = (color and 0xFF) * a
            val keep = 1f - a
            return floatArrayOf(
                keep, 0f, 0f, 0f, r,
                0f, keep, 0f, 0f, g,
                0f, 0f, keep, 0f, b,
                0f, 0f, 0f, keep, 255f * a,
            )
        }
    }

    init {
        val stages = ArrayList<PolyEffect>()
        var refract: PolyEffect.Refract? = null
        var noise: PolyEffect.Noise? = null
        var highlight: PolyEffect.Highlight? = null
        var liquid: PolyEffect.Liquid? = null
        var matrix: FloatArray? = null
        var offsetX = 0f
        var offsetY = 0f
        // Refract, noise, highlight and liquid keep the last one given. Offsets add up, and color
        // effects fold in submission order.
        for (effect in effects) {
            when (effect) {
                is PolyEffect.Blur -> if (effect.radius > 0f) {
                    // Blurs with radius 0 or less were already dropped. Only an adjacent blur with
                    // the same edge mode merges, so a Custom between two blurs keeps them apart.
                    val last = stages.lastOrNull()
                    if (last is PolyEffect.Blur && last.clampEdges == effect.clampEdges) {
                        // Each separable pass applies a Gaussian of its own sigma, so two in a row compose by
                        // summing variances along each axis. Anisotropic passes compose per axis, same rule.
                        val sigmaX = hypot(last.sigmaX.toDouble(), effect.sigmaX.toDouble()).toFloat()
                        val sigmaY = hypot(last.sigmaY.toDouble(), effect.sigmaY.toDouble()).toFloat()
                        // Example: sigmas 3 and 4 merge to 5. An axis whose combined sigma is 0
                        // gets radius 0.
                        stages[stages.lastIndex] = PolyEffect.Blur(
                            if (sigmaX > 0f) PolyEffect.radiusOf(sigmaX) else 0f,
                            if (sigmaY > 0f) PolyEffect.radiusOf(sigmaY) else 0f,
                            effect.clampEdges,
                        )
                    } else stages += effect
                }
                is PolyEffect.Custom -> stages += effect
                is PolyEffect.Refract -> refract = effect
                is PolyEffect.Noise -> noise = effect
                is PolyEffect.Highlight -> highlight = effect
                is PolyEffect.Liquid -> liquid = effect
                is PolyEffect.ColorMatrix -> matrix = concat(effect.values, matrix)
                is PolyEffect.Tint -> matrix = concat(tintMatrix(effect.color), matrix)
                is PolyEffect.Offset -> {
                    offsetX += effect.dx
                    offsetY += effect.dy
                }
            }
        }
        // sigma2 counts blurs only until the first non-blur stage, while offset2 counts every
        // blur. Example: a blur of sigma 2 and an offset of (3, 4) give an outset of 3*2 + 5 = 11.
        var sigma2 = 0f
        var offset2 = 0f
        var hasCustom = false
        var offsetsLeading = true
        for (stage in stages) {
            when (stage) {
                is PolyEffect.Blur -> {
                    val variance = stage.sigma * stage.sigma
                    offset2 += variance
                    if (offsetsLeading) sigma2 += variance
                }
                else -> {
                    offsetsLeading = false
                    hasCustom = true
                }
            }
        }
        // The comparison is exact, so only a result exactly equal to the identity is dropped, such
        // as a tint with alpha 0.
        val values = if (matrix != null && !matrix.contentEquals(IDENTITY)) matrix else null
        textureStages = stages
        blurSigma = sqrt(sigma2.toDouble()).toFloat()
        // Liquid replaces both refract and highlight.
        this.refract = if (liquid != null) null else refract
        colorMatrix = values
        this.noise = noise
        this.highlight = if (liquid != null) null else highlight
        this.liquid = liquid
        this.offsetX = offsetX
        this.offsetY = offsetY
        // Gaussian margin was accumulated in squared sigma; every Offset also shifts the content, hence its
        // length. Liquid adds its full reach.
        outset = 3f * sqrt(offset2.toDouble()).toFloat() + hypot(offsetX.toDouble(), offsetY.toDouble()).toFloat() +
            (liquid?.reach ?: 0f)
        this.hasCustom = hasCustom
        isEmpty = stages.isEmpty() && refract == null && liquid == null && values == null &&
            noise == null && highlight == null && offsetX == 0f && offsetY == 0f
    }
}
