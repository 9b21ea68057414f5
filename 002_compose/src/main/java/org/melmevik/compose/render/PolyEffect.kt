package org.melmevik.compose.render

/**
 * A visual effect applied to a layer.
 */
sealed class PolyEffect {

    /**
     * A Gaussian blur with separate horizontal and vertical radii. [sigma] = [sigmaOf]([radius]).
     *
     * @param radiusX horizontal radius.
     * @param radiusY vertical radius.
     * @param clampEdges whether samples are clamped at the layer's edges.
     */
    class Blur(
        val radiusX: Float,
        val radiusY: Float,
        val clampEdges: Boolean,
    ) : PolyEffect() {

        /** Isotropic blur of [radius] along both axes. */
        constructor(radius: Float, clampEdges: Boolean) : this(radius, radius, clampEdges)

        /** The larger of the two axis radii. */
        val radius: Float get() = maxOf(radiusX, radiusY)

        /** The sigma equivalent of [radius]. */
        val sigma: Float get() = sigmaOf(radius)
        /**
         * A zero or negative axis radius gives sigma 0 instead of sigmaOf(0) = 0.5, so that axis
         * is left unblurred; the combined sigma has no such guard.
         */
        val sigmaX: Float get() = if (radiusX > 0f) sigmaOf(radiusX) else 0f
        val sigmaY: Float get() = if (radiusY > 0f) sigmaOf(radiusY) else 0f

        /**
         * Equality uses the stored radii rather than the derived sigmas, so Blur(3, 3, c) equals
         * Blur(3, c).
         */
        override fun equals(other: Any?): Boolean = other is Blur && radiusX == other.radiusX && radiusY == other.radiusY && clampEdges == other.clampEdges
        override fun hashCode(): Int = (radiusX.hashCode() * 31 + radiusY.hashCode()) * 31 + clampEdges.hashCode()
    }

    /** A color matrix of exactly 20 floats. */
    class ColorMatrix(val values: FloatArray) : PolyEffect() {
        init { require(values.size == 20) }
        /**
         * Array fields need content comparison here, because FloatArray equality is by identity.
         */
        override fun equals(other: Any?): Boolean = other is ColorMatrix && values.contentEquals(other.values)
        override fun hashCode(): Int = values.contentHashCode()
    }

    /** A tint of [color]. */
    class Tint(val color: Int) : PolyEffect() {
        override fun equals(other: Any?): Boolean = other is Tint && color == other.color
        /**
         * The packed color int serves directly as the hash.
         */
        override fun hashCode(): Int = color
    }

    /**
     * A refraction effect over a [band], with [strength] and chromatic [dispersion].
     */
    class Refract(
        val band: Float,
        val strength: Float,
        val dispersion: Float,
    ) : PolyEffect() {
        override fun equals(other: Any?): Boolean = other is Refract && band == other.band && strength == other.strength && dispersion == other.dispersion
        override fun hashCode(): Int = (band.hashCode() * 31 + strength.hashCode()) * 31 + dispersion.hashCode()
    }

    /** A highlight of [color] with the given [width] and [angle]. */
    class Highlight(val color: Int, val width: Float, val angle: Float) : PolyEffect() {
        override fun equals(other: Any?): Boolean = other is Highlight && color == other.color && width == other.width && angle == other.angle
        override fun hashCode(): Int = (color * 31 + width.hashCode()) * 31 + angle.hashCode()
    }

    /** Noise at [amount] with the given [scale]. */
    class Noise(val amount: Float, val scale: Float) : PolyEffect() {
        override fun equals(other: Any?): Boolean = other is Noise && amount == other.amount && scale == other.scale
        override fun hashCode(): Int = amount.hashCode() * 31 + scale.hashCode()
    }

    /** Translates the layer by ([dx], [dy]). */
    class Offset(val dx: Float, val dy: Float) : PolyEffect() {
        override fun equals(other: Any?): Boolean = other is Offset && dx == other.dx && dy == other.dy
        override fun hashCode(): Int = dx.hashCode() * 31 + dy.hashCode()
    }

    /**
     * A user-supplied [PolyEffectShader] run with the effect's [params].
     */
    class Custom(
        val shader: PolyEffectShader,
        val params: FloatArray,
    ) : PolyEffect() {
        /**
         * The shader is compared with its own equals, so two Custom effects match only if their
         * shaders do.
         */
        override fun equals(other: Any?): Boolean =
            other is Custom && shader == other.shader && params.contentEquals(other.params)

        override fun hashCode(): Int = shader.hashCode() * 31 + params.contentHashCode()
    }

