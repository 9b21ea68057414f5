package org.melmevik.compose.effect

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.LayoutDirection

/**
 * Everything a resolved backdrop was built from; the key of the draw cache.
 */
internal data class DrawKey(
    val backdrop: Backdrop,
    val shape: Shape,
    val size: Size,
    val direction: LayoutDirection,
    val density: Float,
    val fontScale: Float,
    val settings: Int,
) {
    /** Field-wise compare against the given draw parameters, stopping at the first mismatch. */
    fun matches(
        backdrop: Backdrop,
        shape: Shape,
        size: Size,
        direction: LayoutDirection,
        density: Float,
        fontScale: Float,
        settings: Int,
    ): Boolean = backdrop == this.backdrop && shape == this.shape &&
        size == this.size && direction == this.direction &&
        density.compareTo(this.density) == 0 && fontScale.compareTo(this.fontScale) == 0 &&
        settings == this.settings
}
