package org.melmevik.compose.layout

/** Padding or margin of a node, in pixels per side. */
data class PolyInsets(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 0f,
    val bottom: Float = 0f,
) {
    /** Left plus right. */
    val horizontal: Float get() = left + right

    /** Top plus bottom. */
    val vertical: Float get() = top + bottom
}
