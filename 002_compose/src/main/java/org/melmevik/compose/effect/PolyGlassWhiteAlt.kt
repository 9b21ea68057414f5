/*
 * Returns opaque white, the same value as PolyGlassWhite.
 */
package org.melmevik.compose.effect

import androidx.compose.ui.graphics.Color

internal object PolyGlassWhiteAlt : () -> Color {
    override fun invoke(): Color = Color.White
}
