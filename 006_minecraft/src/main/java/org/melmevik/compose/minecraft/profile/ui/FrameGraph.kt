package org.melmevik.compose.minecraft.profile.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import org.melmevik.compose.profile.ProfilerSpikes
import kotlin.math.min

/**
 * The graph engine shared by the profiler surfaces, drawing stacked frame bars,
 * history strips and threshold lines. Everything draws into the current [DrawScope].
 */
object FrameGraph {

    /** Scale sits 25% above the spike threshold: spikes read as spikes, not as the ceiling. */
    private const val THRESHOLD_HEADROOM = 1.25f
    /** Headroom kept above the tallest sample in view. */
    private const val PEAK_HEADROOM = 1.1f
    /** 0.5 ms floor, so an idle session doesn't scale µs noise into full-height bars. */
    private const val MIN_SCALE_NANOS = 500_000f

    /**
     * Per-frame easing of the graph's vertical scale toward a lower target, so the
     * scale - and so every bar and the threshold line - moves as one slow breath
     * instead of twitching with individual spikes. A higher target applies at once.
     */
    private const val SCALE_EASE = 0.08f

    private const val MARKER_PX = 2f
    private const val DASH_PX = 3f

    /**
     * The live graph for [sampler]: its own ring buffers, threshold line, and spike
     * markers. The stacked scale is written back to [LiveSampler.displayScale].
     */
    fun DrawScope.liveGraph(sampler: LiveSampler) {
        sampler.displayScale = drawStacked(
            rows = sampler.phases,
            rowCount = 6,
            totals = sampler.stacked,
            spikes = sampler.spike,
            size = sampler.size,
            window = sampler.window,
            previousScale = sampler.displayScale,
        )
    }

    /**
     * The embedded live graph for [track]: the same stacked bars and threshold line as
     * [liveGraph], without spike markers. The scale is written back to the [track].
     */
    fun DrawScope.hostGraph(sampler: LiveSampler, track: HostTrack) {
        // Size and window come from the sampler, so the track's buffers are read at the sampler's
        // indices.
        track.displayScale = drawStacked(
            rows = track.phases,
            rowCount = 5,
            totals = track.total,
            spikes = null,
            size = sampler.size,
            window = sampler.window,
            previousScale = track.displayScale,
        )
    }

