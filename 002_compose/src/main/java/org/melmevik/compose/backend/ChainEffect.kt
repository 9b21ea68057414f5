package org.melmevik.compose.backend

import androidx.compose.ui.graphics.platform.PlatformRenderEffect

/** Combines several render effects; two chains are equal when their items are equal. */
internal class ChainEffect(
    val items: List<Any>
) : PlatformRenderEffect {
    /**
     * List equality is ordered, so the same effects in another order differ.
     */
    override fun equals(other: Any?) = other is ChainEffect && items == other.items
    override fun hashCode() = items.hashCode()
}
