@file:JvmName("ProfileSeriesKt")

package org.melmevik.compose.profile

/**
 * [n]-sample median, p95, p99 and max from the prefix `[0, n)` of [values], which is sorted in
 * place. Returns [PhaseStats.Empty] for `n == 0`.
 */
internal fun percentileStats(values: LongArray, n: Int): PhaseStats {
    if (n == 0) return PhaseStats.Empty
    values.sort(0, n)
    // Nearest rank: with n = 10, p50 reads index 4, p95 reads index 9, and max reads index 9.
    return PhaseStats(n, values[percentileRank(n, 50)], values[percentileRank(n, 95)], values[percentileRank(n, 99)], values[n - 1])
}

/** Nearest-rank: `ceil(n * percentile / 100) - 1`, clamped to `[0, n - 1]`. */
private fun percentileRank(n: Int, percentile: Int): Int =
    ((n.toLong() * percentile + 99) / 100 - 1L).toInt().coerceIn(0, n - 1)