    /**
     * Stacked frame bars over the [window] newest samples of a ring buffer. Each of the
     * [rowCount] phases is its own color segment - per-frame pixel slices would shimmer,
     * so columns draw at least 1px wide and the peak frame represents its column. The
     * vertical scale follows the peak with headroom, never below the threshold headroom
     * or the 0.5 ms floor; returns the scale actually drawn, for threshold readouts.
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
        drawRect(
            color = ProfilerTheme.graphBackground,
            topLeft = Offset.Zero,
            size = this.size,
        )

        val thresholdNanos = (ProfilerSpikes.thresholdMs * NANOS_PER_MILLI).toFloat()
        // Returning the previous scale keeps the eased state across zero-size layouts.
        if (window <= 0 || width < 1f || height < 1f) return previousScale

        // Samples are read at indices start until size, so window must not exceed size and every
        // array must hold at least size entries.
        val start = size - window
        var maxNanos = 0L
        for (i in start until size) if (totals[i] > maxNanos) maxNanos = totals[i]
        // With a 30 ms peak and a 16 ms threshold, the target is max(20 ms, 33 ms, 0.5 ms) = 33
        // ms.
        val targetNanos = kotlin.math.max(
            thresholdNanos * THRESHOLD_HEADROOM,
            kotlin.math.max(maxNanos * PEAK_HEADROOM, MIN_SCALE_NANOS),
        )
        // A scale of 0 or less means nothing was drawn yet, so the target applies at once; a lower
        // target is approached by 8% of the gap per frame, e.g. 20 ms easing toward 10 ms gives
        // 19.2 ms.
        val scaleNanos = if (previousScale <= 0f || targetNanos > previousScale) {
            targetNanos
        } else {
            previousScale + (targetNanos - previousScale) * SCALE_EASE
        }

        val columns = min(window, width.toInt())
        val columnWidth = width / columns
        for (column in 0 until columns) {
            // Long products avoid Int overflow; window 1000 over 400 columns gives column 0
            // samples 0..1 and column 1 samples 2..4.
            val from = start + (column.toLong() * window / columns).toInt()
            val to = kotlin.math.max(
                from + 1,
                start + (((column + 1).toLong() * window) / columns).toInt(),
            )
            // The column shows the tallest frame's own phases, not a sum over its samples; ties
            // keep the earliest.
            var peak = from
            var hasSpike = false
            for (i in from until to) {
                if (totals[i] > totals[peak]) peak = i
                if (spikes != null && spikes[i]) hasSpike = true
            }
            val x = column * columnWidth
            var bottom = height
            for (phase in 0 until rowCount) {
                val nanos = rows[phase][peak]
                if (nanos <= 0L) continue
                // Clamping to the remaining height stops the stack from running past the top edge.
                val segment = (nanos / scaleNanos * height).coerceAtMost(bottom)
                bottom -= segment
                drawRect(
                    color = ProfilerTheme.phases[phase],
                    topLeft = Offset(x, bottom),
                    size = Size(columnWidth, segment),
                )
            }
            if (hasSpike) {
                drawRect(
                    color = ProfilerTheme.spike,
                    topLeft = Offset(x, 0f),
                    size = Size(kotlin.math.max(columnWidth, 1f), MARKER_PX),
                )
            }
        }

        // The scale is never below 1.25x the threshold, so a positive threshold sits no higher
        // than 20% from the top.
        val lineY = height - thresholdNanos / scaleNanos * height
        if (lineY > 0f) {
            var dx = 0f
            while (dx < width) {
                drawRect(
                    color = ProfilerTheme.threshold,
                    topLeft = Offset(dx, lineY),
                    size = Size(min(DASH_PX, width - dx), 1f),
                )
                // Dashes are 3px on and 3px off; the last dash is cut at the right edge.
                dx += DASH_PX * 2f
            }
        }
        return scaleNanos
    }

    /**
     * The history strip: one column per snapshot bar on a fixed scale - the larger of
     * the peak and the spike threshold, each with headroom. Spike snapshots draw in the
     * spike color; the selected snapshot gets a vertical band. [indexAt] reverses click
     * x-positions the same way.
     */
    fun DrawScope.strip(
        totals: LongArray,
        spikes: BooleanArray,
        count: Int,
        selected: Int,
    ) {
        val width = size.width
        val height = size.height
        drawRect(
            color = ProfilerTheme.graphBackground,
            topLeft = Offset.Zero,
            size = size,
        )
        if (count <= 0 || width < 1f) return

        val columns = min(count, width.toInt())
        // Starting at 1 keeps the scale above zero when the threshold and all totals are 0.
        var maxNanos = 1L
        for (i in 0 until count) if (totals[i] > maxNanos) maxNanos = totals[i]
        val thresholdNanos = (ProfilerSpikes.thresholdMs * NANOS_PER_MILLI).toFloat()
        // A fixed scale with no easing and no 0.5 ms floor, matching what indexAt inverts.
        val scaleNanos = kotlin.math.max(maxNanos * PEAK_HEADROOM, thresholdNanos * THRESHOLD_HEADROOM)
        val columnWidth = width / columns

        for (column in 0 until columns) {
            val from = (column.toLong() * count / columns).toInt()
            val to = kotlin.math.max(from + 1, ((column + 1).toLong() * count / columns).toInt())
            var peak = 0L
            var hasSpike = false
            for (i in from until to) {
                if (totals[i] > peak) peak = totals[i]
                if (spikes[i]) hasSpike = true
            }
            val barHeight = (peak / scaleNanos * height).coerceAtMost(height)
            drawRect(
                color = if (hasSpike) ProfilerTheme.spike else ProfilerTheme.accent,
                topLeft = Offset(column * columnWidth, height - barHeight),
                size = Size(columnWidth, barHeight),
            )
        }

        // The spike threshold line.
        val lineY = height - thresholdNanos / scaleNanos * height
        if (lineY > 0f) {
            drawRect(
                color = ProfilerTheme.grid,
                topLeft = Offset(0f, lineY),
                size = Size(width, 1f),
            )
        }

        if (selected in 0 until count) {
            // The same selected/count*width mapping that indexAt reverses; the band is at least
            // 2px wide.
            val bandX = selected.toFloat() / count * width
            drawRect(
                color = ProfilerTheme.selection,
                topLeft = Offset(bandX, 0f),
                size = Size(kotlin.math.max(columnWidth, 2f), height),
            )
        }
    }

    /** Maps a click x-position on a strip of [width] back to a snapshot index, -1 when empty. */
    fun indexAt(x: Float, width: Float, count: Int): Int {
        if (count <= 0 || width <= 0f) return -1
        // Width 400, count 100, x 203 gives index 50; x at or past the edges clamps into
        // 0..count-1.
        return (x / width * count).toInt().coerceIn(0, count - 1)
    }
}
