package org.melmevik.compose.minecraft.mc

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlin.DeprecationLevel
import kotlin.math.min

import net.minecraft.class_1792
import net.minecraft.class_1799

import org.melmevik.compose.backend.drawPoly
import org.melmevik.compose.composables.NodeCanvas
import org.melmevik.compose.composables.PolyModifier
import org.melmevik.compose.composables.size
import org.melmevik.compose.host.LocalContentScale
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.render.RenderContext

// Item icons drawn through an atlas handle. The icon fills the requested rect; when
// [decorations] is on, the decorations are drawn at the rect's top-left in a square of
// edge `min(width, height)`, faded through `saveLayerAlpha` when alpha is below 1.

@Deprecated("Kept for binary compatibility", level = DeprecationLevel.HIDDEN)
@Composable
public fun McItemIcon(
    stack: class_1799,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    decorations: Boolean = true,
    countOverride: String? = null,
    alpha: Float = 1f,
) {
    // Forwards with maxScale 1f, the same default the visible overload uses.
    McItemIcon(stack, modifier, size, decorations, countOverride, alpha, 1f)
}

/**
 * Draws [stack] in a box of [size]. Nothing is drawn while [McItemIcons] is unavailable.
 *
 * @param size the square edge the icon occupies.
 * @param decorations whether to draw the handle's decorations.
 * @param countOverride passed to the decoration drawing; null keeps the default.
 * @param alpha whole-icon opacity `[0,1]`.
 * @param maxScale passed to the handle together with the pixel size.
 */
@Composable
public fun McItemIcon(
    stack: class_1799,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    decorations: Boolean = true,
    countOverride: String? = null,
    alpha: Float = 1f,
    maxScale: Float = 1f,
) {
    val handle = rememberItemIconHandle(stack, decorations)
    val density = LocalDensity.current
    // Push the pixel size to the handle once the composition is applied.
    SideEffect { handle.setBaseSize(with(density) { size.toPx() }, maxScale) }
    Box(
        modifier
            .size(size)
            // Reading `revision` makes the draw re-run when the handle's revision changes.
            .drawBehind {
                @Suppress("UNUSED_VARIABLE") val rev = handle.revision
                if (!McItemIcons.available) return@drawBehind
                val w = this.size.width
                val h = this.size.height
                drawPoly {
                    handle.draw(this, 0f, 0f, w, h, alpha)
                    // Decorations use a square of the shorter edge at the top-left, e.g. a 32×20
                    // rect gives a 20×20 square.
                    if (decorations) drawFadedDecorations(this, handle, 0f, 0f, min(w, h), countOverride, alpha)
                }
            },
    )
}

/**
 * Convenience: draws the item's default stack, or an empty box of [size] when no
 * stack can be built.
 */
@Composable
public fun McItemIcon(
    item: class_1792,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    alpha: Float = 1f,
) {
    // The empty box keeps the same footprint, so the layout does not shift while no stack exists.
    val stack = rememberDefaultStack(item) ?: run {
        Box(modifier.size(size))
        return
    }
    McItemIcon(stack, modifier, size, decorations = false, alpha = alpha)
}

@Deprecated("Kept for binary compatibility", level = DeprecationLevel.HIDDEN)
@Composable
public fun NodeMcItemIcon(
    stack: class_1799,
    size: Float = 16f,
    modifier: PolyModifier = PolyModifier,
    decorations: Boolean = true,
    countOverride: String? = null,
    alpha: Float = 1f,
) {
    NodeMcItemIcon(stack, size, modifier, decorations, countOverride, alpha, 1f)
}

/**
 * Node-canvas form of [McItemIcon]; [size] is scaled by the GUI scale and the local
 * content scale before it is handed to the icon handle.
 */
