package org.melmevik.compose.render

import com.ibm.icu.lang.UCharacter
import com.ibm.icu.lang.UProperty
import java.nio.IntBuffer
import java.util.WeakHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sqrt
import org.jetbrains.annotations.ApiStatus

/** Glyph atlas pages: rasterizes glyphs and bitmaps into shared 1024x1024 pages, plus a thread-safe set of CPU pages. */
object PolyGlyphPage {
    const val SIZE = 1024
    private const val STRIP_ROWS = 32
    private const val STRIPS = SIZE / STRIP_ROWS
    private const val PAD = 1
    private const val WHITE = 2
    private const val INITIAL_SLOTS = 32

    /** Live pages kept; the oldest is retired beyond this. */
    private const val MAX_PAGES = 4

    /** Raw rasters kept in the LRU cache. */
    private const val MAX_RASTERS = 512

    /** Codepoints at or above this are never kerned. */
    private const val KERN_LIMIT = 0x0590

    private const val RECENT_ATLASES = 4

    /** Largest radius handled by the dense kernel scan. */
    private const val DENSE_RADIUS = 4

    /** UV of the centre of the white square every page starts with. */
    const val WHITE_UV = 2f / SIZE

    /** Source of fallback faces; [fallback] returns null while unset. */
    @JvmStatic
    var rasterizer: Rasterizer? = null

    private val NONE = Any()

    private val live = ArrayList<Page>(MAX_PAGES)
    @JvmStatic
    val pages: List<Page> get() {
        // The first page is created lazily, so current() always has a page to return.
        if (live.isEmpty()) live.add(Page())
        return live
    }
    private fun current(): Page = pages.last()

    private fun newPage(): Page {
        // The oldest page is retired before the new one is added, so at most MAX_PAGES pages are
        // live.
        if (live.size >= MAX_PAGES) retire(live.removeAt(0))
        return Page().also { live.add(it) }
    }

    /** Marks [page] retired and forgets every atlas entry and bitmap placement on it. */
    private fun retire(page: Page) {
        // The recent ring is cleared because it may hold atlases removed below. revision is bumped
        // so page users see the change.
        page.retired = true
        revision++
        recent.fill(null)
        val lists = atlases.values.iterator()
        while (lists.hasNext()) {
            val list = lists.next()
            val it = list.iterator()
            while (it.hasNext()) {
                val a = it.next()
                a.drop(page)
                // An atlas with no placed glyphs left is dropped along with its tombstones, so
                // those misses are retried later.
                if (a.placed == 0) it.remove()
            }
            if (list.isEmpty()) lists.remove()
        }
        val placements = bitmaps.values.iterator()
        while (placements.hasNext()) {
            if (placements.next().page === page) placements.remove()
        }
        // Recomputed from the surviving placements, since bitmaps on the retired page no longer
        // count against BITMAP_AREA.
        bitmapArea = bitmapArea()
    }

    /** Atlases per face; [invalidate] drops a face's entries. */
    private val atlases = HashMap<Face, ArrayList<Atlas>>()

    /** Ring of the most recently used atlases, checked before [atlases]. */
    private val recent = arrayOfNulls<Atlas>(RECENT_ATLASES)
    private var recentNext = 0

    private class Motion {
        var bucket = -1
        var at = 0L
        var direction = 0
        var steps = 0
        var until = 0L
    }
    private val motion = HashMap<Face, Motion>()

    /** Bumped on every change to shared pages, on page retirement and on face invalidation. */
    @JvmStatic
    var revision = 0L
        private set

    @Deprecated("Binary compatibility", level = DeprecationLevel.HIDDEN)
    fun atlas(face: Face, bucket: Int, lum: Int = -1): HashMap<Any, Any> = HashMap()

    @Deprecated("Binary compatibility", level = DeprecationLevel.HIDDEN)
    fun atlas(face: Face, bucket: Int, outlinePx: Float, round: Boolean, lum: Int = -1): HashMap<Any, Any> = HashMap()

    fun glyphAtlas(face: Face, bucket: Int, lum: Int = -1): Atlas = find(face, bucket, lum, 0)

    fun glyphAtlas(face: Face, bucket: Int, outlinePx: Float, round: Boolean, lum: Int = -1): Atlas {
        if (outlinePx <= 0f) return find(face, bucket, lum, 0)
        val q = quarters(outlinePx)
        // The sign carries the corner shape: positive is round, negative is square. lum is forced
        // to -1 because outlined glyphs never get mask gamma.
        return find(face, bucket, -1, if (round) q else -q)
    }

    internal fun ringAtlas(face: Face, bucket: Int, radiusPx: Float): Atlas =
        find(face, bucket, -1, quarters(radiusPx), true)

    /**
     * Outline width in quarter pixels, at least one: 1.3px gives 5, a 1.25px radius.
     */
    private fun quarters(px: Float): Int = max(1, (px * 4f).roundToInt())

    private fun find(face: Face, bucket: Int, lum: Int, outline: Int, ring: Boolean = false): Atlas {
        applyInvalidations()
        // A ring hit is not recorded again. A ring miss overwrites the oldest entry, so the ring
        // may hold one atlas twice.
        for (a in recent) if (a != null && a.matches(face, bucket, lum, outline, ring)) return a
        val list = atlases.getOrPut(face) { ArrayList(4) }
        var hit = list.firstOrNull { it.matches(face, bucket, lum, outline, ring) }
        if (hit == null) {
            hit = Atlas(face, bucket, lum, outline, ring)
            // a plain atlas at a bucket this face has not used yet counts as a size step
            if (outline == 0 && list.none { it.bucket == bucket && it.outline == 0 }) moved(face, bucket)
            list.add(hit)
        }
        recent[recentNext] = hit
        recentNext = (recentNext + 1) % RECENT_ATLASES
        return hit
    }

