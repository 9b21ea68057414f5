package org.melmevik.compose.minecraft.screen

import androidx.compose.foundation.gestures.LocalScrollConfig
import androidx.compose.foundation.gestures.ScrollConfig
import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.scene.PointerEventResult
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastForEach
import kotlin.math.abs
import kotlin.math.sqrt
import org.melmevik.compose.host.ComposeOptions
import org.melmevik.compose.host.HostCallbacks
import org.melmevik.compose.host.LocalWheelHandler
import org.melmevik.compose.host.SceneKind
import org.melmevik.compose.host.WheelHandler
import org.melmevik.compose.host.WheelInput
import org.melmevik.compose.host.sendPointerEvent
import org.melmevik.compose.host.wheelInput
import org.melmevik.compose.minecraft.platform.OperatingSystem

/**
 * The wheel pipeline of one scene: the [ScrollConfig] that converts a raw wheel
 * delta into pixels, and the optional [WheelHandler] created from the scene's options.
 */
internal class SceneWheel(options: ComposeOptions, kind: SceneKind) : ScrollConfig {
    /** Created by the options' factory; null keeps the default conversion. */
    private val handler: WheelHandler? =
        if (HostCallbacks.isDisabled(options)) {
            // Decided once at construction: disabled options leave this scene without a handler
            // for its whole lifetime.
            null
        } else {
            try {
                options.createWheelHandler(kind)
            } catch (failure: Throwable) {
                HostCallbacks.failed(options, "ComposeOptions.createWheelHandler", failure)
                // A factory failure is reported and the scene falls back to the default
                // conversion.
                null
            }
        }

    // Where the current tick started, so a driven wheel can re-derive the hover.
    private var anchor: Offset = Offset.Zero

    // Sub-pixel remainder carried across frames: the driven path scrolls whole
    // pixels only, so a slow trickle is not lost.
    private var carry: Offset = Offset.Zero

    // Whether the current event's delta came from the handler.
    private var overridden = false

    override val isSmoothScrollingEnabled: Boolean
        get() = true

    override fun isPreciseWheelScroll(event: PointerEvent): Boolean =
        overridden || event.wheelInput == WheelInput.Precise || event.wheelInput == WheelInput.Direct

    override fun Density.calculateMouseWheelScroll(event: PointerEvent, bounds: IntSize): Offset {
        // Reset for every event, so an earlier override does not mark this event as precise.
        overridden = false
        var delta = Offset.Zero
        // Direct events, which scrollDirect sends, return before the handler is consulted, so
        // driven motion is never remapped a second time.
        event.changes.fastForEach { delta += it.scrollDelta }
        // A device that reports direct motion moves the content one-to-one.
        if (event.wheelInput == WheelInput.Direct) return delta * -density
        // A custom remapping wins outright.
        handler?.let { h ->
            val custom: Offset? = if (HostCallbacks.isDisabled(h)) {
                null
            } else {
                try {
                    with(h) { scrollOffset(event, bounds) }
                } catch (failure: Throwable) {
                    HostCallbacks.failed(h, "WheelHandler.scrollOffset", failure)
                    null
                }
            }
            // A null result falls through to the platform conversion below.
            if (custom != null) {
                overridden = true
                return custom
            }
        }
        // Worked numbers for one notch (delta.y 1, height 400, density 2): macOS 10 dp is 20 px,
        // Linux sqrt(400) is 20, times 3 is 60, the rest 400 / 20 is 20, times 3 is 60; each is
        // then negated.
        val scroll = if (OperatingSystem.isMac) {
            // 10 dp per tick.
            delta * 10.dp.toPx()
        } else if (OperatingSystem.isLinux) {
            // Scaled by the square root of the bounds, LINES lines per tick.
            Offset(delta.x * sqrt(bounds.width.toFloat()), delta.y * sqrt(bounds.height.toFloat())) * LINES
        } else {
            // A fraction of the bounds per line, LINES lines per tick.
            Offset(
                x = delta.x * bounds.width / WINDOWS_DIVISOR,
                y = delta.y * bounds.height / WINDOWS_DIVISOR,
            ) * LINES
        }
        // Positive is toward the start (up / left), so the pixel delta is the negation.
        return -scroll
    }

