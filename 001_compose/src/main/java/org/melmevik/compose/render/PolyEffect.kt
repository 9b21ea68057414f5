/*
 * Describes drawing effects as plain value objects under one sealed type, so code that receives a
 * PolyEffect can branch over the known variants. Every variant overrides equals and hashCode to
 * compare field by field, and arrays by content, so two effects built from the same numbers are
 * equal and hash alike. Blur turns its radii into sigma values through the shared companion
 * conversion. Liquid checks its packed shape arrays when it is built and reports through getReach
 * how far its drawing can spread.
 */
package org.melmevik.compose.render

sealed class PolyEffect {
    class Blur(val radiusX: Float, val radiusY: Float, val clampEdges: Boolean) : PolyEffect() {
        /**
         * Uses one radius for both axes, e.g. Blur(4f, true) gives radiusX = radiusY = 4.
         */
        constructor(radius: Float, clampEdges: Boolean) : this(radius, radius, clampEdges)

        /**
         * The larger axis wins, e.g. radiusX 3 and radiusY 10 give 10.
         */
        fun getRadius(): Float = maxOf(radiusX, radiusY)

        /**
         * Because sigmaOf adds a bias, this is never zero for a zero radius: radius 0 gives 0.5.
         */
        val sigma: Float get() = sigmaOf(getRadius())

        /**
         * Each axis returns 0 for a zero or negative radius instead of the biased value, so that
         * axis can be skipped; radius 6 gives about 0.57735 * 6 + 0.5 ≈ 3.96.
         */
        val sigmaX: Float get() = if (radiusX > 0f) sigmaOf(radiusX) else 0f
        val sigmaY: Float get() = if (radiusY > 0f) sigmaOf(radiusY) else 0f

        override fun equals(other: Any?): Boolean = other is Blur
            && radiusX == other.radiusX && radiusY == other.radiusY
            && clampEdges == other.clampEdges

        override fun hashCode(): Int = (radiusX.hashCode() * 31 + radiusY.hashCode()) * 31 + clampEdges.hashCode()
    }

    class Tint(val color: Int) : PolyEffect() {
        override fun equals(other: Any?): Boolean = other is Tint && color == other.color
        /**
         * The packed color int serves directly as the hash.
         */
        override fun hashCode(): Int = color
    }

    class Noise(val amount: Float, val scale: Float) : PolyEffect() {
        override fun equals(other: Any?): Boolean = other is Noise && amount == other.amount && scale == other.scale
        override fun hashCode(): Int = amount.hashCode() * 31 + scale.hashCode()
    }

    class Offset(val dx: Float, val dy: Float) : PolyEffect() {
        override fun equals(other: Any?): Boolean = other is Offset && dx == other.dx && dy == other.dy
        override fun hashCode(): Int = dx.hashCode() * 31 + dy.hashCode()
    }

    class Highlight(val color: Int, val width: Float, val angle: Float) : PolyEffect() {
        override fun equals(other: Any?): Boolean = other is Highlight && color == other.color
            && width == other.width && angle == other.angle
        override fun hashCode(): Int = (color * 31 + width.hashCode()) * 31 + angle.hashCode()
    }

    class Refract(val band: Float, val strength: Float, val dispersion: Float) : PolyEffect() {
        override fun equals(other: Any?): Boolean = other is Refract
            && band == other.band && strength == other.strength && dispersion == other.dispersion
        override fun hashCode(): Int = (band.hashCode() * 31 + strength.hashCode()) * 31 + dispersion.hashCode()
    }

    /**
     * Holds exactly 20 values; any other size makes require throw IllegalArgumentException during
     * construction.
     */
    class ColorMatrix(val values: FloatArray) : PolyEffect() {
        init {
            require(values.size == 20)
        }

        override fun equals(other: Any?): Boolean = other is ColorMatrix && values.contentEquals(other.values)
        override fun hashCode(): Int = values.contentHashCode()
    }

    /**
     * Equality depends on the shader's own equals, plus the parameter contents.
     */
    class Custom(val shader: PolyEffectShader, val params: FloatArray) : PolyEffect() {
        override fun equals(other: Any?): Boolean = other is Custom
            && shader == other.shader && params.contentEquals(other.params)
        override fun hashCode(): Int = shader.hashCode() * 31 + params.contentHashCode()
    }

