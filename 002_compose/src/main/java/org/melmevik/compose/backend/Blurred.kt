package org.melmevik.compose.backend

import org.melmevik.compose.render.PolyBitmap

/** A blurred bitmap together with its scale and padding. */
internal class Blurred(
    val bitmap: PolyBitmap,
    val scaleX: Int,
    val scaleY: Int,
    val padX: Int,
    val padY: Int,
)
