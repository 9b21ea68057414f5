/*
 * Returns a fully transparent colour each time it is invoked.
 */
package org.melmevik.compose.effect

import androidx.compose.ui.graphics.Color

internal object PolySplitTransparent : () -> Color {
    override fun invoke(): Color = Color.Transparent
}
