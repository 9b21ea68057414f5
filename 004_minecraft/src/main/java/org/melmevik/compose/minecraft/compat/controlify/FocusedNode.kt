package org.melmevik.compose.minecraft.compat.controlify

import androidx.compose.ui.semantics.SemanticsOwner

/** Identifies a semantics node by its owner and node id. */
public data class FocusedNode(val owner: SemanticsOwner, val id: Int)