    /**
     * Shapes are packed as SHAPE_STRIDE floats per shape. Corners, when present, take
     * CORNER_STRIDE floats per shape. Only the first shapeCount entries must exist, and arrays may
     * be longer.
     */
    class Liquid(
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
        val sampleId: Int,
        val corners: FloatArray?,
    ) : PolyEffect() {
        /**
         * Same as the primary constructor with corners left null.
         */
        constructor(
            thickness: Float,
            refraction: Float,
            dispersion: Float,
            specular: Float,
            shapes: FloatArray,
            shapeCount: Int,
            spacing: Float,
            glowX: Float,
            glowY: Float,
            glowRadius: Float,
            glowStrength: Float,
            appear: Float,
            style: Float,
            shadow: Float,
            dim: Float,
            sizeFactor: Float,
            clear: Boolean,
            sampleId: Int,
        ) : this(
            thickness, refraction, dispersion, specular, shapes, shapeCount,
            spacing, glowX, glowY, glowRadius, glowStrength, appear, style,
            shadow, dim, sizeFactor, clear, sampleId, null,
        )

        /**
         * Same again with sampleId 0 and no corners.
         */
        constructor(
            thickness: Float,
            refraction: Float,
            dispersion: Float,
            specular: Float,
            shapes: FloatArray,
            shapeCount: Int,
            spacing: Float,
            glowX: Float,
            glowY: Float,
            glowRadius: Float,
            glowStrength: Float,
            appear: Float,
            style: Float,
            shadow: Float,
            dim: Float,
            sizeFactor: Float,
            clear: Boolean,
        ) : this(
            thickness, refraction, dispersion, specular, shapes, shapeCount,
            spacing, glowX, glowY, glowRadius, glowStrength, appear, style,
            shadow, dim, sizeFactor, clear, 0, null,
        )

        /**
         * For example, shapeCount 3 needs at least 15 shape floats and, if corners is given, at
         * least 12 corner floats. A count outside 0..8 or a short array throws
         * IllegalArgumentException.
         */
        init {
            require(
                shapeCount in 0..MAX_SHAPES
                    && shapes.size >= shapeCount * SHAPE_STRIDE
                    && (corners == null || corners.size >= shapeCount * CORNER_STRIDE)
            )
        }

        /**
         * Negative thickness and refraction count as 0, and sizeFactor is clamped to 0..1.
         * Example: thickness 10, refraction 0.5, shadow 1, sizeFactor 0.5 give a bulge of 5 plus a
         * shadow of 10 * (0.58 + 0.41) = 9.9, so 14.9. With shadow ≤ 0, only the bulge counts.
         */
        fun getReach(): Float {
            val t = thickness.coerceAtLeast(0f)
            val size = sizeFactor.coerceIn(0f, 1f)
            val shadowReach = if (shadow > 0f) t * (SHADOW_BASE + SHADOW_SIZE * size) else 0f
            val bulge = t * refraction.coerceAtLeast(0f)
            return bulge + shadowReach
        }

        /**
         * Whole arrays are compared, so entries past shapeCount still affect equality. Two null
         * corner arrays count as equal.
         */
        override fun equals(other: Any?): Boolean = other is Liquid
            && thickness == other.thickness && refraction == other.refraction
            && dispersion == other.dispersion && specular == other.specular
            && shapeCount == other.shapeCount
            && shapes.contentEquals(other.shapes)
            && spacing == other.spacing
            && glowX == other.glowX && glowY == other.glowY
            && glowRadius == other.glowRadius && glowStrength == other.glowStrength
            && appear == other.appear && style == other.style
            && shadow == other.shadow && dim == other.dim
            && sizeFactor == other.sizeFactor
            && clear == other.clear && sampleId == other.sampleId
            && corners.contentEquals(other.corners)
        /**
         * Folds the field hashes in the order listed, multiplying by 31 at each step. A null
         * corners array contributes 0.
         */
        override fun hashCode(): Int = listOf(
            thickness.hashCode(), refraction.hashCode(), dispersion.hashCode(),
            specular.hashCode(), shapes.contentHashCode(), shapeCount,
            spacing.hashCode(), glowX.hashCode(), glowY.hashCode(),
            glowRadius.hashCode(), glowStrength.hashCode(), appear.hashCode(),
            style.hashCode(), shadow.hashCode(), dim.hashCode(),
            sizeFactor.hashCode(), clear.hashCode(), sampleId, corners.contentHashCode(),
        ).fold(0) { acc, h -> acc * 31 + h }

        companion object {
            const val MAX_SHAPES = 8
            const val SHAPE_STRIDE = 5
            const val CORNER_STRIDE = 4
            private const val SHADOW_BASE = 0.58f
            private const val SHADOW_SIZE = 0.82f
        }
    }

    /**
     * Linear conversion between blur radius and sigma, shared by Blur.
     */
    companion object {
        private const val SIGMA_SCALE = 0.57735f
        private const val SIGMA_BIAS = 0.5f

        fun sigmaOf(radius: Float): Float = SIGMA_SCALE * radius + SIGMA_BIAS

        /**
         * Inverts sigmaOf, so radiusOf(sigmaOf(r)) gives r back up to float rounding. Any sigma
         * below 0.5 gives a negative radius.
         */
        fun radiusOf(sigma: Float): Float = (sigma - SIGMA_BIAS) / SIGMA_SCALE
    }
}
