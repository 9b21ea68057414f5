package org.melmevik.compose.render

import kotlin.math.roundToInt

/** 0–255 from an [alpha] fraction. */
internal fun alphaByte(alpha: Float): Int = (alpha * 255).roundToInt().coerceIn(0, 255)