    /** Open-addressed slot -> glyph table for one face, size bucket, gamma and outline. */
    class Atlas(
        internal val face: Face,
        internal val bucket: Int,
        internal val lum: Int,
        internal val outline: Int,
        /** Hollow outline ring instead of a filled dilation. */
        internal val ring: Boolean = false,
    ) {
        private var keys = IntArray(INITIAL_SLOTS).also { it.fill(-1) }
        private var values = arrayOfNulls<Any>(INITIAL_SLOTS)
        private var size = 0
        internal var placed = 0
            private set

        internal fun matches(f: Face, b: Int, l: Int, o: Int, r: Boolean = false) =
            bucket == b && lum == l && outline == o && ring == r &&
                face == f

        /**
         * Linear probing. A key of -1 marks an empty cell and ends the probe, so slots must be
         * non-negative. put keeps the table at most three-quarters full, so an empty cell always
         * exists and the loop ends.
         */
        internal fun find(slot: Int): Int {
            var i = mix(slot) and keys.lastIndex
            while (true) {
                val k = keys[i]
                if (k == slot) return i
                if (k < 0) return -1
                i = (i + 1) and keys.lastIndex
            }
        }

        internal fun glyphAt(i: Int) = values[i] as? Glyph

        internal fun put(slot: Int, g: Glyph?) {
            // Grows before the insert that would pass three-quarters: with 32 cells the 25th entry
            // triggers it ((24 + 1) * 4 = 100 > 96) and the table doubles to 64. Capacity stays a
            // power of two, which the lastIndex masks rely on.
            if ((size + 1) * 4 > keys.size * 3) rebuild(keys.size * 2, null)
            // A miss is stored as NONE. find then hits the slot and glyphAt returns null, so the
            // glyph is not rasterized again.
            if (insert(slot, g ?: NONE) && g != null) placed++ // tombstones are not counted
        }

        private fun insert(slot: Int, v: Any): Boolean {
            var i = mix(slot) and keys.lastIndex
            while (keys[i] >= 0 && keys[i] != slot) i = (i + 1) and keys.lastIndex
            val fresh = keys[i] < 0
            if (fresh) size++
            keys[i] = slot; values[i] = v
            return fresh
        }

        /** Forgets every glyph placed on [page]. */
        internal fun drop(page: Page) {
            // Rebuilds at the same capacity, so glyphs on page vanish while tombstones survive.
            // placed is recounted from what remains.
            if (values.any { it is Glyph && it.page === page }) rebuild(keys.size, page)
        }

        private fun rebuild(capacity: Int, without: Page?) {
            val oldKeys = keys; val oldValues = values
            keys = IntArray(capacity).also { it.fill(-1) }; values = arrayOfNulls(capacity)
            size = 0; placed = 0
            for (i in oldKeys.indices) {
                if (oldKeys[i] < 0) continue
                val v = oldValues[i] ?: continue
                if (v is Glyph && v.page === without) continue
                insert(oldKeys[i], v)
                if (v is Glyph) placed++
            }
        }

        private fun mix(slot: Int): Int {
            // Multiplying spreads nearby slots over the table. Folding the high half into the low
            // half lets the lastIndex mask see bits the multiply pushed upward.
            val h = slot * -0x61c88647
            return h xor (h ushr 16)
        }
    }

    private const val BITMAP_MAX = 256
    private const val BITMAP_AREA = 2 * SIZE * SIZE

    /** Placements of bitmaps, weakly keyed by the bitmap. */
    private val bitmaps = WeakHashMap<PolyBitmap, Glyph>()
    /** Lineages that already had a bitmap placed; a lineage is placed at most once. */
    private val placedLineages = WeakHashMap<Any, Boolean>()
    private var bitmapArea = 0 // tracks bitmaps' own padded area, not whole atlas usage
    private var placedSince = 0L
    private var placed = 0

    /** The CPU page limit grows up to 8 while thrashing and falls back toward 2. */
    private const val MAX_CPU_PAGES_GROWN = 8
    private const val MAX_CPU_PAGES = 2
    /** Thrashing when at least one in [GHOST_SHARE] evicted keys is requested again. */
    private const val GHOST_SHARE = 8

    /** Mutable so a per-thread probe can look up without allocating; keys stored in maps are copies. */
    private data class CpuKey(
        var face: Face?,
        var bucket: Int,
        var lum: Int,
        var outline: Int,
        var slot: Int,
        var ring: Boolean,
    )
    private val cpuGlyphs = ConcurrentHashMap<CpuKey, Any>()
    private val cpuProbe = ThreadLocal.withInitial { CpuKey(null, 0, 0, 0, 0, false) }
    private val cpuLock = Any()
    private val cpuPages = ArrayList<Page>(MAX_CPU_PAGES_GROWN)

    /** Single-flight cache fill. [cpuLock] is never held while rasterizing. */
    private val cpuPending = HashMap<CpuKey, CompletableFuture<Glyph?>>()
    /** Keys evicted since the last page-limit decision; a later refill means the page cache thrashed. */
    private val cpuGhosts = HashSet<CpuKey>()
    private var cpuGhostHits = 0
    private var cpuPageLimit = MAX_CPU_PAGES
    /** Bumped by [invalidate]; a fill started before it does not cache its result. */
    private val cpuEpoch = AtomicLong()

    /** Page new CPU glyphs go to. */
    @Volatile private var cpuCurrent: Page? = null
    private val cpuInvalidated = ConcurrentHashMap.newKeySet<Face>()
    @Volatile private var cpuInvalidatedPending = false

    /**
     * The volatile read skips the lock once a page exists. The second read under the lock stops
     * two threads from both creating the first page.
     */
    internal fun cpuWhite(): Page = cpuCurrent ?: synchronized(cpuLock) { cpuCurrent ?: cpuNewPage() }

    /** Apply queued invalidations before serving. */
    private fun cpuApplyInvalidations() {
        // The flag is cleared before draining, so a face queued mid-drain sets it again and is
        // handled on the next call. Pending fills of the face are forgotten so new callers start
        // fresh instead of joining a stale fill.
        synchronized(cpuLock) { if (!cpuInvalidatedPending) return; cpuInvalidatedPending = false
            val it = cpuInvalidated.iterator(); while (it.hasNext()) { val f = it.next(); it.remove()
                cpuGlyphs.keys.removeIf { k -> k.face === f }
                cpuGhosts.removeIf { k -> k.face === f }
                cpuPending.keys.removeIf { k -> k.face === f }
            }
        }
    }

