package org.melmevik.compose.composables

import org.melmevik.compose.layout.PolyInsets
import org.melmevik.compose.layout.PolySize

/** Zero padding or margin: what [PolyModifier.applyTo] resets a style to. */
val NO_INSETS: PolyInsets = PolyInsets()

/**
 * Fixes the node's size to [width] x [height] pixels. Keyed by its values, so an equal size on the
 * next recomposition does not reapply the style.
 */
fun PolyModifier.size(width: Float, height: Float): PolyModifier =
    this then PolyModifier(listOf("size", width, height)) { style ->
        style.width = PolySize.Px(width)
        style.height = PolySize.Px(height)
    }