    /** The [LocalScrollConfig] / [LocalWheelHandler] providers for the content. */
    fun provided(): Array<ProvidedValue<*>> = arrayOf(
        LocalScrollConfig provides this,
        LocalWheelHandler provides handler,
    )

    /**
     * Sends one wheel tick. With an enabled handler installed, the handler decides how
     * the tick is delivered; otherwise [send] is invoked directly.
     *
     * Returns whether the handler took the tick.
     */
    fun dispatch(position: Offset, delta: Offset, precise: Boolean, send: () -> Unit): Boolean {
        // Each tick restarts from the new position, and a remainder left by the previous tick is
        // dropped rather than added to this one.
        anchor = position
        carry = Offset.Zero
        val handler = handler
        if (handler == null || HostCallbacks.isDisabled(handler)) {
            send()
            return false
        }
        // Tracks whether the handler invoked send, so the fallback below never delivers the tick
        // twice.
        var sent = false
        val driven: Boolean? = try {
            handler.dispatch(delta, precise) {
                sent = true
                send()
            }
        } catch (failure: Throwable) {
            HostCallbacks.failed(handler, "WheelHandler.dispatch", failure)
            null
        }
        // A handler that failed or gave no answer without sending would lose the event;
        // deliver it on its behalf.
        if (driven == null && !sent) send()
        // Only an explicit true counts as taken; false or a failure reports the tick as not taken.
        return driven == true
    }

    /**
     * Drains whatever motion the handler owes this frame, scrolling whole pixels only.
     * [pointer] gives the current pointer position, so hover can follow the scroll.
     */
    fun frame(scene: ComposeScene, density: Float, pointer: () -> Offset) {
        val handler = handler ?: return
        if (HostCallbacks.isDisabled(handler)) return
        try {
            handler.frame { step ->
                carry += step
                // Whole pixels only: a step too small for one keeps its place instead of
                // being rounded away.
                if (abs(carry.x * density) < 1f && abs(carry.y * density) < 1f) return@frame
                val px = carry
                carry = Offset.Zero
                scrollDirect(scene, anchor, px)
                // Re-dispatch the pointer wherever it actually is now, so hover targets
                // under it update while the content scrolls.
                val now = pointer()
                // The move is skipped when the pointer is still at the anchor.
                if (now != anchor) scene.sendPointerEvent(PointerEventType.Move, now)
            }
        } catch (failure: Throwable) {
            HostCallbacks.failed(handler, "WheelHandler.frame", failure)
        }
    }

    /** Stops any driven motion. */
    fun stop() {
        // The carry is cleared even when there is no handler, or the handler is disabled.
        carry = Offset.Zero
        val handler = handler ?: return
        if (HostCallbacks.isDisabled(handler)) return
        try {
            handler.stop()
        } catch (failure: Throwable) {
            HostCallbacks.failed(handler, "WheelHandler.stop", failure)
        }
    }

    companion object {
        /** Lines scrolled per tick. */
        private const val LINES = 3f

        /** Fraction of the bounds scrolled per line outside macOS and Linux. */
        private const val WINDOWS_DIVISOR = 20f

        /** Sends one wheel event to [scene]. */
        fun send(scene: ComposeScene, position: Offset, delta: Offset, precise: Boolean): PointerEventResult =
            scene.sendPointerEvent(
                PointerEventType.Scroll,
                position,
                delta,
                wheelInput = if (precise) WheelInput.Precise else WheelInput.Notched,
            )

        /** Sends already-converted motion to [scene] as direct wheel input. */
        fun scrollDirect(scene: ComposeScene, position: Offset, dp: Offset): PointerEventResult =
            scene.sendPointerEvent(
                PointerEventType.Scroll,
                position,
                dp,
                wheelInput = WheelInput.Direct,
            )
    }
}