    /** Glyph placed on the CPU pages; concurrent callers for one key share a single rasterization. */
    internal fun cpuGlyph(
        face: Face, bucket: Int, id: Int, outlinePx: Float, round: Boolean, phase: Int, lum: Int,
        ring: Boolean = false,
    ): Glyph? {
        if (cpuInvalidatedPending) cpuApplyInvalidations()
        val q = if (outlinePx <= 0f) 0 else quarters(outlinePx)
        val probe = cpuProbe.get()
        // Same encoding as glyphAtlas: quarter-pixel outline, negative for square corners, lum
        // only for plain glyphs, and ring only when there is an outline. probe.face is cleared
        // after each use so the thread-local does not hold the face.
        probe.face = face; probe.bucket = bucket; probe.lum = if (q == 0) lum else -1; probe.outline =
            if (round || ring) q else -q
        probe.slot = id * SUBPIXELS + phase; probe.ring = ring && q != 0
        // Look up through the per-thread probe so a hit allocates no key.
        cpuGlyphs[probe]?.let { probe.face = null; return it as? Glyph }
        // Map keys must not be the mutable probe, so the key is copied before anything is stored.
        val key = probe.copy(); probe.face = null
        val mine = CompletableFuture<Glyph?>(); var other: CompletableFuture<Glyph?>?; var epoch: Long
        synchronized(cpuLock) {
            // Another thread may have published between the lock-free lookup and here.
            cpuGlyphs[key]?.let { return it as? Glyph }
            other = cpuPending[key]
            // Only the thread that becomes the filler counts a ghost hit. Removing the ghost keeps
            // one key from counting twice.
            if (other == null) { cpuPending[key] = mine; if (cpuGhosts.remove(key)) cpuGhostHits++ }
            // The epoch is read under the same lock that registers the fill. If invalidate bumps
            // it during rasterization, cpuPublish returns the glyph without caching it.
            epoch = cpuEpoch.get()
        }
        // Waiters share the filler's result. If the filler throws, its future completes with null,
        // so waiters get null rather than the exception.
        other?.let { return it.join() }
        var g: Glyph? = null
        var published = false
        try {
            g = cpuPublish(key, mine, cpuRaster(face, bucket, id, outlinePx, round, phase, lum, ring), epoch)
            published = true
            return g // completion is in finally so an exceptional waiter can never hang
        } finally {
            // On failure the pending entry is removed so the next caller starts a new fill instead
            // of finding a completed one.
            if (!published) synchronized(cpuLock) { cpuPending.remove(key, mine) }
            mine.complete(g)
        }
    }

    private fun cpuPublish(key: CpuKey, pending: CompletableFuture<Glyph?>, r: Raster?, epoch: Long): Glyph? =
        synchronized(cpuLock) {
            // A null raster or a raster that finds no room is cached as NONE and not retried while
            // the epoch holds.
            cpuPending.remove(key, pending)
            val g = r?.let(::cpuPlace)
            if (cpuEpoch.get() == epoch) cpuGlyphs[key] = g ?: NONE
            g
        }

    private fun cpuRaster(f: Face, b: Int, id: Int, outlinePx: Float, round: Boolean, phase: Int, lum: Int, ring: Boolean): Raster? {
        val r = raster(f, b, id, phase) ?: return null
        if (outlinePx > 0f) {
            // A colour raster has no coverage to dilate. A ring uses it unchanged; a plain outline
            // gets nothing.
            if (r.color) return if (ring) r else null
            if (!fits(r, quarters(outlinePx) / 4f)) return null
            return if (ring) hollow(r, quarters(outlinePx) / 4f) else dilate(r, quarters(outlinePx) / 4f, round)
        }
        return if (lum >= 0 && !r.color) PolyMaskGamma.apply(r, lum) else r
    }

    private fun cpuPlace(r: Raster): Glyph? {
        // Colour rasters go through place(PolyBitmap), which adds a 1px clamped border on each
        // side, so they need 2px of margin instead of 1. The size check runs first so an
        // impossible raster never forces a new page.
        val pad = if (r.color) 2 else 1
        if (r.w <= 0 || r.h <= 0 || r.w + pad * 2 > SIZE || r.h + pad * 2 > SIZE) return null
        val page = cpuCurrent ?: cpuNewPage()
        return page.place(r) ?: cpuNewPage().place(r)
    }

    private fun cpuNewPage(): Page {
        if (cpuPages.size >= cpuPageLimit) {
            // Thrashing means ghost hits reach one eighth of the ghosts: with 100 ghosts, 13 hits
            // (104 >= 100) count and 12 do not. Growing the limit evicts nothing this time.
            // Otherwise the limit shrinks by one toward MAX_CPU_PAGES and the oldest pages are
            // evicted until a new one fits.
            val thrashing = cpuGhosts.isNotEmpty() && cpuGhostHits * GHOST_SHARE >= cpuGhosts.size
            if (thrashing && cpuPageLimit < MAX_CPU_PAGES_GROWN) cpuPageLimit++
            else {
                if (!thrashing && cpuPageLimit > MAX_CPU_PAGES) cpuPageLimit--
                cpuGhosts.clear()
                while (cpuPages.size >= cpuPageLimit) cpuEvict(cpuPages.removeAt(0))
            }
            cpuGhostHits = 0
        }
        val p = Page(shared = false); cpuPages += p; cpuCurrent = p
        return p
    }

    private fun cpuEvict(p: Page) {
        val it = cpuGlyphs.entries.iterator()
        while (it.hasNext()) {
            val e = it.next(); val g = e.value
            // Evicted keys become ghosts so a later refill shows the limit was too small. Cached
            // misses sit on no page and stay.
            if (g is Glyph && g.page === p) { cpuGhosts += e.key; it.remove() }
        }
    }

    /** A 1024x1024 atlas page, filled left to right in shelves. */
    class Page(private val shared: Boolean = true) {
        /**
         * CPU pages hold a full ARGB array. Shared pages keep each 32-row strip as alpha bytes
         * plus one ink bit per pixel (32768 pixels, 512 longs) until a colour write promotes it to
         * ARGB. Unwritten strips stay null.
         */
        private val full: IntArray? = if (shared) null else IntArray(SIZE * SIZE)
        // Shared pages store strips lazily: alpha bytes plus an ink bitmask, promoted to ARGB once colour lands.
        private val alpha = if (shared) arrayOfNulls<ByteArray>(STRIPS) else emptyArray()
        private val inked = if (shared) arrayOfNulls<LongArray>(STRIPS) else emptyArray()
        private val argb = if (shared) arrayOfNulls<IntArray>(STRIPS) else emptyArray()
        var version = 1
            private set
        var retired = false
            internal set
        var hasColor = false
            private set
        val pixels: IntArray get() = full ?: IntArray(SIZE * SIZE).also { out ->
            for (y in 0 until SIZE) readRow(y, out, y * SIZE)
        }

