package org.melmevik.compose.minecraft.hud

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.scene.PointerEventResult
import kotlin.ranges.coerceAtLeast
import net.minecraft.class_310
import net.minecraft.class_408
import org.melmevik.compose.effect.PolyGlassLight
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.platform.McWindow

internal object HudPointer {
    /** Nanoseconds after which pointer input is treated as stale. */
    const val INPUT_STALE_NANOS = 250_000_000L

    /** Results that report an event as consumed, with or without movement. */
    val CONSUMED_RESULTS: Set<PointerEventResult> =
        listOf(false, true).map { moved -> PointerEventResult(moved, true, true) }.toSet()

    private var allowedFrame = -1L
    private var allowed = false
    private var routers = 0
    private var notified = false
    private var notifiedAt = Offset.Zero

    /** Counts active routers; the glass light leaves once the last one stops. */
    fun routerStarted() {
        routers++
    }

    fun routerStopped() {
        // Floored at zero so an unmatched stop can't make later starts miscount.
        routers = (routers - 1).coerceAtLeast(0)
        // The light is told to leave only if a position was sent since it last left.
        if (routers <= 0 && notified) {
            notified = false
            PolyGlassLight.leave()
        }
    }

    fun pointerRouted(position: Offset) {
        // Repeated positions are skipped, so the light gets one move per change.
        if (notified && position == notifiedAt) return
        notified = true
        notifiedAt = position
        PolyGlassLight.moveTo(position)
    }

    /** Frame memo: [inputAllowed] is computed once per host frame. */
    fun inputAllowedThisFrame(): Boolean {
        // allowedFrame starts at -1, so the first call always computes.
        val frame = HostEvents.frame
        if (frame != allowedFrame) {
            allowedFrame = frame
            allowed = inputAllowed()
        }
        return allowed
    }

    /**
     * HUD pointer input is allowed only while the window is active and the open screen is
     * the chat screen or an [HudLayer.InputScreen].
     */
    fun inputAllowed(): Boolean {
        if (!McWindow.isActive()) return false
        val screen = try {
            McScreens.current()
        } catch (_: Throwable) {
            null
        } ?: return false
        return screen is class_408 || screen is HudLayer.InputScreen
    }

    /** The current cursor position from the mouse handler. */
    fun position(): Offset {
        val mouse = class_310.method_1551().field_1729
        val x = mouse.method_1603().toFloat()
        val y = mouse.method_1604().toFloat()
        return Offset(x, y)
    }
}