    /**
     * A liquid-glass material over up to [MAX_SHAPES] [shapes], each packed as [SHAPE_STRIDE] floats;
     * [shapeCount] of them are in use. [shadow] > 0 adds a drop shadow whose extent also depends on
     * [sizeFactor]. [corners], when present, holds [CORNER_STRIDE] floats per shape.
     */
    class Liquid @JvmOverloads constructor(
        val thickness: Float,
        val refraction: Float,
        val dispersion: Float,
        val specular: Float,
        val shapes: FloatArray,
        val shapeCount: Int,
        val spacing: Float,
        val glowX: Float,
        val glowY: Float,
        val glowRadius: Float,
        val glowStrength: Float,
        val appear: Float,
        val style: Float,
        val shadow: Float,
        val dim: Float,
        val sizeFactor: Float,
        val clear: Boolean,
        val sampleId: Int = 0,
        val corners: FloatArray? = null,
    ) : PolyEffect() {

        init {
            // The arrays may be longer than shapeCount needs. A corners array that is too short
            // for shapeCount fails here even though corners is optional.
            require(
                shapeCount in 0..MAX_SHAPES && shapes.size >= shapeCount * SHAPE_STRIDE &&
                    (corners == null || corners.size >= shapeCount * CORNER_STRIDE)
            )
        }

        /** Outward extent of the effect: the refraction reach plus the drop shadow when [shadow] > 0. */
        val reach: Float
            get() {
                // A negative thickness clamps to 0, which makes reach 0 whatever the other values
                // are.
                val insetC = thickness.coerceAtLeast(0f)
                val spreadC = sizeFactor.coerceIn(0f, 1f)
                // With thickness 10, sizeFactor 0.5 and refraction 2, the shadow adds 10 * (0.58 +
                // 0.82 * 0.5) = 9.9, so reach is 20 + 9.9 = 29.9.
                val shadowRadiusC = if (shadow > 0f) insetC * (SHADOW_BASE + SHADOW_SIZE * spreadC) else 0f
                return insetC * refraction.coerceAtLeast(0f) + shadowRadiusC
            }

        override fun equals(
            other: Any?,
        ): Boolean =
            other is Liquid && thickness == other.thickness && refraction == other.refraction &&
                dispersion == other.dispersion && specular == other.specular &&
                shapeCount == other.shapeCount && shapes.contentEquals(other.shapes) &&
                spacing == other.spacing && glowX == other.glowX && glowY == other.glowY &&
                glowRadius == other.glowRadius && glowStrength == other.glowStrength &&
                appear == other.appear && style == other.style && shadow == other.shadow &&
                dim == other.dim && sizeFactor == other.sizeFactor && clear == other.clear &&
                sampleId == other.sampleId && corners.contentEquals(other.corners)

        override fun hashCode(): Int {
            var h = thickness.hashCode()
            h = h * 31 + refraction.hashCode()
            h = h * 31 + dispersion.hashCode()
            h = h * 31 + specular.hashCode()
            h = h * 31 + shapes.contentHashCode()
            h = h * 31 + shapeCount
            h = h * 31 + spacing.hashCode()
            h = h * 31 + glowX.hashCode()
            h = h * 31 + glowY.hashCode()
            h = h * 31 + glowRadius.hashCode()
            h = h * 31 + glowStrength.hashCode()
            h = h * 31 + appear.hashCode()
            h = h * 31 + style.hashCode()
            h = h * 31 + shadow.hashCode()
            h = h * 31 + dim.hashCode()
            h = h * 31 + sizeFactor.hashCode()
            h = h * 31 + clear.hashCode()
            h = h * 31 + sampleId
            // contentHashCode on a null corners array yields 0, and contentEquals treats two nulls
            // as equal.
            h = h * 31 + corners.contentHashCode()
            return h
        }

        companion object {
            /** Maximum number of shapes. */
            const val MAX_SHAPES = 8

            /** Floats per shape. */
            const val SHAPE_STRIDE = 5

            /** Floats per corner entry. */
            const val CORNER_STRIDE = 4

            /* Shadow extent factor: BASE + SIZE * sizeFactor, scaled by thickness. */
            private const val SHADOW_BASE = 0.58f
            private const val SHADOW_SIZE = 0.82f
        }
    }

    companion object {
        /**
         * Radius 3 maps to sigma 0.57735 * 3 + 0.5 ≈ 2.232.
         */
        private const val SIGMA_SCALE = 0.57735f // sqrt(1/3)
        private const val SIGMA_BIAS = 0.5f

        /** Gaussian sigma for a radius. */
        fun sigmaOf(radius: Float): Float = SIGMA_SCALE * radius + SIGMA_BIAS

        /**
         * This is the inverse of sigmaOf. For example, sigma 2.232 gives about radius 3, and any
         * sigma below 0.5 gives a negative radius.
         */
        fun radiusOf(sigma: Float): Float = (sigma - SIGMA_BIAS) / SIGMA_SCALE
    }
}
