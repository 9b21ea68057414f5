package org.melmevik.compose.backend

import androidx.compose.ui.graphics.PathEffect

/** [outer] applied to the result of [inner]. */
internal class ChainPathEffect(
    val outer: PathEffect,
    val inner: PathEffect
) : PathEffect
