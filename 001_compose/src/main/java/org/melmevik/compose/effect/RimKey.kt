package org.melmevik.compose.effect

/**
 * Cache key for the rim bitmaps: panel size, corner radii, stroke width and the sampling steps
 * along straight edges and around corners.
 */
internal data class RimKey(
    val w: Float,
    val h: Float,
    val radii: List<Float>,
    val width: Float,
    val lineStep: Float,
    val cornerStep: Float,
)
