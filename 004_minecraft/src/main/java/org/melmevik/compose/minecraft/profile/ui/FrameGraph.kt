package org.melmevik.compose.minecraft.profile.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.max
import org.melmevik.compose.profile.ProfilerSpikes

object FrameGraph {
    private const val THRESHOLD_HEADROOM = 1.25f
    private const val PEAK_HEADROOM = 1.1f
    private const val MIN_SCALE_NANOS = 500_000f
    private const val SCALE_EASE = 0.08f
    private const val MARKER_PX = 2f
    private const val DASH_PX = 3f

    /**
     * Draws the live stacked bars across a canvas. The y-axis scales to the
     * rolling window max, floored at the spike threshold with headroom so the
     * threshold line never crowds the top.
     *
     * The value it draws with is an eased [LiveSampler.displayScale] that glides
     * toward the target. Columns holding a spiking frame get a spike-red cap at
     * the top.
     */
    fun DrawScope.liveGraph(sampler: LiveSampler) {
        val scale = drawStacked(
            sampler.phases, 6, sampler.stacked, sampler.spike,
            sampler.size, sampler.window, sampler.displayScale,
        )
        // Stored so the next frame eases from what was actually drawn.
        sampler.displayScale = scale
    }

    /**
     * Draws one external host's own rolling stacked bars across a canvas, in the
     * identical style and easing as [liveGraph] (its own peak-floored scale
     * eased by [HostTrack.displayScale]) but over the host's own frame ring.
     */
    fun DrawScope.hostGraph(sampler: LiveSampler, track: HostTrack) {
        // Passes 5 rows to match HostTrack.phases, and no spike flags, so host columns never get a
        // red cap.
        val scale = drawStacked(
            track.phases, 5, track.total, null,
            sampler.size, sampler.window, track.displayScale,
        )
        track.displayScale = scale
    }

    /**
     * Shared rolling stacked-bar renderer behind [liveGraph] and [hostGraph]:
     * each of the most recent [window] columns aggregates its contiguous frame
     * slice by max (a hitching frame cannot vanish between samples), stacked
     * bottom-up for the first [rowCount] phase rows. The scale target is
     * headroom over the window peak, floored at the threshold and a minimum,
     * and the returned eased scale is fed back by the caller so remaining
     * level shifts glide instead of snapping.
     */
    fun DrawScope.drawStacked(
        rows: Array<LongArray>,
        rowCount: Int,
        totals: LongArray,
        spikes: BooleanArray?,
        size: Int,
        window: Int,
        previousScale: Float,
    ): Float {
        val width = this.size.width
        val height = this.size.height
        drawRect(ProfilerTheme.graphBackground, Offset.Zero, this.size)
        val thresholdNs = (ProfilerSpikes.thresholdMs * 1_000_000.0).toFloat()
        // Returns the caller's scale unchanged so an empty window or a sub-pixel canvas keeps the
        // easing state; the background is still painted.
        if (window <= 0 || width < 1f || height < 1f) return previousScale
        // Expects window <= size, otherwise the first column reads before index 0.
        val oldest = size - window
        // At most one column per whole pixel, so each bar is at least one pixel wide.
        val columns = window.coerceAtMost(width.toInt())

        var windowMax = 0L
        for (i in oldest until size) if (totals[i] > windowMax) windowMax = totals[i]
        // Target: headroom over the window peak, floored at the spike threshold
        // (with its own headroom) so hot frames always fit, and at a minimum so
        // a near-idle window does not autoscale to noise.
        val target = maxOf(thresholdNs * THRESHOLD_HEADROOM, windowMax * PEAK_HEADROOM, MIN_SCALE_NANOS)
        // Ease the draw scale toward the target: a growing target is taken at
        // once and a shrinking one lets the scale drift down gradually. First
        // frame locks on to the target.
        val scale = if (previousScale <= 0f || target > previousScale) target
                    else previousScale + (target - previousScale) * SCALE_EASE
        val bar = width / columns

        for (c in 0 until columns) {
            // Aggregate this column's contiguous frame slice: tallest frame wins
            // for the drawn phase split, and any spike flag paints over the top.
            val from = oldest + (c.toLong() * window / columns).toInt()
            // Forces at least one frame per column when columns split the window unevenly.
            val to = max(from + 1, oldest + ((c + 1).toLong() * window / columns).toInt())
            var peak = from
            var hot = false
            for (i in from until to) {
                // Strict comparison keeps the earliest frame on ties.
                if (totals[i] > totals[peak]) peak = i
                if (spikes != null && spikes[i]) hot = true
            }
            val x = c * bar
            var y = height
            for (p in 0 until rowCount) {
                val ns = rows[p][peak]
                if (ns <= 0) continue
                // Clipped to the room left above the stack, so y never goes below zero.
                val seg = (ns / scale * height).coerceAtMost(y)
                y -= seg
                drawRect(ProfilerTheme.phases[p], Offset(x, y), Size(bar, seg))
            }
            if (hot) {
                // Flag the spiking frame's column with a spike-red cap at the top.
                drawRect(ProfilerTheme.spike, Offset(x, 0f), Size(max(bar, 1f), MARKER_PX))
            }
        }

        // Because scale never drops below the threshold target, this sits at least a fifth of the
        // height below the top.
        val thresholdY = height - thresholdNs / scale * height
        if (thresholdY > 0f) {
            // Dashed threshold line.
            var dx = 0f
            while (dx < width) {
                // The last dash is cut to the remaining width.
                drawRect(ProfilerTheme.threshold, Offset(dx, thresholdY), Size(minOf(DASH_PX, width - dx), 1f))
                // Dash and gap are both DASH_PX wide.
                dx += DASH_PX * 2f
            }
        }
        return scale
    }

