package org.melmevik.compose.render

import java.util.IdentityHashMap
import org.jetbrains.annotations.ApiStatus

/**
 * Caches one texture per bitmap and closes a texture once its bitmap has gone unused for more
 * than [releaseFrames] frames.
 *
 * Keys are compared *by identity*, never by [PolyBitmap.equals]. Two separately decoded images
 * can be value-equal (same pixels), and a cache keyed by value would hand one of them the other's
 * texture.
 */
@ApiStatus.Internal
class BitmapTextureCache<T : Any>(private val releaseFrames: Long) {
    @ApiStatus.Internal
    class Entry<T : Any>(bitmap: PolyBitmap, var texture: T, internal var lastUsed: Long) {
        // The bitmap this entry currently serves; [adopt] moves the entry to a new bitmap.
        var bitmap = bitmap
            internal set

        // The number of times this slot has been handed to a new bitmap, so a reused slot reads as changed.
        var generation = 0
            internal set

        // Whether this slot has left the cache.
        var released = false
            internal set

        // Holds taken by [pin]. A positive count keeps the slot from being adopted by another bitmap.
        internal var retains = 0
    }

    private val cache = IdentityHashMap<PolyBitmap, Entry<T>>()

    // The same entries, grouped by their bitmap's [PolyBitmap.lineage]. Kept in step with [cache]
    // whenever an entry leaves it.
    private val lineages = IdentityHashMap<Any, ArrayList<Entry<T>>>()

    // The earliest frame at which an entry can lapse; [endFrame] skips its scan before then.
    private var scanAt = 0L

    // Advanced once per frame by [endFrame]. Every entry's idle time is measured against it.
    var frame = 0L
        private set
    val size get() = cache.size

    /**
     * Unlike get, this leaves lastUsed alone, so looking does not keep an entry alive.
     */
    fun peek(bitmap: PolyBitmap): Entry<T>? = cache[bitmap]

    /** The entry for [bitmap], touched so it stays live this frame, or null. */
    operator fun get(bitmap: PolyBitmap): Entry<T>? = cache[bitmap]?.also { it.lastUsed = frame }

    /**
     * An entry of this bitmap's lineage with the same dimensions, re-keyed to [bitmap], or null.
     *
     * Only entries that [reusable] allows are taken. [Entry.generation] is bumped so any reader
     * tracking the slot sees a new image.
     */
    fun adopt(bitmap: PolyBitmap): Entry<T>? {
        val lineage = bitmap.lineage ?: return null
        val pool = lineages[lineage] ?: return null
        for (i in pool.indices) {
            val e = pool[i]
            val old = e.bitmap
            // The entry must still be the one its old bitmap maps to; the old key is dropped so
            // one entry never sits under two bitmaps.
            if (reusable(e) && old.width == bitmap.width && old.height == bitmap.height && cache[old] === e) {
                cache.remove(old)
                cache[bitmap] = e
                e.bitmap = bitmap
                e.generation += 1
                e.lastUsed = frame
                return e
            }
        }
        return null
    }

    /**
     * With REUSE_GAP 2, an entry last used at frame 5 becomes adoptable at frame 7, and only while
     * no pin holds it.
     */
    private fun reusable(e: Entry<T>) = e.retains <= 0 && frame - e.lastUsed >= REUSE_GAP

    /** Caches [bitmap] to draw with [texture], replacing any entry it already had. */
    fun add(bitmap: PolyBitmap, texture: T): Entry<T> {
        val entry = Entry(bitmap, texture, frame)
        // A replaced entry is marked released and leaves its lineage pool, so pins on it read as
        // not intact.
        cache.put(bitmap, entry)?.let(::forget)
        bitmap.lineage?.let { lineages.getOrPut(it) { ArrayList(2) }.add(entry) }

        // The new entry cannot lapse before this frame.
        scanAt = minOf(scanAt, frame + releaseFrames + 1)

        return entry
    }

    /** Pins the cached entries of [bitmaps]; with [hold], they cannot be adopted until the pin is released. */
    fun pin(bitmaps: Collection<PolyBitmap>, hold: Boolean): Pin {
        // Bitmaps with no entry are skipped, so the pin covers only what is cached now.
        val entries = bitmaps.mapNotNullTo(ArrayList<Entry<T>>(bitmaps.size)) { cache[it] }
        if (hold) for (entry in entries) entry.retains++
        return Pin(entries, hold)
    }

    /** Advances a frame and closes the textures of entries idle longer than [releaseFrames]. */
    fun endFrame(close: (T) -> Unit) {
        frame++
        // Nothing in the cache lapses before [scanAt], so the scan is skipped until then.
        if (frame < scanAt) return

        var earliest = Long.MAX_VALUE
        val entries = cache.values.iterator()
        while (entries.hasNext()) {
            val entry = entries.next()
            // With releaseFrames 3 and lastUsed 10, the entry is kept through frame 13 and closed
            // at frame 14, which is lastUsed + releaseFrames + 1.
            if (frame - entry.lastUsed <= releaseFrames) {
                earliest = minOf(earliest, entry.lastUsed + releaseFrames + 1)
                continue
            }
            // Removing through the iterator keeps the scan valid while entries are dropped.
            entries.remove()
            forget(entry)
            close(entry.texture)
        }
        // With nothing left this becomes Long.MAX_VALUE; add lowers it again.
        scanAt = earliest
    }

    /** Marks an entry as released and drops it from the lineage index. */
    private fun forget(e: Entry<T>) {
        e.released = true
        val lineage = e.bitmap.lineage ?: return
        val pool = lineages[lineage] ?: return
        pool.remove(e)
        if (pool.isEmpty()) lineages.remove(lineage)
    }

    @ApiStatus.Internal
    inner class Pin(private val entries: List<Entry<T>>, private val held: Boolean) {
        // The generation each entry had when pinned, so a slot later given to another bitmap is noticed.
        private val generations = IntArray(entries.size) { entries[it].generation }
        private var dropped = false

        /** Marks every pinned entry as used this frame, so [endFrame] keeps it. */
        fun touch() {
            for (entry in entries) entry.lastUsed = frame
        }

        /**
         * Whether every pinned entry is still cached and still serves the bitmap it had when
         * pinned.
         */
        fun intact() = entries.indices.all { !entries[it].released && entries[it].generation == generations[it] }

        /** Drops this pin's holds. Later calls do nothing. */
        fun release() {
            // A pin without hold took no retains; dropped keeps a second call from taking the
            // count below its true value.
            if (!held || dropped) return
            dropped = true
            for (entry in entries) entry.retains--
        }
    }

    private companion object {
        // Frames an entry must sit unused before [adopt] may hand it to another bitmap.
        const val REUSE_GAP = 2L
    }
}
