package org.melmevik.compose.effect

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.melmevik.compose.host.BackdropSample
import org.melmevik.compose.render.PolyLiquidSamples

/**
 * Shared, **animated** source for the two adaptive Liquid controls on one surface — [style]
 * and [shadow]. A single measurement loop feeds both, so their targets are presented through
 * a smooth transition rather than snapping. Each animates between quantised values with hysteresis.
 */
class LiquidAdaptation {
    /** Smoothly animating [0,1] style target. */
    val style: Animatable<Float, AnimationVector1D> = Animatable(0f)

    /** Smoothly animating [0,1] shadow target. */
    val shadow: Animatable<Float, AnimationVector1D> = Animatable(0.3f)

    /** Estimator fed by the backdrop samples. */
    internal val estimate = LiquidEstimate()
    /**
     * Unique per instance, so each surface has its own keyed sample slot in PolyLiquidSamples.
     */
    val id = ids.incrementAndGet()
    /**
     * Starts at -1 so the first non-zero global version is always measured.
     */
    private var globalVersion = -1
    private var keyed = false
    private var styleTarget = 0f
    /**
     * Mirror the Animatables' initial values, so hysteresis compares against what is actually
     * shown.
     */
    private var shadowTarget = 0.3f
    /**
     * Measure on a deliberate cadence (~250ms while something changes, up to ~2s idle), so the
     * targets don't retarget continuously.
     *
     * Key-path first ([PolyLiquidSamples]); falls back to the global backdrop sample otherwise.
     * [enabled] gates whether [clear]/[minDimDp] are evaluated at all — nobody samples while it is off.
     */
    suspend fun track(minDimDp: () -> Float, clear: () -> Boolean, enabled: () -> Boolean) {
        coroutineScope {
            var interval = 250L // assume movement until this turns out to be idle
            // NaN never equals anything and -1 matches neither state, so the first pass always
            // counts as changed.
            var lastMinDp = Float.NaN
            var lastClear = -1
            try {
                while (isActive) {
                    if (!enabled()) {
                        // Re-enabling resumes at the fast cadence instead of a backed-off one.
                        interval = 250L
                        delay(interval)
                        continue
                    }
                    if (!clear()) {
                        request()
                        delay(120)
                        // Skip the reading if the surface was disabled during the 120ms wait.
                        if (!enabled()) continue
                    }
                    // Re-read, since clear may have flipped during the wait.
                    val c = clear()
                    if (!c) read()
                    val minDp = minDimDp()
                    var changed = minDp != lastMinDp || c != (lastClear == 1)
                    lastMinDp = minDp
                    lastClear = if (c) 1 else 0
                    // A clear surface has no luminance-derived style, but its shadow is still computed.
                    val st = if (c || estimate.luma.isNaN()) styleTarget else estimate.style(minDp)
                    val sh = estimate.shadow(LiquidMaterial.sizeFactor(minDp), c)
                    // Hysteresis (0.06) exceeds one quantum (0.05), so a one-step wobble such as
                    // 0.30 to 0.35 never retargets; 0.37 does, snapping to 0.35.
                    if (abs(st - styleTarget) > HYSTERESIS) {
                        val q = quantize(st)
                        styleTarget = q; changed = true
                        // A new animateTo cancels any animation still running on the same
                        // Animatable.
                        launch { style.animateTo(q, tween(260)) }
                    }
                    if (abs(sh - shadowTarget) > HYSTERESIS) {
                        val q = quantize(sh)
                        shadowTarget = q; changed = true
                        launch { shadow.animateTo(q, tween(400)) }
                    }
                    // ~250ms while something is happening, backing off to ~2s once nothing is.
                    interval = if (changed) 250L else minOf(interval * 2, 2000L)
                    // The 120ms already waited after a request counts towards the interval.
                    delay(max(interval - if (c) 0L else 120L, 0L))
                }
            } finally {
                // Runs on cancellation too, so the keyed slot is freed when tracking stops.
                PolyLiquidSamples.release(id)
            }
        }
    }

    private fun request() {
        PolyLiquidSamples.request(id)
        // Also request the global backdrop sample until the keyed path has delivered.
        if (!keyed) BackdropSample.request()
    }

    private fun read() {
        val v = PolyLiquidSamples.version(id)
        // Version 0 means nothing has been delivered for this id yet.
        if (v != 0) {
            keyed = true
            PolyLiquidSamples.pixels(id)?.let { estimate.measure(it) }
            PolyLiquidSamples.release(id)
            return
        }
        // Once the keyed path has delivered, the global sample is never measured again.
        if (keyed) return  // keyed already engaged this surface; skip global path
        val g = BackdropSample.version
        // The same global sample is measured only once.
        if (g != globalVersion && g != 0) {
            globalVersion = g
            estimate.measure(BackdropSample.pixels)
        }
    }

    /** Snap to steps of 0.05. */
    private fun quantize(v: Float): Float = (v / 0.05f).roundToInt() * 0.05f

    private companion object {
        const val QUANTUM = 0.05f
        const val HYSTERESIS = 0.06f
        val ids = AtomicInteger()
    }
}
