package org.melmevik.compose.profile

/**
 * A snapshot of one series' frame values.
 *
 * [values] is flat: timings first (indices `0 until timingNames.size`), then counters (indices
 * `timingNames.size until values.size`). Unknown names read as 0.
 */
class SeriesFrame(
    val series: String,
    val timingNames: List<String>,
    val countNames: List<String>,
    private val values: LongArray,
) {
    /**
     * Index lookups are not range-checked, while name lookups return 0 for unknown names.
     */
    fun timing(index: Int): Long = values[index]
    /**
     * Counters sit after the timings; with 2 timings, count(1) reads values[3].
     */
    fun count(index: Int): Long = values[timingNames.size + index]
    fun timing(name: String): Long {
        val i = timingNames.indexOf(name)
        return if (i < 0) 0L else values[i]
    }

    fun count(name: String): Long {
        val i = countNames.indexOf(name)
        return if (i < 0) 0L else values[timingNames.size + i]
    }

    /** Sum of every recorded timing for the frame. */
    val totalTimingNanos: Long
        get() {
            var sum = 0L
            // Only the timing slots are summed; counters are excluded.
            for (i in timingNames.indices) sum += values[i]
            return sum
        }
}