@Composable
public fun NodeMcItemIcon(
    stack: class_1799,
    size: Float = 16f,
    modifier: PolyModifier = PolyModifier,
    decorations: Boolean = true,
    countOverride: String? = null,
    alpha: Float = 1f,
    maxScale: Float = 1f,
) {
    val handle = rememberItemIconHandle(stack, decorations)
    val scale = LocalContentScale.current
    // Canvas units become pixels here, e.g. 16 × guiScale 2 × content scale 1.5 = 48.
    SideEffect { handle.setBaseSize(size * McWindow.guiScale() * scale, maxScale) }
    // Read during composition so these values can serve as remember keys below.
    val revision = handle.revision
    val available = McItemIcons.available
    // Keying on revision and availability yields a new lambda when either changes, which is what
    // lets the node canvas redraw.
    val onDraw: RenderContext.(Float, Float, Float, Float) -> Unit =
        remember(handle, stack, revision, available, decorations, countOverride, alpha) {
            { x, y, w, h ->
                if (available) {
                    handle.draw(this, x, y, w, h, alpha)
                    if (decorations) drawFadedDecorations(this, handle, x, y, min(w, h), countOverride, alpha)
                }
            }
        }
    NodeCanvas(modifier.size(size, size), onDraw = onDraw)
}

/**
 * Node-canvas form of the item convenience: an empty canvas of [size] when no stack
 * can be built.
 */
@Composable
public fun NodeMcItemIcon(
    item: class_1792,
    size: Float = 16f,
    modifier: PolyModifier = PolyModifier,
    alpha: Float = 1f,
) {
    val stack = rememberDefaultStack(item) ?: run {
        NodeCanvas(modifier.size(size, size)) { _, _, _, _ -> }
        return
    }
    NodeMcItemIcon(stack, size, modifier, decorations = false, alpha = alpha)
}

/**
 * Draws [handle]'s decorations at ([x], [y]) with edge [s]; skipped at alpha 0 and
 * wrapped in one [alpha] layer when alpha is below 1.
 */
private fun drawFadedDecorations(
    ctx: RenderContext,
    handle: McItemIconHandle,
    x: Float,
    y: Float,
    s: Float,
    countOverride: String?,
    alpha: Float,
) {
    // At alpha 0 nothing is drawn, and at 1 or above the layer is skipped.
    if (alpha <= 0f) return
    if (alpha >= 1f) {
        handle.drawDecorations(ctx, x, y, s, countOverride)
        return
    }
    // One layer makes overlapping decoration parts fade as a whole instead of stacking alpha;
    // restore runs in finally so the save stack stays balanced if drawDecorations throws.
    ctx.saveLayerAlpha(alpha)
    try {
        handle.drawDecorations(ctx, x, y, s, countOverride)
    } finally {
        ctx.restore()
    }
}

/**
 * Opens the atlas handle once and keeps it current.
 * Shared by [McItemIcon] and [NodeMcItemIcon].
 */
@Composable
private fun rememberItemIconHandle(stack: class_1799, decorations: Boolean): McItemIconHandle {
    // Keyless remember opens the handle only on first composition; later stacks reach it through
    // update rather than a new open.
    val holder = remember { ItemIconHandleHolder(McItemAtlas.open(stack)) }
    val handle = holder.handle
    // Sync the handle with the latest stack and decoration flag after composition.
    SideEffect {
        handle.update(stack)
        handle.decorations = decorations
    }
    return handle
}

/**
 * Builds and remembers the default stack for [item], or null while unavailable or
 * when building it fails. The stack is rebuilt when [item] or availability changes.
 */
@Composable
private fun rememberDefaultStack(item: class_1792): class_1799? {
    val available = McItemIcons.available
    // Ask the atlas to check availability once this composition is applied.
    SideEffect { if (!available) McItemAtlas.requestAvailability() }
    // A failed construction yields null, so callers draw an empty box; keying on availability
    // rebuilds the stack once it turns true.
    return remember(item, available) { if (available) runCatching { class_1799(item) }.getOrNull() else null }
}
