package org.melmevik.compose.backend

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.platform.PlatformColorFilter

/** A colour filter that blends [color] onto each drawn colour with [blendMode]. */
internal class TintFilter(val color: Color, val blendMode: BlendMode) : PlatformColorFilter()
