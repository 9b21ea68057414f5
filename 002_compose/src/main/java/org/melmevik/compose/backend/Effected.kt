/*
 * Groups contour point arrays, their closed flags, and one filled flag.
 */
package org.melmevik.compose.backend

internal class Effected(
    val contours: List<FloatArray>,
    val closed: List<Boolean>,
    val filled: Boolean
)
