package org.melmevik.compose.minecraft.profile

import kotlin.math.max
import kotlin.math.roundToInt
import org.melmevik.compose.host.OverlayRenderer
import org.melmevik.compose.mc.McFontQueue
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.GpuTiming
import org.melmevik.compose.profile.ProfileSnapshot
import org.melmevik.compose.profile.SeriesSnapshot
import org.melmevik.compose.render.RenderContext

/**
 * The live in-world profiler readout: a table of per-host frame timings plus a block per timing
 * series, drawn in the top-right corner with the game's font. [prepare] rebuilds the rows at most
 * every quarter second (or on resize) and reports whether they changed; [draw] only lays them out.
 */
internal class ProfilerOverlay : OverlayRenderer {

    override val visible: Boolean get() = FrameProfiler.enabled

    private var rows: List<Row> = emptyList()
    private var refreshedAt = 0L
    private var lastGuiWidth = 0f
    private var lastGuiHeight = 0f
    private var textScale = 1f
    private var viewportWidth = 0f

    private data class Row(val cells: List<String>, val header: Boolean, val block: Int)

    override fun prepare(guiWidth: Float, guiHeight: Float): Boolean {
        val now = System.nanoTime()
        val resized = guiWidth != lastGuiWidth || guiHeight != lastGuiHeight
        /**
         * Rows are rebuilt on the first call, on a resize, or once 250 ms have passed since the
         * last rebuild.
         */
        if (!resized && refreshedAt != 0L && now - refreshedAt < REFRESH_NANOS) return false
        refreshedAt = now
        lastGuiWidth = guiWidth
        lastGuiHeight = guiHeight
        viewportWidth = McWindow.viewportWidth().toFloat()
        // Text scale is 75% of the GUI scale, rounded to a whole factor of at least 1.
        val guiScale = if (guiWidth > 0f) viewportWidth / guiWidth else 1f
        /**
         * Example: viewport 1920 over GUI width 480 gives scale 4, so text scale 3. GUI scale 2
         * gives 1.5, which rounds up to 2.
         */
        textScale = max(1f, (guiScale * TEXT_SCALE).roundToInt().toFloat())
        // Only a resize or an actual change in the rows reports the overlay as changed.
        val built = buildRows()
        /**
         * Row is a data class, so unchanged cell text compares equal and does not count as a
         * change.
         */
        val changed = resized || built != rows
        rows = built
        return changed
    }

    override fun draw(ctx: RenderContext) {
        if (rows.isEmpty()) return
        val renderer = ctx.renderer

        // Everything is sized in viewport pixels at the integer text scale.
        val s = textScale
        val pad = PADDING * s
        val gap = COLUMN_GAP * s
        val lineHeight = McFontQueue.measureTextHeight(textScale) + s
        val blockCount = rows.maxOf { it.block } + 1
        // Each block has its own column widths, so wide series columns never stretch the host
        // table.
        val widths = Array(blockCount) { block ->
            FloatArray(rows.maxOfOrNull { row -> if (row.block == block) row.cells.size else 0 } ?: 0)
        }
        for (row in rows) {
            // Single-cell rows, such as the title, are left out of column widths and only widen
            // the table below.
            if (row.cells.size == 1) continue
            val columns = widths[row.block]
            for (column in row.cells.indices) {
                columns[column] = max(columns[column], McFontQueue.measureTextWidth(row.cells[column], textScale))
            }
        }
        var tableWidth = 0f
        for (columns in widths) {
            if (columns.isNotEmpty()) tableWidth = max(tableWidth, columns.sum() + gap * (columns.size - 1))
        }
        for (row in rows) {
            if (row.cells.size == 1) tableWidth = max(tableWidth, McFontQueue.measureTextWidth(row.cells[0], textScale))
        }
        val width = tableWidth + pad * 2
        // The last row needs no trailing line gap. Example: 3 rows, lineHeight 10, pad 3, s 1
        // gives 30 + 6 - 1 = 35.
        val height = lineHeight * rows.size + pad * 2 - s

        // Right-aligned: the box's right edge sits MARGIN scaled pixels inside the viewport.
        val left = viewportWidth - width - MARGIN * s
        val top = MARGIN * s

        renderer.rect(left, top, width, height, BACKGROUND, 0f)

        var rowTop = top + pad
        for (row in rows) {
            val color = if (row.header) HEADER_COLOR else TEXT_COLOR
            var x = left + pad
            val columns = widths[row.block]
            for (column in row.cells.indices) {
                val cell = row.cells[column]
                // Numeric columns end under their header; only the leading name column reads left.
                val tx = if (column == 0 || row.cells.size == 1) x else x + columns[column] - McFontQueue.measureTextWidth(cell, textScale)
                renderer.mcText(cell, tx, rowTop, color, shadow = false, scale = textScale)
                // For a single-cell row there is nothing after the cell, so no column width is
                // added.
                x += (if (row.cells.size > 1) columns[column] else 0f) + gap
            }
            rowTop += lineHeight
        }
    }

