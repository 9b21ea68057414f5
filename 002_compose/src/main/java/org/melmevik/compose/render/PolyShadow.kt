package org.melmevik.compose.render

/**
 * A drop shadow: [color] blurred by [blur], moved by ([offsetX], [offsetY]) and grown by [spread]
 * on every side of the shape that casts it.
 */
data class PolyShadow(
    val color: PolyColor,
    val blur: Float,
    val offsetX: Float,
    val offsetY: Float,
    val spread: Float,
)
