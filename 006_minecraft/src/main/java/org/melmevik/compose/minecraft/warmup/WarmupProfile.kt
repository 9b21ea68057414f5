/*
 * Chooses warm-up settings by machine size. Each constant bundles a start delay, a class cap, a
 * yield interval and glyph sizes, and current picks one from the core count and the maximum heap.
 */
package org.melmevik.compose.minecraft.warmup

import kotlin.LazyThreadSafetyMode

enum class WarmupProfile(
    val startDelayMillis: Long,
    val maxClasses: Int,
    val yieldEvery: Int,
    val glyphSizes: FloatArray,
    val allSubpixelPhases: Boolean,
) {
    LOW(5_000, 2_500, 64, floatArrayOf(12f, 14f, 16f), allSubpixelPhases = false),
    MEDIUM(2_000, 4_000, 256, floatArrayOf(12f, 14f, 16f, 18f), allSubpixelPhases = true),
    HIGH(1_000, Int.MAX_VALUE, 0, floatArrayOf(12f, 14f, 16f, 18f, 20f, 24f), allSubpixelPhases = true);

    companion object {
        private const val BYTES_PER_MIB = 1_048_576L
        private const val LOW_HEAP_MIB = 1_280L
        private const val MEDIUM_HEAP_MIB = 2_560L
        private const val LOW_CORES = 2
        private const val MEDIUM_CORES = 4

        val current: WarmupProfile by lazy(LazyThreadSafetyMode.PUBLICATION) {
            val cores = Runtime.getRuntime().availableProcessors()
            val heapMib = Runtime.getRuntime().maxMemory() / BYTES_PER_MIB
            // Branches are checked in order. For example, 8 cores with a 2,048 MiB heap skips LOW
            // but is MEDIUM because the heap is below 2,560 MiB. 4 cores with an 8 GiB heap is
            // also MEDIUM.
            when {
                cores <= LOW_CORES || heapMib < LOW_HEAP_MIB -> LOW
                cores <= MEDIUM_CORES || heapMib < MEDIUM_HEAP_MIB -> MEDIUM
                else -> HIGH
            }
        }
    }
}
