package org.melmevik.compose.host

/**
 * Pixel samples published by one thread and read by another. Two parts:
 *
 * - **Grid** ([request], [due], [publish], [columns], [rows], [pixels], [version]): one shared
 *   sample, active while it keeps being requested.
 * - **Regions** ([Region]): separately requested samples, each with its own state.
 *
 * `publish` stores the array before bumping `version`, and readers read `version` first, so each
 * sees its own fully-written snapshot.
 */
internal object BackdropSample {
    /**
     * Grid of 8 × 8 = 64 cells.
     */
    val columns = 8
    val rows = 8
    val pixels: IntArray
        get() = _pixels
    var current: Region? = null

    private const val INTERVAL_NANOS = 250_000_000L  // minimum time between samples
    private const val WANTED_NANOS = 1_000_000_000L  // how long a request stays active
    private const val MAX_BACKOFF_STEPS = 3
    private const val TINT_HYSTERESIS = 10

    /**
     * Starts empty, so a read before the first publish gets a zero-length array rather than null.
     */
    @Volatile private var _pixels = IntArray(0)

    /** Advances whenever new pixels are published. Readers compare against the value they last saw. */
    @Volatile
    var version: Int = 0
        private set

    @Volatile private var requested = false
    @Volatile private var requestedAt = 0L
    @Volatile private var sampledAt = 0L

    /**
     * Marks the grid as wanted. It stays wanted for [WANTED_NANOS] after the last call, so a
     * forgotten request stops costing once it stops being renewed. [version] is never reset.
     */
    fun request() {
        requestedAt = System.nanoTime()
        requested = true
    }

    /**
     * Whether the grid should be sampled now: it was requested recently enough and, once a first
     * sample exists, at least [INTERVAL_NANOS] have passed since the last one.
     */
    fun due(): Boolean {
        if (!requested) return false
        val now = System.nanoTime()
        // nanoTime values are compared only by difference, which stays correct if the counter
        // wraps.
        if (now - requestedAt > WANTED_NANOS) {
            // An expired request clears the flag, so later calls stop at the first check until
            // request() runs again.
            requested = false
            return false
        }
        // Version 0 means nothing has been published yet, so the first sample is due at once
        // regardless of the interval.
        if (version != 0 && now - sampledAt < INTERVAL_NANOS) return false
        // The interval counts from when sampling was granted, not from when the result is
        // published.
        sampledAt = now
        return true
    }

    /** Store a fresh sample and advance [version]. */
    fun publish(argb: IntArray) {
        _pixels = argb
        version++
    }

    /**
     * A separately requested sample with its own request and sampling state.
     */
    class Region {
        @Volatile private var requestedAt = 0L
        @Volatile private var sampledAt = 0L
        /** How long to wait before the next sample — doubles while pixels come back unchanged,
         *  snapping to the base rate on real change. */
        @Volatile private var interval = INTERVAL_NANOS
        private var stable = 0

        // Average colour of the last changed sample; -1 until the first one.
        private var lastRed = -1
        private var lastGreen = -1
        private var lastBlue = -1

        @Volatile private var _pixels = IntArray(0)
        val pixels: IntArray get() = _pixels
        @Volatile var version = 0
            private set

        /** When set, a sample whose average colour barely moved does not advance [version]; see
         *  [publish]. */
        @Volatile var tintOnly = false

        fun request() {
            requestedAt = System.nanoTime()
        }

        /**
         * True iff this region was requested recently enough and, once a first sample exists, at
         * least [interval] has passed since the last one. With no request ever made this is a
         * single compare.
         */
        fun due(): Boolean {
            if (requestedAt == 0L) return false
            val now = System.nanoTime()
            if (now - requestedAt > WANTED_NANOS) return false
            if (version != 0 && now - sampledAt < interval) return false
            sampledAt = now
            return true
        }

        /** Store [argb] as the new sample. A resample that comes back **unchanged** (average colour
         *  within [TINT_HYSTERESIS] per channel) for a [tintOnly] consumer doubles [interval], up to
         *  [MAX_BACKOFF_STEPS] times, instead of advancing [version]. Any real change resets the
         *  backoff to [INTERVAL_NANOS]. */
        fun publish(argb: IntArray) {
            // The first publish is always stored. When tintOnly was off, unchanged() never ran, so
            // its first call only records a baseline and reports a change.
            if (tintOnly && version != 0 && unchanged(argb)) {
                if (stable < MAX_BACKOFF_STEPS) stable++
                interval = INTERVAL_NANOS shl stable
                // A skipped sample discards argb, and readers keep the previous pixels and
                // version.
                return
            }
            stable = 0
            interval = INTERVAL_NANOS
            _pixels = argb
            version++
        }

        /**
         * Averages each channel over all pixels using Long totals and ignores alpha. For example,
         * an average of (120, 60, 30) against a last of (128, 60, 30) differs by 8 in red, within
         * 10, so it counts as unchanged.
         */
        private fun unchanged(argb: IntArray): Boolean {
            // An empty array never counts as unchanged, which also avoids dividing by zero.
            if (argb.isEmpty()) return false
            var totalR = 0L
            var totalG = 0L
            var totalB = 0L
            for (color in argb) {
                totalR += (color ushr 16) and 0xFF
                totalG += (color ushr 8) and 0xFF
                totalB += color and 0xFF
            }
            val count = argb.size
            val r = (totalR / count).toInt()
            val g = (totalG / count).toInt()
            val b = (totalB / count).toInt()
            val unchanged = lastRed >= 0 &&
                kotlin.math.abs(r - lastRed) <= TINT_HYSTERESIS &&
                kotlin.math.abs(g - lastGreen) <= TINT_HYSTERESIS &&
                kotlin.math.abs(b - lastBlue) <= TINT_HYSTERESIS
            // The baseline moves only on a real change, so slow drift builds up against the last
            // published colour instead of creeping past the threshold one step at a time.
            if (!unchanged) {
                lastRed = r
                lastGreen = g
                lastBlue = b
            }
            return unchanged
        }
    }
}
