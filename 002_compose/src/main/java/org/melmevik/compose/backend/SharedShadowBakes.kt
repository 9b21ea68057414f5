/*
 * Caches baked blur placements under keys built from text-layout inputs, shadow color, blur, scale
 * and a revision. Both get and put lock the map, and that lock also guards the byte total, so put
 * replaces, counts and evicts in one step.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.compose.render.BlurPlacement
import java.util.BitSet
import java.util.LinkedHashMap

/**
 * Process-wide LRU cache of baked shadow placements, bounded by total bitmap bytes and entry count.
 */
internal object SharedShadowBakes {
    private const val MAX_BYTES = 8L shl 20
    private const val MAX_ENTRIES = 32

    /**
     * Access order makes get move a hit to the tail, so iteration starts at the least recently
     * used entry.
     */
    private val bakes = LinkedHashMap<Key, BlurPlacement>(16, 0.75f, true)

    private var bytes = 0L

    class Key(
        val intr: PolyIntrinsics,
        val maxLines: Int,
        val overflow: TextOverflow,
        val maxWidth: Float,
        val color: Color,
        val blur: Float,
        val runs: BitSet,
        val scale: Float,
        val revision: Int,
    ) {
        /**
         * Revision is left out of the hash but checked in equals, so keys differing only in
         * revision collide yet stay distinct.
         */
        private val hash = ((((((System.identityHashCode(intr) * 31 + maxLines) * 31 +
                overflow.hashCode()) * 31 + maxWidth.toRawBits()) * 31 +
                color.hashCode()) * 31 + blur.toRawBits()) * 31 + runs.hashCode()) * 31 +
                scale.toRawBits()

        override fun hashCode() = hash

        /**
         * Floats compare by raw bits, so 0f and -0f differ and NaN matches itself, and intr must
         * be the same instance.
         */
        override fun equals(other: Any?) = other is Key && hash == other.hash && intr === other.intr &&
            maxLines == other.maxLines && overflow == other.overflow &&
            maxWidth.toRawBits() == other.maxWidth.toRawBits() &&
            scale.toRawBits() == other.scale.toRawBits() &&
            revision == other.revision &&
            color == other.color &&
            blur.toRawBits() == other.blur.toRawBits() && runs == other.runs
    }

    private fun sizeOf(placed: BlurPlacement) = placed.bitmap.width.toLong() * placed.bitmap.height * 4L

    fun get(key: Key): BlurPlacement? = synchronized(bakes) { bakes[key] }

    fun put(key: Key, placed: BlurPlacement) {
        val size = sizeOf(placed)
        // Bakes above 4 MiB of RGBA are never cached, so a single bake cannot flush the rest.
        if (size > MAX_BYTES / 2) return
        synchronized(bakes) {
            // A replaced placement's bitmap no longer counts towards the byte budget
            val previous = bakes.put(key, placed)
            if (previous != null) bytes -= sizeOf(previous)
            bytes += size
            // Evict least recently used entries until both limits hold
            val it = bakes.values.iterator()
            // The new entry sits at the tail and is at most 4 MiB, so older entries go first.
            while ((bytes > MAX_BYTES || bakes.size > MAX_ENTRIES) && it.hasNext()) {
                bytes -= sizeOf(it.next())
                it.remove()
            }
        }
    }
}