        /** Copies row [y] as ARGB into [out] at [offset]; never-written pixels read as 0. */
        @ApiStatus.Internal
        fun readRow(y: Int, out: IntArray, offset: Int) {
            full?.let { it.copyInto(out, offset, y * SIZE, y * SIZE + SIZE); return }
            val s = y / STRIP_ROWS; val at = (y - s * STRIP_ROWS) * SIZE
            argb[s]?.let { it.copyInto(out, offset, at, at + SIZE); return }
            val a = alpha[s]; val k = inked[s]
            if (a == null || k == null) { out.fill(0, offset, offset + SIZE); return }
            for (x in 0 until SIZE) {
                // On the JVM, 1L shl i uses only the low six bits of i, so word i ushr 6 and bit i
                // mod 64 address pixel i. Inked pixels read as white with coverage as alpha, so a
                // written zero reads as 0x00FFFFFF; never-written pixels read as 0.
                val i = at + x; out[offset + x] = if (k[i ushr 6] and (1L shl i) != 0L) (a[i].toInt() and 0xFF) shl 24 or 0xFFFFFF else 0
            }
        }

        /** Copies rows [first] until [first] + [count] into [out]. */
        @ApiStatus.Internal
        fun readRows(first: Int, count: Int, out: IntBuffer) {
            full?.let { out.put(it, first * SIZE, count * SIZE); return }
            var row: IntArray? = null
            for (y in first until first + count) {
                val s = y / STRIP_ROWS
                argb[s]?.let { out.put(it, (y - s * STRIP_ROWS) * SIZE, SIZE); continue }
                // One row buffer is reused across rows. ARGB strips are copied straight from the
                // strip.
                val buf = row ?: IntArray(SIZE).also { row = it }
                readRow(y, buf, 0)
                out.put(buf)
            }
        }

        /**
         * Coverage is stored as white with alpha equal to coverage, in whichever form the strip
         * currently has.
         */
        private fun writeCoverage(x: Int, y: Int, src: ByteArray, from: Int, w: Int) {
            full?.let { out -> val at = y * SIZE + x; repeat(w) { out[at + it] = (src[from + it].toInt() and 0xFF) shl 24 or 0xFFFFFF }; return }
            val s = y / STRIP_ROWS; val at = (y - s * STRIP_ROWS) * SIZE + x
            argb[s]?.let { out -> repeat(w) { out[at + it] = (src[from + it].toInt() and 0xFF) shl 24 or 0xFFFFFF }; return }
            val bytes = alpha[s] ?: ByteArray(SIZE * STRIP_ROWS).also { alpha[s] = it }
            val ink = inked[s] ?: LongArray((SIZE * STRIP_ROWS + 63) / 64).also { inked[s] = it }
            System.arraycopy(src, from, bytes, at, w)
            for (i in at until at + w) ink[i ushr 6] = ink[i ushr 6] or (1L shl i)
        }

        private fun writeArgb(x: Int, y: Int, src: IntArray, w: Int) {
            full?.let { System.arraycopy(src, 0, it, y * SIZE + x, w); return }
            val s = y / STRIP_ROWS
            System.arraycopy(src, 0, argbStrip(s), (y - s * STRIP_ROWS) * SIZE + x, w)
        }

        /**
         * Promotion turns inked pixels into the same ARGB values readRow returns, then frees the
         * alpha and ink arrays. Later coverage writes to this strip go straight to ARGB.
         */
        private fun argbStrip(s: Int): IntArray {
            argb[s]?.let { return it }
            val out = IntArray(SIZE * STRIP_ROWS); val a = alpha[s]; val k = inked[s]
            if (a != null && k != null) for (i in out.indices) if (k[i ushr 6] and (1L shl i) != 0L) out[i] = (a[i].toInt() and 0xFF) shl 24 or 0xFFFFFF
            argb[s] = out; alpha[s] = null; inked[s] = null
            return out
        }

        /** Page version at which each row last changed. */
        private val rowVersions = IntArray(SIZE).also { it.fill(1, PAD, PAD + WHITE) }
        fun dirtyRows(since: Int): IntRange {
            var first = -1
            var last = -1
            for (y in 0 until SIZE) if (rowVersions[y] > since) { if (first < 0) first = y; last = y }
            return if (first < 0) IntRange.EMPTY else first..last
        }

        /**
         * The white square covers x and y 1..2, so its centre texel coordinate is 2 (WHITE_UV).
         * The pen starts right of it at x = 4 on a shelf already 2 rows tall.
         */
        private var penX = PAD * 2 + WHITE
        private var penY = PAD
        private var rowH = 2

        init {
            if (shared) revision++
            val white = ByteArray(WHITE) { -1 }
            for (y in 0 until WHITE) writeCoverage(PAD, PAD + y, white, 0, WHITE)
        }

        /**
         * Shelf packing: when the width does not fit, a new shelf starts below the tallest item so
         * far plus PAD. Returns x shl 16 or y, both below 1024, or -1 when the page is full; the
         * pen moves only on success. Versions are bumped before the pixels are written.
         */
        private fun alloc(w: Int, h: Int): Int {
            var x = penX; var y = penY; var row = rowH
            if (x + w + PAD > SIZE) { x = PAD; y += row + PAD; row = 0 }
            if (y + h + PAD > SIZE) return -1
            penX = x + w + PAD; penY = y; rowH = maxOf(row, h)
            version++
            if (shared) revision++
            rowVersions.fill(version, y, y + h)
            return x shl 16 or y
        }

        /** Coverage raster or colour placement. */
        internal fun place(r: Raster): Glyph? {
            // Colour rasters carry four bytes per pixel in coverage and go through the bitmap path
            // with its border.
            if (r.color) return place(PolyBitmap(r.w, r.h, r.coverage), r.offX, r.offY, color = true)
            val at = alloc(r.w, r.h)
            if (at < 0) return null
            val x = at ushr 16; val y = at and 0xFFFF
            for (gy in 0 until r.h) writeCoverage(x, y + gy, r.coverage, gy * r.w, r.w)
            return Glyph(this, r.offX, r.offY, r.w, r.h,
                x.toFloat() / SIZE, y.toFloat() / SIZE, (x + r.w).toFloat() / SIZE, (y + r.h).toFloat() / SIZE)
        }

        /** Four-byte pixels; the placement keeps a clamped 1px border for linear sampling. */
        internal fun place(b: PolyBitmap, offX: Int = 0, offY: Int = 0, color: Boolean = false): Glyph? {
            // The placement is 2px wider and taller. Border texels repeat the nearest edge pixel
            // so linear filtering at the UV edge picks up no neighbour. UVs cover only the inner
            // area.
            val at = alloc(b.width + 2, b.height + 2)
            if (at < 0) return null
            hasColor = true
            val x = (at ushr 16) + 1; val y = (at and 0xFFFF) + 1
            val px = b.pixels
            val row = IntArray(b.width + 2)
            for (gy in -1..b.height) {
                for (gx in -1..b.width) {
                    val o = (gy.coerceIn(0, b.height - 1) * b.width + gx.coerceIn(0, b.width - 1)) * 4
                    // Source byte 3 becomes alpha, byte 2 the high colour byte and byte 0 the low
                    // one.
                    row[gx + 1] = (px[o + 3].toInt() and 0xFF) shl 24 or
                        ((px[o + 2].toInt() and 0xFF) shl 16) or
                        ((px[o + 1].toInt() and 0xFF) shl 8) or (px[o].toInt() and 0xFF)
                }
                writeArgb(x - 1, y + gy, row, row.size)
            }
            return Glyph(this, offX, offY, b.width, b.height,
                x.toFloat() / SIZE, y.toFloat() / SIZE, (x + b.width).toFloat() / SIZE, (y + b.height).toFloat() / SIZE, color)
        }
    }

