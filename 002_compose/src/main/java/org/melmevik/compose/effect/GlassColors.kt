package org.melmevik.compose.effect

import androidx.compose.ui.graphics.Color

/** Lazily read glass colours (tint, rim, light) and whether the glass is opaque. */
internal class GlassColors(
    val tint: () -> Color,
    val rim: () -> Color,
    val light: () -> Color,
    val opaque: () -> Boolean,
)
