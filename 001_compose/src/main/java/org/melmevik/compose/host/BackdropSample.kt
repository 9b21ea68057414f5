package org.melmevik.compose.host

import kotlin.math.abs

/**
 * The downsampled backdrop grid handed from the sampler to its consumers. Sampling runs only
 * while something has requested it recently, at most every [INTERVAL_NANOS].
 */
internal object BackdropSample {
    @Volatile private var requested = false
    @Volatile private var requestedAt = 0L
    @Volatile private var sampledAt = 0L

    val columns = 8
    val rows = 8

    @Volatile var pixels: IntArray = IntArray(0)
        private set

    @Volatile var version: Int = 0
        private set

    var current: Region? = null

    /** Keeps whole-screen sampling wanted for the next [WANTED_NANOS]. */
    fun request() {
        requestedAt = System.nanoTime()
        requested = true
    }

    /**
     * A true result also stamps sampledAt, so the caller is expected to sample and publish right
     * away.
     */
    fun due(): Boolean {
        if (!requested) return false
        val now = System.nanoTime()
        // An expired request clears the flag, so later calls return early until request() is
        // called again.
        if (now - requestedAt > WANTED_NANOS) {
            requested = false
            return false
        }
        // The first sample is never throttled.
        if (version != 0 && now - sampledAt < INTERVAL_NANOS) return false
        sampledAt = now
        return true
    }

    /**
     * The array is stored as given, not copied; the version bump lets consumers notice a new grid.
     */
    fun publish(argb: IntArray) {
        pixels = argb
        version++
    }

    /** A separately sampled region with its own request window and adaptive cadence. */
    class Region {
        @Volatile private var requestedAt = 0L
        @Volatile private var sampledAt = 0L
        @Volatile private var interval = INTERVAL_NANOS

        // Count of consecutive unchanged tint-only publishes, capped at MAX_BACKOFF_STEPS;
        // each one doubles the sampling interval.
        private var stable: Int = 0
        private var lastRed = -1
        private var lastGreen = -1
        private var lastBlue = -1

        @Volatile var pixels: IntArray = IntArray(0)
            private set

        @Volatile var version: Int = 0
            private set

        /** When set, only the grid's average colour matters, which lets unchanged samples back off. */
        @Volatile var tintOnly: Boolean = false

        /** Keeps this region wanted for the next [WANTED_NANOS]. */
        fun request() {
            requestedAt = System.nanoTime()
        }

        fun due(): Boolean {
            // Zero means this region has never been requested.
            if (requestedAt == 0L) return false
            val now = System.nanoTime()
            if (now - requestedAt > WANTED_NANOS) return false
            // The first sample is never throttled.
            if (version != 0 && now - sampledAt < interval) return false
            sampledAt = now
            return true
        }

        fun publish(argb: IntArray) {
            // In tint-only mode an unchanged average is dropped and the interval backs off;
            // any real change restores the full cadence.
            if (tintOnly && version != 0 && unchanged(argb)) {
                if (stable < MAX_BACKOFF_STEPS) stable++
                interval = INTERVAL_NANOS shl stable
                return
            }
            stable = 0
            interval = INTERVAL_NANOS
            // Any change resets the back-off and publishes normally.
            pixels = argb
            version++
        }

        // Compares the grid's mean colour against the last mean that counted as a change.
        private fun unchanged(argb: IntArray): Boolean {
            if (argb.isEmpty()) return false
            var r = 0L
            var g = 0L
            var b = 0L
            for (p in argb) {
                r += (p shr 16) and 0xFF
                g += (p shr 8) and 0xFF
                b += p and 0xFF
            }
            val n = argb.size
            // Integer division truncates each channel mean.
            val meanR = (r / n).toInt()
            val meanG = (g / n).toInt()
            val meanB = (b / n).toInt()
            // lastRed stays -1 until a first mean is stored, so the first comparison always counts
            // as a change.
            val same = lastRed >= 0 &&
                abs(meanR - lastRed) <= TINT_HYSTERESIS &&
                abs(meanG - lastGreen) <= TINT_HYSTERESIS &&
                abs(meanB - lastBlue) <= TINT_HYSTERESIS
            if (!same) { // the stored mean advances only on real change, so slow drift still counts once it adds up
                lastRed = meanR
                lastGreen = meanG
                lastBlue = meanB
            }
            return same
        }
    }

    // How long a request keeps sampling wanted.
    private const val WANTED_NANOS = 1_000_000_000L

    private const val INTERVAL_NANOS = 250_000_000L // ~4Hz

    // Cap on interval doublings from unchanged publishes (8x period max).
    private const val MAX_BACKOFF_STEPS = 3

    // Largest per-channel difference of the mean colour still treated as unchanged.
    private const val TINT_HYSTERESIS = 10
}
