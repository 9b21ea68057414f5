package org.melmevik.compose.effect

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Draws [backdrop] in [shape] underneath this node's content, at the given [alpha].
 */
public fun Modifier.backdrop(
    backdrop: Backdrop,
    shape: Shape = RectangleShape,
    alpha: Float = 1f,
): Modifier = this then BackdropElement(backdrop, shape, alpha)

/**
 * Draws [backdrop] in [shape] at [topLeft] with the given [size], for use inside canvas drawing
 * without the Modifier form. Nothing is drawn for an empty [size] or a non-positive [alpha].
 *
 * Resolved backdrops are cached by everything they were built from; the most recent draw is
 * compared first, before the cache lookup.
 */
public fun DrawScope.drawBackdrop(
    backdrop: Backdrop,
    shape: Shape = RectangleShape,
    topLeft: Offset = Offset.Zero,
    size: Size = this.size,
    alpha: Float = 1f,
) {
    // An empty size or zero alpha returns before any key is built, so such draws never add a cache
    // entry or replace lastDraw.
    if (size.width <= 0f || size.height <= 0f || alpha <= 0f) return
    // The stamp is part of the key, so toggling any of the three settings resolves afresh instead
    // of reusing a stale backdrop.
    val settings = settingsStamp()
    // Repeating the previous draw skips allocating a DrawKey and hashing it.
    lastDraw?.let { held ->
        if (held.key.matches(backdrop, shape, size, layoutDirection, density, fontScale, settings)) {
            held.resolved.draw(this, topLeft, alpha)
            return
        }
    }
    val key = DrawKey(backdrop, shape, size, layoutDirection, density, fontScale, settings)
    val resolved = drawCache.getOrPut(key) {
        // No sample region is passed here, unlike the node, which reuses its own.
        ResolvedBackdrop.of(backdrop, shape, size, layoutDirection, this, null)
    }
    lastDraw = LastDraw(key, resolved)
    resolved.draw(this, topLeft, alpha)
}

/** The most recent draw, checked before the cache lookup. */
private var lastDraw: LastDraw? = null

private const val DRAW_CACHE_SIZE = 32

/** Least-recently-used cache of resolved backdrops, capped at [DRAW_CACHE_SIZE] entries. */
private val drawCache = object : LinkedHashMap<DrawKey, ResolvedBackdrop>(
    DRAW_CACHE_SIZE, 0.75f, true,
) {
    // With access order on, lookups refresh recency; after each insert past 32 entries the least
    // recently used one is evicted, so at most 32 remain.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<DrawKey, ResolvedBackdrop>?) =
        size > DRAW_CACHE_SIZE
}

/** Packs reduce transparency, increase contrast and reduce motion into a bit set. */
internal fun settingsStamp(): Int =
    (if (LiquidGlassSettings.reduceTransparency) 1 else 0) or
        (if (LiquidGlassSettings.increaseContrast) 2 else 0) or
        (if (LiquidGlassSettings.reduceMotion) 4 else 0)
