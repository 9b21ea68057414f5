package org.melmevik.compose.effect

/**
 * Cached perimeter samples and normals for one group, with the resting light precomputed per sample.
 */
internal class Perimeter(
    /** Boundary points as (x, y) pairs. */
    val points: FloatArray,
    /** Unit normal (nx, ny) per point, same index as [points]. */
    val normals: FloatArray,
    /** Shape parameters of the group. */
    val shape: FloatArray,
) {
    /** Precomputed resting light per point. */
    val resting: FloatArray =
        FloatArray(size) { i -> restingLight(normals[i * 2], normals[i * 2 + 1]) }

    /** Cached tinted mirror of [resting]; rebuilt only when the alpha/color changes. */
    @Volatile
    private var tint: RimTint? = null

    /**
     * Number of boundary points, each stored as two floats.
     */
    val size: Int get() = points.size / 2

    /** The resting spectrum tinted by (alpha, rgb), memoized; callers must not mutate the returned array. */
    fun restingColors(alpha: Float, rgb: Int): IntArray {
        // A hit needs exactly equal alpha and rgb. Any other pair rebuilds the array.
        tint?.let { if (it.alpha == alpha && it.rgb == rgb) return it.colors }
        val out = IntArray(size) { i -> tinted(resting[i] * alpha, rgb) }
        // Key and colors are stored together in one object, so a reader never pairs one call's key
        // with another call's colors.
        tint = RimTint(alpha, rgb, out)
        return out
    }
}
