package org.melmevik.compose.effect

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A single visual effect.
 */
@Immutable
sealed class Effect private constructor() {

    /**
     * @param radius The blur radius in dp.
     * @param edgeTreatment How the blur samples past the edge of the layer.
     */
    class Blur(val radius: Dp, val edgeTreatment: TileMode = TileMode.Clamp) : Effect() {
        /**
         * Effects are plain classes rather than data classes, so value equality is written by
         * hand. Two effects built from equal arguments compare equal even when they are separate
         * instances.
         */
        override fun equals(other: Any?): Boolean =
            other is Blur && radius == other.radius && edgeTreatment == other.edgeTreatment

        /**
         * Combines the field hashes as 31 * first + second, so swapping the field values changes
         * the result.
         */
        override fun hashCode(): Int = 31 * radius.hashCode() + edgeTreatment.hashCode()
    }

    /**
     * @param matrix A ColorMatrix from androidx.compose.ui.graphics.
     */
    class ColorMatrix(val matrix: androidx.compose.ui.graphics.ColorMatrix) : Effect() {
        override fun equals(other: Any?): Boolean =
            other is ColorMatrix && this.matrix == other.matrix

        override fun hashCode(): Int = matrix.hashCode()
    }

    /**
     * A flat color laid over the content.
     *
     * @param color The overlay color.
     * @param alpha How opaque the overlay is.
     */
    class Tint(val color: Color = Color.Unspecified, val alpha: Float = 1f) : Effect() {
        override fun equals(other: Any?): Boolean =
            other is Tint && color == other.color && alpha == other.alpha

        override fun hashCode(): Int = 31 * color.hashCode() + alpha.hashCode()
    }

    /**
     * A banded edge refraction.
     *
     * @param band How far in from the edge the refraction reaches, in dp.
     * @param strength The refraction strength.
     * @param dispersion The chromatic dispersion at the edge. 0 turns it off.
     */
    class Refract(val band: Dp, val strength: Float, val dispersion: Float = 0.12f) : Effect() {
        override fun equals(other: Any?): Boolean =
            other is Refract && band == other.band && strength == other.strength &&
                dispersion == other.dispersion

        /**
         * The nested 31 * (31 * a + b) + c form is the same scheme carried over three fields.
         */
        override fun hashCode(): Int =
            31 * (31 * band.hashCode() + strength.hashCode()) + dispersion.hashCode()
    }

    /**
     * A rim highlight.
     *
     * @param color The stroke color, alpha included.
     * @param width The stroke width in dp.
     * @param angle The highlight direction in degrees.
     */
    class Highlight(
        val color: Color = Color.White.copy(alpha = 0.3f),
        val width: Dp = 1.dp,
        val angle: Float = -45f,
    ) : Effect() {
        override fun equals(other: Any?): Boolean =
            other is Highlight && color == other.color && width == other.width &&
                angle == other.angle

        override fun hashCode(): Int =
            31 * (31 * color.hashCode() + width.hashCode()) + angle.hashCode()
    }

    /**
     * Noise over the content.
     *
     * @param amount How much of the noise to mix in.
     * @param scale The grain size in dp.
     */
    class Noise(val amount: Float, val scale: Dp = 1.dp) : Effect() {
        override fun equals(other: Any?): Boolean =
            other is Noise && amount == other.amount && scale == other.scale

        override fun hashCode(): Int = 31 * amount.hashCode() + scale.hashCode()
    }

    /**
     * Any compiled [EffectShader].
     *
     * @param shader The compiled shader.
     * @param params Up to [EffectShader.paramCount] floats, handed to the shader in order.
     */
    class Custom(val shader: EffectShader, val params: FloatArray = FloatArray(0)) : Effect() {
        /**
         * Passing fewer params than the shader accepts is allowed. Passing more throws
         * IllegalArgumentException when the effect is built.
         */
        init {
            require(params.size <= shader.paramCount)
        }

        /**
         * FloatArray uses identity for ==, so params are compared by content. Two Custom effects
         * built from separate arrays holding the same values count as equal.
         */
        override fun equals(other: Any?): Boolean =
            other is Custom && shader == other.shader && params.contentEquals(other.params)

        /**
         * Uses the content hash to match the content comparison in equals.
         */
        override fun hashCode(): Int = 31 * shader.hashCode() + params.contentHashCode()
    }

    /**
     * A liquid glass treatment.
     *
     * @param thickness The glass thickness in dp.
     * @param refraction How strongly the backdrop is bent.
     * @param dispersion Chromatic edge split, 0 for none.
     * @param specular Strength of the rim specular.
     * @param variant The glass variant.
     * @param tint Optional color washed over the result. [Color.Unspecified] leaves it clear.
     */
    class Liquid(
        val thickness: Dp = 20.dp,
        val refraction: Float = 1f,
        val dispersion: Float = 0.1f,
        val specular: Float = 1f,
        val variant: LiquidVariant = LiquidVariant.Regular,
        val tint: Color = Color.Unspecified,
        val blur: Dp = Dp.Unspecified,
        val style: Float = Float.NaN,
        val shadow: Float = Float.NaN,
        val dim: Float = 0f,
        val appear: Float = 1f,
        val glowCenter: androidx.compose.ui.geometry.Offset =
            androidx.compose.ui.geometry.Offset.Unspecified,
        val glowRadius: Dp = 0.dp,
        val glowStrength: Float = 0f,
    ) : Effect() {
        /**
         * Floats are compared by bit pattern because style and shadow default to NaN, and NaN ==
         * NaN is false. With plain == a default Liquid would never equal another default Liquid,
         * or even itself. Bit comparison also treats 0f and -0f as different values.
         */
        override fun equals(other: Any?): Boolean =
            other is Liquid && thickness == other.thickness &&
                refraction.toBits() == other.refraction.toBits() &&
                dispersion.toBits() == other.dispersion.toBits() &&
                specular.toBits() == other.specular.toBits() &&
                variant == other.variant && tint == other.tint && blur == other.blur &&
                style.toBits() == other.style.toBits() &&
                shadow.toBits() == other.shadow.toBits() && dim.toBits() == other.dim.toBits() &&
                appear.toBits() == other.appear.toBits() && glowCenter == other.glowCenter &&
                glowRadius == other.glowRadius && glowStrength.toBits() == other.glowStrength.toBits()

        /**
         * Hashes the same bit patterns that equals compares, so equal instances always hash alike.
         * Any field added to or removed from equals must change here too, in the same place.
         */
        override fun hashCode(): Int {
            var h = thickness.hashCode()
            h = 31 * h + refraction.toBits()
            h = 31 * h + dispersion.toBits()
            h = 31 * h + specular.toBits()
            h = 31 * h + variant.hashCode()
            h = 31 * h + tint.hashCode()
            h = 31 * h + blur.hashCode()
            h = 31 * h + style.toBits()
            h = 31 * h + shadow.toBits()
            h = 31 * h + dim.toBits()
            h = 31 * h + appear.toBits()
            h = 31 * h + glowCenter.hashCode()
            h = 31 * h + glowRadius.hashCode()
            return 31 * h + glowStrength.toBits()
        }
    }
}
