package org.melmevik.compose.backend

import androidx.compose.ui.graphics.PathEffect

/** A path effect that leaves the path as it is. */
internal object NoPathEffect : PathEffect
