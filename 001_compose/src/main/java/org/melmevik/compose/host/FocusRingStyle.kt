package org.melmevik.compose.host

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Look of the focus ring: [color] is the ring, [halo] an optional second colour for contrast,
 * plus the ring's [width], its [gap] and its [cornerRadius].
 */
class FocusRingStyle(
    val color: Color,
    val halo: Color? = null,
    val width: Dp = 2.dp,
    val gap: Dp = 2.dp,
    val cornerRadius: Dp = 6.dp
) {
    /**
     * Default keeps the constructor's 2dp width, 2dp gap and 6dp corner radius.
     */
    companion object {
        // Mostly opaque white ring with a half-transparent black halo.
        @JvmField
        val Default = FocusRingStyle(
            color = Color.White.copy(alpha = 0.9f),
            halo = Color.Black.copy(alpha = 0.5f)
        )
    }
}