    /**
     * Draws the compact whole-session strip: the first [count] frames as thin
     * bottom-up bars scaled to the tallest frame. Each column aggregates its
     * contiguous frame slice by max so a one-frame spike survives the
     * downsample; spiking columns are spike-tinted, the rest accent-tinted. A
     * faint threshold line marks the spike line when it falls inside the range,
     * and the [selected] frame is highlighted.
     */
    fun DrawScope.strip(totals: LongArray, spikes: BooleanArray, count: Int, selected: Int) {
        val width = size.width
        val height = size.height
        drawRect(ProfilerTheme.graphBackground, Offset.Zero, size)
        if (count <= 0 || width < 1f) return

        val shown = count.coerceAtMost(width.toInt())
        // Starts at 1 so scale stays non-zero even when every total and the threshold are zero.
        var windowMax = 1L
        for (i in 0 until count) if (totals[i] > windowMax) windowMax = totals[i]
        val thresholdNs = (ProfilerSpikes.thresholdMs * 1_000_000.0).toFloat()
        val scale = maxOf(windowMax * PEAK_HEADROOM, thresholdNs * THRESHOLD_HEADROOM)
        val bar = width / shown

        for (c in 0 until shown) {
            // Tallest frame and any spike inside this column's slice: a one-frame
            // spike survives the downsample.
            val from = (c.toLong() * count / shown).toInt()
            val to = max(from + 1, ((c + 1).toLong() * count / shown).toInt())
            var peak = 0L
            var hot = false
            for (i in from until to) {
                if (totals[i] > peak) peak = totals[i]
                if (spikes[i]) hot = true
            }
            val barHeight = (peak / scale * height).coerceAtMost(height)
            val color = if (hot) ProfilerTheme.spike else ProfilerTheme.accent
            drawRect(color, Offset(c * bar, height - barHeight), Size(bar, barHeight))
        }

        val thresholdY = height - thresholdNs / scale * height
        if (thresholdY > 0f) drawRect(ProfilerTheme.grid, Offset(0f, thresholdY), Size(width, 1f))
        if (selected in 0 until count) {
            // Example: selected 250 of 1000 frames on a 500 px strip is drawn at x 125, and the
            // highlight is at least 2 px wide.
            drawRect(ProfilerTheme.selection, Offset(selected.toFloat() / count * width, 0f), Size(max(bar, 2f), height))
        }
    }

    /** Maps a click x within the strip width to the frame index under it. */
    fun indexAt(x: Float, width: Float, count: Int): Int {
        if (count <= 0 || width <= 0f) return -1
        // Inverse of the highlight mapping. Example: x 125, width 500 and 1000 frames give frame
        // 250. Clicks past either edge clamp to the first or last frame.
        return (x / width * count).toInt().coerceIn(0, count - 1)
    }
}
