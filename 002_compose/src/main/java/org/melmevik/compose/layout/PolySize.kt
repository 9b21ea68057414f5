package org.melmevik.compose.layout

/** How a node's width or height is resolved by [PolyLayoutEngine]. */
sealed class PolySize {
    /** As large as the content (intrinsic size, or the children) plus padding. */
    data object Wrap : PolySize()

    /** The whole space the parent offers. */
    data object Fill : PolySize()

    /** A fraction of the space the parent offers: 0.5 is half of it. */
    data class Percent(val value: Float) : PolySize()

    /** A fixed size in pixels. */
    data class Px(val value: Float) : PolySize()
}
