/*
 * Returns opaque white each time it is invoked.
 */
package org.melmevik.compose.effect

import androidx.compose.ui.graphics.Color

internal object PolyGlassWhite : () -> Color {
    override fun invoke(): Color = Color.White
}
