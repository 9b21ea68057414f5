package org.melmevik.compose.minecraft.profile.ui

import androidx.compose.ui.geometry.Offset

/**
 * State of an in-progress drag: the pressed [position], the largest allowed
 * coordinates and the cached [density].
 */
internal class DragFrame(val position: Offset, val maxX: Float, val maxY: Float, val density: Float)
