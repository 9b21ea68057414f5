package org.melmevik.compose.minecraft.preview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.onGloballyPositioned
import net.minecraft.class_276
import org.melmevik.compose.backend.drawPoly

/**
 * Draws live Minecraft content inside the GUI. The size of the underlying target tracks the layout size, capped at [maxPx]
 * (at least 1). While the content is not available, [fallback] is shown instead.
 *
 * @param render draws into the supplied framebuffer at the given width and height and returns whether it succeeded.
 */
@Composable
fun McContent(
    modifier: Modifier = Modifier,
    live: Boolean = true,
    maxPx: Int = 1024,
    key: Any? = null,
    fadeInMillis: Int = 150,
    fallback: @Composable BoxScope.() -> Unit = {},
    render: (class_276, Int, Int) -> Boolean,
) {
    val slot = remember { McContentSlot() }
    // Runs after every successful composition, so the slot always holds the latest parameters.
    SideEffect {
        slot.render = render
        slot.live = live
        // Keeps the target at least one pixel, even for 0 or negative input.
        slot.maxPx = maxPx.coerceAtLeast(1)
        // The Int is widened by the Long constant before multiplying, so large values cannot
        // overflow Int. For example, 150 ms becomes 150_000_000 ns. Negative values become 0.
        slot.fadeInNanos = fadeInMillis.coerceAtLeast(0) * NANOS_PER_MILLI
        slot.rekey(key)
    }
    // Keyed on the remembered slot, so it registers once and releases only when leaving
    // composition.
    DisposableEffect(slot) {
        McContents.register(slot)
        onDispose { McContents.unregister(slot) }
    }
    Box(
        modifier = modifier
            .onGloballyPositioned(slot::measure)
            .drawBehind {
                if (slot.version.longValue < 0L) return@drawBehind // nothing to draw yet
                slot.lastDrawNanos = System.nanoTime()
                val w = size.width
                val h = size.height
                drawPoly { slot.draw(this, w, h) }
            },
        contentAlignment = Alignment.Center,
    ) {
        if (!slot.available) fallback()
    }
}

private const val NANOS_PER_MILLI = 1_000_000L
private const val IDLE_NANOS = 250_000_000L
private const val RELEASE_NANOS = 1_000_000_000L
private const val HEARTBEAT_NANOS = 100_000_000L
private const val RETRY_BASE_NANOS = 1_000_000_000L
private const val MAX_RETRY_NANOS = 60_000_000_000L
private const val MAX_RETRY_SHIFT = 6
