/*
 * A data class, so two keys with equal sizes and steps compare equal.
 */
package org.melmevik.compose.effect

internal data class RimKey(
    val w: Float, val h: Float,
    val radius: Float, val width: Float,
    val lineStep: Float, val cornerStep: Float,
)
