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
 * One liquid surface's adaptive styling: an animated style amount and an
 * animated shadow amount.
 *
 * [track] requests backdrop samples, reads them back, derives a style and
 * a shadow target from the measured statistics, and animates both toward
 * quantized targets, ignoring drift inside a hysteresis band.
 *
 * Samples come from this tracker's dedicated [PolyLiquidSamples] slot, or
 * from the global [BackdropSample] until the dedicated slot has delivered.
 */
class LiquidAdaptation {
    internal val estimate = LiquidEstimate()

    /** Current restyle amount, animating between quantized targets. */
    val style: Animatable<Float, AnimationVector1D> = Animatable(0f)

    /** Current shadow amount, animating between quantized targets. */
    val shadow: Animatable<Float, AnimationVector1D> = Animatable(0.3f)

    /** Id of this tracker's [PolyLiquidSamples] slot. */
    val id: Int = ids.incrementAndGet()

    /** Last value each tracked animation was steered toward. */
    internal var styleTarget = 0f
    internal var shadowTarget = 0.3f

    /** Global-sample version already measured; re-measure only on change. */
    private var globalVersion = -1

    /**
     * Whether this tracker has ever seen dedicated-slot data — once it has,
     * the global [BackdropSample] fallback is never consulted again for it.
     */
    private var keyed = false

    /**
     * Polls while the calling scope is active: samples the backdrop (unless
     * [clear]), measures it and steers [style] and [shadow] toward new
     * quantized targets when they move past the hysteresis band.
     *
     * While [enabled] is false it checks again every 250 ms. After a change
     * (size, [clear] or a target) the poll interval resets to 250 ms; an
     * unchanged surface doubles it up to 2 s. The sample slot is released
     * when tracking ends.
     */
    suspend fun track(
        minDimDp: () -> Float,
        clear: () -> Boolean,
        enabled: () -> Boolean,
    ) {
        coroutineScope {
            var interval = POLL_MIN
            var lastKey = Float.NaN
            var lastClear = false
            try {
                while (isActive) {
                    if (!enabled()) {
                        interval = POLL_MIN
                        delay(interval)
                        continue
                    }
                    if (!clear()) {
                        request()
                        // Give the requested sample time to land before reading it.
                        delay(120L)
                        // Re-check after the sample wait: if tracking was disabled meanwhile, the
                        // loop restarts without reading, so no measurement is taken while
                        // disabled.
                        if (!enabled()) continue
                    }
                    val isClear = clear()
                    if (!isClear) read()
                    val key = minDimDp()
                    // lastKey starts as NaN, and NaN never equals itself, so the first pass always
                    // counts as changed and polls again after the shortest interval.
                    var changed = !(key == lastKey && isClear == lastClear)
                    lastKey = key
                    lastClear = isClear
                    // While clear, or before any luma has been measured, the style stays at its
                    // current target, so the style check below cannot fire.
                    val st = if (!isClear && !estimate.luma.isNaN()) estimate.style(key) else styleTarget
                    val sh = estimate.shadow(LiquidMaterial.sizeFactor(key), isClear)
                    // The raw value is compared against the last quantized target, so drift of up
                    // to 0.06 around it never restarts an animation.
                    if (abs(st - styleTarget) > HYSTERESIS) {
                        // Snap to the 0.05 grid, e.g. 0.37 / 0.05 = 7.4, rounded to 7, gives 0.35.
                        val q = quantize(st)
                        styleTarget = q
                        changed = true
                        // Launched so the fade runs while polling continues; a newer animateTo on
                        // the same Animatable cancels a fade still in progress.
                        launch { style.animateTo(q, tween(STYLE_FADE_MS)) }
                    }
                    if (abs(sh - shadowTarget) > HYSTERESIS) {
                        val q = quantize(sh)
                        shadowTarget = q
                        changed = true
                        launch { shadow.animateTo(q, tween(SHADOW_FADE_MS)) }
                    }
                    // An unchanged surface backs off 250, 500, 1000, then stays at 2000 ms.
                    interval = if (changed) POLL_MIN else (interval * 2).coerceAtMost(POLL_MAX)
                    // The sample wait already spent counts toward this beat.
                    delay(max(interval - (if (isClear) 0L else 120L), 0L))
                }
            } finally {
                // Runs on cancellation as well, so the slot is released however tracking ends.
                PolyLiquidSamples.release(id)
            }
        }
    }

    /** Kick a background sample (dedicated slot, plus the global one until the slot has delivered). */
    internal fun request() {
        PolyLiquidSamples.request(id)
        if (!keyed) BackdropSample.request()
    }

    /**
     * Reads back a fresh dedicated sample, or the global one as long as no
     * dedicated sample has ever arrived (see [keyed]).
     */
    internal fun read() {
        // A non-zero slot version marks dedicated data; the slot is released after each read, so
        // every measurement needs a fresh request.
        if (PolyLiquidSamples.version(id) != 0) {
            keyed = true
            PolyLiquidSamples.pixels(id)?.let { estimate.measure(it) }
            PolyLiquidSamples.release(id)
        } else if (!keyed) {
            BackdropSample.version.let {
                // Version 0 means no global sample exists yet; an already-measured version is not
                // measured again.
                if (it != globalVersion && it != 0) {
                    globalVersion = it
                    estimate.measure(BackdropSample.pixels)
                }
            }
        }
    }

    internal fun quantize(v: Float) =
        (v / QUANTUM).roundToInt() * QUANTUM

    private companion object {
        /** Poll interval after a change or while disabled. */
        private const val POLL_MIN = 250L

        /** Longest poll interval an unchanged surface backs off to. */
        private const val POLL_MAX = 2000L

        private const val STYLE_FADE_MS = 260

        private const val SHADOW_FADE_MS = 400

        /** Grid that animation targets are quantized to. */
        const val QUANTUM = 0.05f

        /** Ignore statistics drift inside this band: no constant micro-motion. */
        const val HYSTERESIS = 0.06f

        /**
         * incrementAndGet makes the first id 1.
         */
        val ids = AtomicInteger()
    }
}
