package org.melmevik.compose.render

/**
 * An alpha fade along one axis, used as a mask: at each position in [stops] (x, or y when
 * [vertical]) the content is kept at the matching [alphas] value, interpolated between stops.
 * [colors], when set, holds an RGB tint per stop (no alpha byte).
 */
class PolyFade(
    val vertical: Boolean,
    val stops: FloatArray,
    val alphas: FloatArray,
    val colors: IntArray?,
)
