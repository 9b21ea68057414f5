package org.melmevik.compose.minecraft.compat.controlify

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsOwner

/** A semantics owner paired with laid-out bounds. */
public class FocusMark(
    val owner: SemanticsOwner,
    val bounds: Rect,
)
