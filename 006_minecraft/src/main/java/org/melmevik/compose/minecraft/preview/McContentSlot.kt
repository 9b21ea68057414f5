/*
 * Renders caller-supplied content into an offscreen target sized to this slot's share of the root
 * layout, and blits the last captured frame with an optional fade-in. measure and rekey record
 * layout fractions and keys, and set the dirty flag when either changes. tick runs once per frame
 * and decides whether to re-render, only heartbeat, skip, or release the target. It does nothing
 * until lastDrawNanos is nonzero and releases the target once that value is more than a second
 * old. Each successful capture or heartbeat increments version, and available reports whether the
 * last attempt produced usable content.
 */
package org.melmevik.compose.minecraft.preview

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import net.minecraft.class_276
import org.melmevik.compose.host.HostCallbacks
import org.melmevik.compose.minecraft.canvas.PolyOffscreen
import org.melmevik.compose.render.RenderContext

public class McContentSlot {
    /**
     * Receives the render target and pixel size; returning true means it drew. While null, tick
     * never renders.
     */
    public var render: ((class_276, Int, Int) -> Boolean)? = null
    /**
     * When false, tick re-renders only if the slot is dirty, has no content, or changed size.
     */
    public var live: Boolean = true
    /**
     * Caps the larger rendered side; the smaller side is scaled by the same factor.
     */
    public var maxPx: Int = 1024

    public var fadeInNanos: Long = 0L
    private var contentSince = 0L

    /**
     * Incremented by bump on each capture, fade frame or heartbeat, so observers can redraw.
     */
    public val version: MutableLongState = mutableLongStateOf(0L)

    public var available: Boolean by mutableStateOf(true)
        private set

    public var lastDrawNanos: Long = 0L

    /**
     * Starts as Unset so that the first rekey always marks the slot dirty, even with null.
     */
    private var key: Any? = Unset
    /**
     * Slot size as a fraction of the root layout size, multiplied by the viewport in tick.
     */
    private var fractionW = 0f
    private var fractionH = 0f

    private var renderedW = 0
    private var renderedH = 0

    private var offscreen: PolyOffscreen? = null
    private var hasContent = false

    private var dirty = true
    private var failures = 0
    /**
     * Backoff deadline in nanoTime units; tick skips rendering until it passes.
     */
    private var retryAt = 0L
    private var bumpedAt = 0L


    public fun rekey(next: Any?): Unit {
        if (key == next) return
        key = next
        dirty = true
    }

    public fun measure(coordinates: LayoutCoordinates): Unit {
        var root: LayoutCoordinates = coordinates
        while (root.parentLayoutCoordinates != null) root = root.parentLayoutCoordinates!!
        val rootW = root.size.width
        val rootH = root.size.height
        // An unsized root leaves the previous fractions and dirty flag untouched.
        if (rootW <= 0 || rootH <= 0) return
        val w = coordinates.size.width.toFloat() / rootW
        val h = coordinates.size.height.toFloat() / rootH
        if (w != fractionW || h != fractionH) {
            fractionW = w
            fractionH = h
            dirty = true
        }
    }

    /**
     * Draw the last captured frame into the slot, fading it in over [fadeInNanos] after the first capture.
     */
    public fun draw(ctx: RenderContext, w: Float, h: Float): Unit {
        if (!hasContent || w <= 0f || h <= 0f) return
        val alpha = if (fadeInNanos <= 0L) {
            1f
        } else {
            ((System.nanoTime() - contentSince).toFloat() / fadeInNanos).coerceIn(0f, 1f)
        }
        offscreen?.run { ctx.blit(0f, 0f, w, h, alpha) }
    }

    public fun tick(now: Long, viewportW: Int, viewportH: Int): Unit {
        val drawnAt = lastDrawNanos
        if (drawnAt == 0L) return

        val since = now - drawnAt
        // No draw for over a second: the offscreen target is freed, and the next tick after a draw
        // rebuilds it.
        if (since > 1_000_000_000L) {
            if (offscreen != null) release()
            return
        }
        // Between 250 ms and 1 s since the last draw, only the version keeps ticking, with no
        // rendering.
        if (since > 250_000_000L) {
            heartbeat(now)
            return
        }

        val fading = hasContent && now - contentSince < fadeInNanos

        val requestedW = ceil(fractionW * viewportW).toInt()
        val requestedH = ceil(fractionH * viewportH).toInt()
        val sized = requestedW > 0 && requestedH > 0
        // For example, a requested 2000×1000 with maxPx 1024 gives fit 0.512, which renders
        // 1024×512.
        val fit = if (sized) min(1f, maxPx.toFloat() / max(requestedW, requestedH)) else 1f
        val w = (requestedW * fit).toInt().coerceIn(1, maxPx)
        val h = (requestedH * fit).toInt().coerceIn(1, maxPx)
        val resized = sized && (w != renderedW || h != renderedH)

        // Static content that is already captured: keep bumping during the fade, otherwise
        // heartbeat only.
        if (!live && !dirty && hasContent && !resized) {
            if (fading) bump(now) else heartbeat(now)
            return
        }
        if (now < retryAt) return
        val renderer = render ?: return
        if (!sized) return

        // Created lazily at the first sized render and resized on every render after that.
        val target = offscreen ?: PolyOffscreen(w, h).also { offscreen = it }
        target.resize(w, h)
        renderedW = w
        renderedH = h
        // Null means the renderer is disabled or threw.
        val drawn: Boolean? = if (HostCallbacks.isDisabled(renderer)) {
            null
        } else {
            try {
                var result = false
                target.render {
                    val rt = target.renderTarget
                    if (rt != null) {
                        result = renderer(rt, w, h)
                    }
                }
                result
            } catch (failure: Throwable) {
                HostCallbacks.failed(renderer, "An McContent renderer", failure)
                null
            }
        }

        if (drawn == null) {
            failures++
            retryAt = now + (1_000_000_000L shl (failures - 1).coerceAtMost(6)).coerceAtMost(60_000_000_000L)
            hasContent = false
            updateAvailable(false)
            return
        }

        if (drawn && target.hasContent) {
            failures = 0
            // The fade-in restarts only when content reappears after having none.
            if (!hasContent) contentSince = now
            hasContent = true
            dirty = false
            updateAvailable(true)
            bump(now)
        } else {
            // Nothing usable was captured this time.
            hasContent = false
            updateAvailable(false)
        }
    }


    public fun release(): Unit {
        offscreen?.close()
        offscreen = null
        hasContent = false
        renderedW = 0
        renderedH = 0
        // Marked dirty so that a non-live slot renders again once it is ticked.
        dirty = true
    }


    private fun heartbeat(now: Long): Unit {
        // Throttles the version to at most one increment per HeartbeatNanos.
        if (now - bumpedAt >= HeartbeatNanos) bump(now)
    }

    private fun bump(now: Long): Unit {
        bumpedAt = now
        version.longValue = version.longValue + 1L
    }

    private fun updateAvailable(value: Boolean): Unit {
        if (available != value) available = value
    }
}

private const val HeartbeatNanos: Long = 100_000_000L

/** The key of a slot that was never keyed; equal to nothing else. */
private object Unset