    private fun buildRows(): List<Row> {
        // Hosts and series idle for more than IDLE_FRAMES drop out of the table.
        val hosts = FrameProfiler.snapshot()
            .filter { it.frames > 0 && it.framesSinceActive <= IDLE_FRAMES }
        val effects = FrameProfiler.seriesSnapshot()
            .filter { it.frames > 0 && it.framesSinceActive <= IDLE_FRAMES }
        // Capacity covers the title row, the host header, one row per host and two rows per
        // series.
        val rows = ArrayList<Row>(hosts.size + effects.size * 2 + 2)
        val labels = ProfilerHooks.effectTimingLabel
        val effectGpu = if (labels != null) ", effects gpu $labels" else ""
        rows += Row(listOf("PolyCompose profiler, ms (total p50/p95/p99/max, phases p95), host gpu ${gpuLabel()}$effectGpu"), true, 0)
        rows += Row(listOf("host", "frames", "p50", "p95", "p99", "max", "compose", "layout", "record", "upload", "gpu"), true, 0)
        for (host in hosts.sortedBy { it.key }) rows += Row(row(host), false, 0)
        // Each series gets its own header and value row in the second block: timings, then counts.
        for (series in effects.sortedBy { it.key }) {
            // Header names come from the same maps seriesRow reads values from, so keys and values
            // stay in matching column order.
            rows += Row(listOf(series.key, "frames") + series.timings.keys + series.counts.keys, true, 1)
            rows += Row(seriesRow(series), false, 1)
        }
        return rows
    }

    private fun seriesRow(series: SeriesSnapshot): List<String> =
        buildList(series.timings.size + series.counts.size + 2) {
            // The first cell names the units of the values that follow.
            add("ms p50/p95/max, counts p50/max")
            add(series.frames.toString())
            for (timing in series.timings.values) {
                add("${FrameProfiler.millis(timing.p50Nanos)}/${FrameProfiler.millis(timing.p95Nanos)}/${FrameProfiler.millis(timing.maxNanos)}")
            }
            for (count in series.counts.values) {
                add("${count.p50}/${count.max}")
            }
        }

    private fun row(snapshot: ProfileSnapshot): List<String> = listOf(
        snapshot.key,
        snapshot.frames.toString(),
        FrameProfiler.millis(snapshot.total.p50Nanos),
        FrameProfiler.millis(snapshot.total.p95Nanos),
        FrameProfiler.millis(snapshot.total.p99Nanos),
        FrameProfiler.millis(snapshot.total.maxNanos),
        FrameProfiler.millis(snapshot.compose.p95Nanos),
        FrameProfiler.millis(snapshot.layout.p95Nanos),
        FrameProfiler.millis(snapshot.record.p95Nanos),
        FrameProfiler.millis(snapshot.upload.p95Nanos),
        snapshot.gpu?.let { FrameProfiler.millis(it.p95Nanos) } ?: "-",
    )

    private fun gpuLabel(): String = when (FrameProfiler.gpuTiming) {
        GpuTiming.Available -> "timer queries"
        GpuTiming.Unavailable -> "unavailable"
        GpuTiming.Unknown -> "pending"
    }

    private companion object {
        const val REFRESH_NANOS = 250_000_000L
        // Frames a key may stay idle before its row drops, about 2 s at 60 fps.
        const val IDLE_FRAMES = 120L
        const val TEXT_SCALE = 0.75f
        const val PADDING = 3f
        const val COLUMN_GAP = 6f
        const val MARGIN = 2f
        const val BACKGROUND = 0xA0000000.toInt()
        const val HEADER_COLOR = 0xFFAAAAAA.toInt()
        const val TEXT_COLOR = 0xFFFFFFFF.toInt()
    }
}