    /** A placement on [page]: offset, size and UV rectangle. */
    class Glyph @JvmOverloads constructor(
        val page: Page,
        val offX: Int, val offY: Int, val w: Int, val h: Int,
        val u0: Float, val v0: Float, val u1: Float, val v1: Float,
        val color: Boolean = false,
    ) {
        fun u(t: Float) = u0 + (u1 - u0) * t
        fun v(t: Float) = v0 + (v1 - v0) * t
    }

    /** Horizontal subpixel phases per glyph; slots are id * SUBPIXELS + phase. */
    const val SUBPIXELS = 4
    /** Variation selector 16, which requests emoji presentation. */
    const val EMOJI_VARIATION = 0xFE0F
    private val REGIONAL = 0x1F1E6..0x1F1FF
    private val BLANK = Raster(0, 0, 0, 0, ByteArray(0))

    /** Raw rasters prewarmed from workers and drained on the UI fill path. */
    private data class Prekey(val face: Face, val bucket: Int, val slot: Int)
    private val prerastered = ConcurrentHashMap<Prekey, Raster>()
    private val rasters = object : LinkedHashMap<Prekey, Raster>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Prekey, Raster>) = size > MAX_RASTERS
    }

    /** Called with each glyph key that misses the raster cache. */
    @JvmStatic
    var recorder: ((Face, Int, Int, Int) -> Unit)? = null

    /** Set on [dropPrerastered]: workers bail at their next check and stop growing the map. */
    @Volatile private var prerasterDropped = false
    /** Faces queued by [invalidate], drained by [applyInvalidations]. */
    private val invalidated = ConcurrentHashMap.newKeySet<Face>()

    @Volatile private var invalidatedPending = false

    private fun applyInvalidations() {
        if (!invalidatedPending) return
        // Cleared before draining so a face queued during the drain is not lost.
        invalidatedPending = false
        val it = invalidated.iterator()
        while (it.hasNext()) {
            val f = it.next(); it.remove()
            atlases.remove(f); recent.fill(null)
            synchronized(rasters) { rasters.keys.removeAll { k -> k.face === f } }
            prerastered.keys.removeAll { it.face === f }
            revision++
        }
    }

    /** Clears the prerasterized cache and stops further prerasterization; returns the number of entries dropped. */
    @JvmStatic
    fun dropPrerastered(): Int {
        prerasterDropped = true // before the clear, so a racing worker insert is at least re-rejected
        return prerastered.size.also { prerastered.clear() }
    }

    /** Drops every cached glyph of [face]; may be called from any thread. */
    @JvmStatic
    @ApiStatus.Internal
    fun invalidate(face: Face) { invalidated.add(face); invalidatedPending = true; cpuInvalidated.add(face); cpuEpoch.incrementAndGet(); cpuInvalidatedPending = true }

    /** Worker-safe prewarm: rasterizes ahead so the fill path can take the raster from [prerastered].
     *  First writer wins. */
    @JvmStatic
    fun prerasterize(face: Face, bucket: Int, id: Int, phase: Int) {
        if (prerasterDropped) return
        val key = Prekey(face, bucket, id * SUBPIXELS + phase)
        if (prerastered.containsKey(key)) return // checked first so already-warm keys skip rasterizing
        val r = raster(face, bucket, id, phase) ?: BLANK // misses are cached too
        prerastered.putIfAbsent(key, r)
        // Re-checked after the insert so a dropPrerastered racing with putIfAbsent leaves no entry
        // behind.
        if (prerasterDropped) prerastered.remove(key)
    }

    @Deprecated("Binary compatibility", level = DeprecationLevel.HIDDEN)
    fun glyph(
        atlas: HashMap<*, *>,
        face: Face,
        bucket: Int,
        id: Int,
        outlinePx: Float = 0f,
        round: Boolean = false,
        phase: Int = 0,
        lum: Int = -1,
    ): Glyph? = glyph(
        glyphAtlas(face, bucket, outlinePx, round, lum),
        face, bucket, id, outlinePx, round, phase, lum,
    )

    fun glyph(atlas: Atlas, face: Face, bucket: Int, id: Int, outlinePx: Float = 0f, round: Boolean = false, phase: Int = 0, lum: Int = -1): Glyph? {
        applyInvalidations()
        // Glyph 10 at phase 3 is slot 43. Phase p shifts the raster by p/4 px.
        val slot = id * SUBPIXELS + phase
        val i = atlas.find(slot)
        if (i >= 0) return atlas.glyphAt(i)
        return newGlyph(face, bucket, id, outlinePx, round, phase, lum, atlas.ring).also { atlas.put(slot, it) }
    }

    private fun newGlyph(face: Face, bucket: Int, id: Int, outlinePx: Float, round: Boolean, phase: Int, lum: Int, ring: Boolean): Glyph? {
        // Outlined glyphs bypass both the prerastered map and the raster LRU.
        if (outlinePx > 0f) {
            val r = raster(face, bucket, id, phase) ?: return null
            if (r.color) return if (ring) place(r) else null // there is no coverage for a dilate to read
            if (!fits(r, quarters(outlinePx) / 4f)) return null // cached as a tombstone, not retried
            return place(
                if (ring) hollow(r, quarters(outlinePx) / 4f)
                else dilate(r, quarters(outlinePx) / 4f, round),
            )
        }
        // Plain glyphs take a prerasterized raster when one exists. Misses are cached as BLANK and
        // recognised by identity.
        val key = Prekey(face, bucket, id * SUBPIXELS + phase)
        val r = rasters.getOrPut(key) {
            recorder?.invoke(face, bucket, id, phase)
            prerastered.remove(key) ?: raster(face, bucket, id, phase) ?: BLANK
        }.takeUnless { it === BLANK } ?: return null
        // Colour rasters skip mask gamma.
        return place(if (lum >= 0 && !r.color) PolyMaskGamma.apply(r, lum) else r)
    }

    /**
     * Weight is radius + 1 - distance, clamped to 0..1, with Euclidean distance when round and the
     * larger axis distance otherwise. For radius 1.25 (e = 2), the centre and distance 1 get 1 and
     * distance 2 gets 0.25. Round diagonals get about 0.84 at (1,1), 0.01 at (2,1) and 0 at (2,2).
     */
    private fun kernel(radius: Float, e: Int, round: Boolean): FloatArray =
        FloatArray((e * 2 + 1) * (e * 2 + 1)) { i ->
            val dx = abs(i % (e * 2 + 1) - e).toFloat()
            val dy = abs(i / (e * 2 + 1) - e).toFloat()
            (radius + 1f - (if (round) sqrt(dx * dx + dy * dy) else max(dx, dy))).coerceIn(0f, 1f)
        }

    /** Is the dilated bitmap expressible at all? Checked before dilating so refusals never allocate. */
    private fun fits(r: Raster, radius: Float): Boolean {
        // Dilation grows each side by e. The WHITE term equals the 1px-per-side padding place
        // requires.
        val e = ceil(radius).toInt()
        return r.w + e * 2 + WHITE <= SIZE && r.h + e * 2 + WHITE <= SIZE
    }

    private fun dilate(r: Raster, radius: Float, round: Boolean): Raster =
        if (ceil(radius).toInt() > DENSE_RADIUS) spanDilate(r, radius, round)
        else denseDilate(r, radius, round)

    private fun hollow(r: Raster, radius: Float): Raster =
        if (ceil(radius).toInt() > DENSE_RADIUS) spanHollow(r, radius)
        else denseHollow(r, radius)

    private fun denseDilate(r: Raster, radius: Float, round: Boolean): Raster {
        // Grayscale dilation: each output pixel is the largest kernel-weighted coverage nearby.
        // The output grows by e per side and the offsets move by -e so the glyph stays in place.
        val e = ceil(radius).toInt()
        val w = r.w + e * 2; val h = r.h + e * 2
        val weights = kernel(radius, e, round)
        val out = ByteArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                var a = 0f
                for (ky in 0..e * 2) {
                    val sy = y - ky; if (sy !in 0 until r.h) continue
                    for (kx in 0..e * 2) {
                        val sx = x - kx; if (sx !in 0 until r.w) continue
                        val v = (r.coverage[sy * r.w + sx].toInt() and 0xFF) * weights[ky * (e * 2 + 1) + kx]
                        if (v > a) a = v
                    }
                }
                out[y * w + x] = a.roundToInt().toByte()
            }
        }
        return Raster(r.offX - e, r.offY - e, w, h, out)
    }

    /** Ring for small radii: the round dilation minus the cells the kernel erodes. */
    private fun denseHollow(r: Raster, radius: Float): Raster {
        // Erosion: gap is the largest weighted uncovered amount in the kernel, with cells outside
        // the raster fully uncovered, and 255 - gap is subtracted from the dilation. Deep inside a
        // solid stroke gap is 0, so the pixel drops to 0. Next to empty space at weight 1 it keeps
        // its dilated value. Only the source-sized area is eroded.
        val outer = dilate(r, radius, round = true)
        val e = ceil(radius).toInt()
        val span = e * 2 + 1
        val weights = kernel(radius, e, true)
        val out = outer.coverage
        for (y in 0 until r.h) {
            for (x in 0 until r.w) {
                var gap = 0f
                for (ky in 0 until span) {
                    val sy = y + ky - e
                    for (kx in 0 until span) {
                        val sx = x + kx - e
                        val c = if (sy in 0 until r.h && sx in 0 until r.w) r.coverage[sy * r.w + sx].toInt() and 0xFF else 0
                        val v = (255 - c) * weights[ky * span + kx]
                        if (v > gap) gap = v
                    }
                }
                val o = (y + e) * outer.w + (x + e)
                out[o] = max(0, (out[o].toInt() and 0xFF) - (255f - gap).roundToInt()).toByte()
            }
        }
        return outer
    }

    /** Kernel rows as spans: the full-weight run, the non-zero run, and the fractional fringe cells. */
    private class Spans(radius: Float, val e: Int, round: Boolean) {
        /**
         * In each kernel row the full-weight and non-zero cells form one contiguous run, because
         * weight falls with distance from the centre column. An empty run has lo = span and hi =
         * -1. Fringe entries are flattened indices ky * span + kx.
         */
        val span = e * 2 + 1
        val weights = kernel(radius, e, round)
        val flatLo = IntArray(span); val flatHi = IntArray(span)   // weight == 1, full opacity
        val outerLo = IntArray(span); val outerHi = IntArray(span) // weight > 0
        val fringe: IntArray; val fringeWeights: FloatArray        // 0 < weight < 1, per cell
        init {
            var fr = 0
            for (ky in 0 until span) {
                flatLo[ky] = span; flatHi[ky] = -1; outerLo[ky] = span; outerHi[ky] = -1
                for (kx in 0 until span) {
                    val w = weights[ky * span + kx]
                    if (w <= 0f) continue
                    outerLo[ky] = min(outerLo[ky], kx); outerHi[ky] = kx
                    if (w >= 1f) { flatLo[ky] = min(flatLo[ky], kx); flatHi[ky] = kx } else fr++
                }
            }
            fringe = IntArray(fr); fringeWeights = FloatArray(fr)
            var i = 0
            for (k in weights.indices) {
                val w = weights[k]
                if (w > 0f && w < 1f) { fringe[i] = k; fringeWeights[i++] = w }
            }
        }
    }

    /** Sparse table answering the max over a span of one row in O(1). */
    private class RangeMax(values: IntArray, private val w: Int, h: Int) {
        /**
         * Level k holds the max of 2^k cells starting at each x. Levels run while 2^level <= w, so
         * w = 5 gives levels for 1, 2 and 4 cells. Memory is levels * w * h ints.
         */
        private val area = w * h
        private val table: IntArray = run {
            var levels = 1
            while (1 shl levels <= w) levels++
            val t = IntArray(levels * area)
            values.copyInto(t)
            for (k in 1 until levels) {
                val half = 1 shl (k - 1)
                val at = k * area; val prev = at - area
                for (y in 0 until h) {
                    for (x in 0..w - (1 shl k)) {
                        val i = prev + y * w + x
                        t[at + y * w + x] = max(t[i], t[i + half])
                    }
                }
            }
            t
        }

        fun query(y: Int, l: Int, r: Int): Int {
            // Two overlapping power-of-two windows cover [l, r]: for l = 1 and r = 5 the length 5
            // gives k = 2, comparing windows starting at 1 and 2. Requires l <= r.
            val k = 31 - Integer.numberOfLeadingZeros(r - l + 1)
            val at = k * area + y * w
            return max(table[at + l], table[at + r - (1 shl k) + 1])
        }
    }

    /** Dilation for large radii: full-weight kernel spans are answered by [RangeMax] queries,
     *  only the fractional fringe cells are scanned one by one. */
    private fun spanDilate(r: Raster, radius: Float, round: Boolean): Raster {
        val k = Spans(radius, ceil(radius).toInt(), round)
        val e = k.e; val span = k.span
        val w = r.w + e * 2; val h = r.h + e * 2
        val out = ByteArray(w * h)
        if (r.w <= 0 || r.h <= 0) return Raster(r.offX - e, r.offY - e, w, h, out)
        val cov = IntArray(r.w * r.h) { r.coverage[it].toInt() and 0xFF }
        val rows = RangeMax(cov, r.w, r.h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                var outer = 0; var flat = 0
                // only kernel rows that can overlap a glyph row contribute; ky indexes the kernel
                for (ky in max(0, y - r.h + 1)..min(span - 1, y)) {
                    val sy = y - ky
                    // Source columns are x - kx, so the kernel run [outerLo, outerHi] maps to [x -
                    // outerHi, x - outerLo], clipped to the raster.
                    val oL = max(0, x - k.outerHi[ky]); val oR = min(r.w - 1, x - k.outerLo[ky])
                    if (oL <= oR) {
                        outer = max(outer, rows.query(sy, oL, oR))
                        val fL = max(0, x - k.flatHi[ky]); val fR = min(r.w - 1, x - k.flatLo[ky])
                        if (fL <= fR) flat = max(flat, rows.query(sy, fL, fR))
                    }
                }
                // fringe cells have fractional weight, so they are scanned one by one
                var a = flat.toFloat()
                // A fringe cell's weight is below 1 and its coverage is at most outer, so when
                // outer does not exceed flat no fringe cell can beat flat and the scan is skipped.
                if (outer > flat) for (i in k.fringe.indices) {
                    val sy = y - k.fringe[i] / span; val sx = x - k.fringe[i] % span
                    if (sy in 0 until r.h && sx in 0 until r.w) {
                        val v = (r.coverage[sy * r.w + sx].toInt() and 0xFF) * k.fringeWeights[i]
                        if (v > a) a = v
                    }
                }
                out[y * w + x] = a.roundToInt().toByte()
            }
        }
        return Raster(r.offX - e, r.offY - e, w, h, out)
    }

    /** Ring for large radii: the round dilation minus the eroded interior, where the erosion is the
     *  kernel max over inverted coverage, answered with [RangeMax] like [spanDilate]. */
    private fun spanHollow(r: Raster, radius: Float): Raster {
        val outer = dilate(r, radius, round = true)
        if (r.w <= 0 || r.h <= 0) return outer
        val k = Spans(radius, ceil(radius).toInt(), true)
        val e = k.e; val span = k.span
        // O(1)-query span max over the inverted coverage.
        val gaps = RangeMax(IntArray(r.w * r.h) { 255 - (r.coverage[it].toInt() and 0xFF) }, r.w, r.h)
        val out = outer.coverage
        for (y in 0 until r.h) {
            for (x in 0 until r.w) {
                var wide = 0; var flat = 0
                for (ky in 0 until span) {
                    if (k.outerLo[ky] > k.outerHi[ky]) continue
                    val sy = y + ky - e; val inside = sy in 0 until r.h
                    // spans reaching past the raster count as fully uncovered
                    val ol = x + k.outerLo[ky] - e; val oh = x + k.outerHi[ky] - e
                    // A span reaching past the raster makes 255 an upper bound for wide. Wide only
                    // decides whether the fringe scan runs, so overestimating costs time, not
                    // accuracy. For flat, a full-weight cell outside the raster has zero coverage,
                    // so 255 is exact there.
                    wide = max(wide, if (inside && ol >= 0 && oh < r.w) gaps.query(sy, ol, oh) else 255)
                    if (k.flatLo[ky] > k.flatHi[ky]) continue
                    val fl = x + k.flatLo[ky] - e; val fh = x + k.flatHi[ky] - e
                    flat = max(flat, if (inside && fl >= 0 && fh < r.w) gaps.query(sy, fl, fh) else 255)
                    if (flat == 255) break // already the maximum, no later row can raise it
                }
                var gap = flat.toFloat()
                if (wide > flat) for (i in k.fringe.indices) {
                    val sy = y + k.fringe[i] / span - e; val sx = x + k.fringe[i] % span - e
                    val c = if (sy in 0 until r.h && sx in 0 until r.w) r.coverage[sy * r.w + sx].toInt() and 0xFF else 0
                    val v = (255 - c) * k.fringeWeights[i]
                    if (v > gap) gap = v
                }
                val o = (y + e) * outer.w + (x + e)
                out[o] = max(0, (out[o].toInt() and 0xFF) - (255f - gap).roundToInt()).toByte()
            }
        }
        return outer
    }

    @JvmStatic fun isIgnorable(cp: Int) = cp == 0x200D || cp in 0xFE00..0xFE0F || cp in 0xE0001..0xE007F
    @JvmStatic fun kernable(cp: Int) = cp < KERN_LIMIT && !Character.isWhitespace(cp)

    /** Does [cp] join onto the preceding codepoint as part of an emoji sequence? */
    private fun joinable(cp: Int) =
        cp == 0x200D || cp == EMOJI_VARIATION || cp == 0x20E3 || cp in 0x1F3FB..0x1F3FF || cp in 0xE0020..0xE007F || cp in REGIONAL

    /** Glyph of a joined sequence starting at [start], packed as glyphId shl 32 or endExclusive;
     *  0 when there is none or the face's end is out of range. */
    @JvmStatic fun sequence(face: Face, text: CharSequence, start: Int, end: Int): Long {
        // Needs at least two codepoints, and the second must be joinable. The face's end must lie
        // past the second codepoint's start and within end. For two regional indicators at 0, each
        // a surrogate pair, at is 2 and an end of 4 is accepted.
        if (start >= end) return 0L
        val at = start + Character.charCount(Character.codePointAt(text, start))
        if (at >= end || !joinable(Character.codePointAt(text, at))) return 0L
        return face.sequence(text, start, end).takeIf { it != 0L && (it and 0xFFFFFFFFL).toInt() in at + 1..end } ?: 0L
    }

    /** Fallback face for [cp]: the colour-emoji face when [cp] presents as emoji and that face maps it,
     *  else unifont. */
    @JvmStatic fun fallback(cp: Int, next: Int): Face? {
        val r = rasterizer ?: return null
        if (UCharacter.hasBinaryProperty(cp, UProperty.EMOJI_PRESENTATION) ||
                next == EMOJI_VARIATION && UCharacter.hasBinaryProperty(cp, UProperty.EMOJI)
        ) r.emoji()?.takeIf { it.glyph(cp) != 0 }?.let { return it }
        return r.face("unifont")
    }

    /** Regional-indicator pair that [fallback]'s face maps to one glyph. */
    @JvmStatic fun isPair(cp: Int, next: Int) =
        cp in REGIONAL && next in REGIONAL && (fallback(cp, next)?.pair(cp, next) ?: 0) != 0

    /**
     * Bucket 42 is 10.5px. Phase 0 uses the unshifted call.
     */
    private fun raster(f: Face, b: Int, id: Int, phase: Int): Raster? =
        if (phase == 0) f.raster(id, b / 4f) else f.raster(id, b / 4f, phase / 4f)

    private fun exists(face: Face, bucket: Int, lum: Int) =
        recent.any { it?.matches(face, bucket, lum, 0) == true } ||
            atlases[face]?.any { it.matches(face, bucket, lum, 0) } == true

    /** Tracks size-bucket steps per face to detect animated text sizes. */
    private fun moved(face: Face, bucket: Int) {
        // Bucket changes closer than 8ms are ignored, and a gap over 300ms restarts the count.
        // Each step in the same direction adds one; a reversal restarts at 2. Four steps, such as
        // buckets 40, 41, 42 and 43 a frame apart, hold animation mode for 400ms.
        val m = motion.getOrPut(face, ::Motion)
        val now = System.nanoTime(); val dt = now - m.at
        if (m.bucket >= 0 && dt < MOTION_GAP_NANOS) return
        val d = (bucket - m.bucket).sign
        if (m.bucket < 0 || dt > MOTION_WINDOW_NANOS) { m.steps = 1; m.direction = 0 }
        else if (d == 0) return
        else if (m.direction == 0 || d == m.direction) { m.steps++; m.direction = d }
        else { m.steps = 2; m.direction = d }
        m.bucket = bucket; m.at = now
        if (m.steps >= MOTION_STEPS) m.until = now + MOTION_HOLD_NANOS
    }

    internal fun animatedBucket(face: Face, bucket: Int, lum: Int): Int {
        if (bucket and 3 == 0) return bucket
        val m = motion[face] ?: return bucket
        // Buckets are quarter pixels, so a multiple of 4 is already whole. An existing atlas at
        // the exact bucket is used as is. Snapping rounds to the nearest pixel with a floor of
        // 1px: 42 (10.5px) gives 44 and 41 gives 40.
        if (m.until == 0L || System.nanoTime() > m.until || exists(face, bucket, lum)) return bucket
        // While the size animates, snap to a whole-pixel bucket instead of baking a new atlas.
        return maxOf(4, (bucket + 2) / 4 * 4)
    }

    private const val MOTION_GAP_NANOS = 8_000_000L
    private const val MOTION_WINDOW_NANOS = 300_000_000L
    private const val MOTION_HOLD_NANOS = 400_000_000L
    private const val MOTION_STEPS = 4

    private fun place(r: Raster): Glyph? {
        val pad = if (r.color) 2 else 1
        if (r.w <= 0 || r.h <= 0 || r.w + pad * 2 > SIZE || r.h + pad * 2 > SIZE) return null
        return current().place(r) ?: newPage().place(r) // only a fresh page makes a miss final
    }

    @JvmStatic
    fun bitmap(b: PolyBitmap): Glyph? {
        bitmaps[b]?.let { return it } // cached placement
        if (b.width > BITMAP_MAX || b.height > BITMAP_MAX) return null
        val lineage = b.lineage
        if (lineage != null && lineage in placedLineages) return null // a lineage is placed at most once
        val now = System.nanoTime()
        // Fixed one-second windows: the counter resets once a second has passed since the window
        // began.
        if (now - placedSince > 1_000_000_000L) { placedSince = now; placed = 0 }
        if (++placed > 128) return null // at most 128 new placements per second
        // The budget is two pages' area in padded pixels. When it looks exceeded it is recomputed,
        // since the weak map may have dropped collected bitmaps.
        val area = (b.width + 2) * (b.height + 2)
        if (bitmapArea + area > BITMAP_AREA) { bitmapArea = bitmapArea(); if (bitmapArea + area > BITMAP_AREA) return null }
        val g = current().place(b) ?: newPage().place(b) ?: return null // one forced page max per op
        bitmapArea += area // same padded measure as bitmapArea()
        bitmaps[b] = g
        if (lineage != null) placedLineages[lineage] = true
        return g
    }

    private fun bitmapArea() = bitmaps.values.sumOf { (it.w + 2) * (it.h + 2) }

    class Raster @JvmOverloads constructor(
        val offX: Int,
        val offY: Int,
        val w: Int,
        val h: Int,
        val coverage: ByteArray,
        val color: Boolean = false,
    )

    interface Rasterizer {
        fun face(name: String): Face?
        /** Colour-bitmap face, null when the platform has no colour emoji. */
        fun emoji(): Face? = null
    }

    /** A font face the atlas rasterizes from. */
    interface Face {
        /** Glyph id for [codepoint], 0 when the face lacks it. */
        fun glyph(codepoint: Int): Int
        /** Glyph id for a two-codepoint pair, 0 when there is none. */
        fun pair(first: Int, second: Int): Int = 0
        /** Returns glyphId:u32 | endExclusive:u32; id 0 or an end outside (start + codepoint width, end]
         *  is a miss. The default only looks up [pair] for the first two codepoints. */
        fun sequence(text: CharSequence, start: Int, end: Int): Long {
            val first = Character.codePointAt(text, start)
            val at = start + Character.charCount(first)
            if (at >= end) return 0L
            val second = Character.codePointAt(text, at)
            val glyph = pair(first, second)
            return if (glyph == 0) 0L else (glyph.toLong() shl 32) or (at + Character.charCount(second)).toLong()
        }
        fun advance(glyph: Int): Float
        fun kern(left: Int, right: Int): Float = 0f
        fun raster(glyph: Int, pixelSize: Float): Raster?
        fun raster(glyph: Int, pixelSize: Float, shiftX: Float): Raster? = raster(glyph, pixelSize)
    }
}
