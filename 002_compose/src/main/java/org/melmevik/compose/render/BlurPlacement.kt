package org.melmevik.compose.render

/** A source rectangle of [bitmap] and the destination rectangle it is drawn to. */
class BlurPlacement(
    val bitmap: PolyBitmap,
    val srcX: Float,
    val srcY: Float,
    val srcW: Float,
    val srcH: Float,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
)
