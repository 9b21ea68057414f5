package org.melmevik.compose.render

import com.ibm.icu.lang.UCharacter
import com.ibm.icu.lang.UProperty
import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Colour emoji, decoded from whatever colour table the font ships:
 * `CBDT` (Noto Colour Emoji), `sbix` (Apple Colour Emoji) or `COLR`+`CPAL` (Segoe UI Emoji).
 */
class EmojiFace private constructor(
    private val font: ByteBuffer,
    outlines: ((ByteArray) -> PolyGlyphPage.Face)?,
    mappedOutlines: ((ByteBuffer) -> PolyGlyphPage.Face)?,
) : PolyGlyphPage.Face {

    /** [outlines] builds the face that rasters COLR layers from a copy of the font's bytes. */
    constructor(font: ByteBuffer, outlines: ((ByteArray) -> PolyGlyphPage.Face)? = null) : this(font, outlines, null)

    private val tables = HashMap<String, Int>()
    private val unitsPerEm: Int
    private val metricCount: Int
    private val glyphCount: Int
    private val cmap: Int

    // COLR emoji are layered from regular outlines, tinted by CPAL indices.
    private val layers: PolyGlyphPage.Face?

    // Multi-codepoint sequences — flags, keycaps, ZWJ families — as a trie walked in step with the text.
    // Built on first use; a font whose tables cannot be read gets none.
    private val sequences: Sequences by lazy { runCatching { buildSequences() }.getOrDefault(Sequences.EMPTY) }

    // Strike offsets, smallest size first, also built on first use.
    private val sbixStrikes: List<Int> by lazy {
        val direct = table("sbix")
        (0 until u32(direct + 4)).map { direct + u32(direct + 8 + it * 4) }.sortedBy { u16(it) }
    }

    private val cblcSizes: List<Int> by lazy {
        val direct = table("CBLC")
        (0 until u32(direct + 4)).map { direct + 8 + it * 48 }.sortedBy { u8(it + 45) }
    }

    // Decoded bitmaps by offset, the least recently used dropped past MAX_DECODED.
    private val decoded = object : LinkedHashMap<Int, PolyBitmap>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, PolyBitmap>) = size > MAX_DECODED
    }

    /** Rendered rasters by offset and scale; [FAILED] marks a decode that failed. */
    private val ready = object : LinkedHashMap<Key, PolyGlyphPage.Raster>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, PolyGlyphPage.Raster>) = size > MAX_READY
    }
    private val pending = HashSet<Key>()

    // Set for system faces: embedded PNGs are then decoded on EXECUTOR.
    private var async = false

    // Set when an invalidation was deferred to the next glyph lookup.
    @Volatile
    private var purge = false
    init {
        // A collection stores its first font's offset at byte 12, and only that font is read.
        val header = if (tag(0) == "ttcf") u32(12) else 0
        repeat(u16(header + 4)) { i ->
            val record = header + 12 + i * 16
            tables[tag(record)] = u32(record + 8)
            // Lengths share the map under "<tag>.length", so postSequences can find where `post`
            // ends.
            tables[tag(record) + ".length"] = u32(record + 12)
        }
        unitsPerEm = u16(table("head") + 18)
        metricCount = u16(table("hhea") + 34)
        glyphCount = u16(table("maxp") + 4)
        val direct = table("cmap")
        // Encoding records are 8 bytes from byte 4, with the subtable offset in their last 4
        // bytes. Only format 12 is kept, since emoji lie above the BMP.
        cmap = (0 until u16(direct + 2))
            .map { direct + u32(direct + 8 + it * 8) }
            .firstOrNull { u16(it) == 12 }
            ?: throw IllegalStateException("no format 12 cmap")
        layers = when {
            "COLR" !in tables -> null
            // duplicate() shares the bytes but keeps its own position and limit, so the outline
            // face cannot move this buffer's.
            mappedOutlines != null && font.isDirect -> mappedOutlines(font.duplicate())
            // The absolute get copies the whole font without touching the buffer's position.
            outlines != null -> outlines(ByteArray(font.capacity()).also { font.get(0, it) })
            else -> null
        }
        if ("sbix" !in tables && "CBDT" !in tables && layers == null) {
            throw IllegalArgumentException("no supported colour table")
        }
    }

    override fun glyph(codepoint: Int): Int {
        if (purge) {
            purge = false
            invalidator?.invoke(this)
        }
        var low = 0
        // numGroups is at 12, with 12-byte groups of start, end and start glyph from 16. A group
        // starting at 0x1F600 with glyph 100 maps 0x1F602 to 102.
        var high = u32(cmap + 12) - 1
        while (low <= high) {
            // ushr keeps the midpoint correct if the sum overflows.
            val mid = (low + high).ushr(1)
            val group = cmap + 16 + mid * 12
            when {
                codepoint < u32(group) -> high = mid - 1
                codepoint > u32(group + 4) -> low = mid + 1
                else -> return u32(group + 8) + codepoint - u32(group)
            }
        }
        // Glyph 0 is .notdef, returned for unmapped codepoints.
        return 0
    }

    override fun pair(first: Int, second: Int) = sequences.pair(first, second)

    override fun sequence(text: CharSequence, start: Int, end: Int) = sequences.match(text, start, end)

    private fun buildSequences(): Sequences {
        val builder = SequenceBuilder()
        postSequences(builder)
        gsubSequences(builder)
        return builder.build()
    }

    // Resolve [text] from [start] to the longest sequence it begins.
    // Walks a step per codepoint; a variation selector steps over rather than failing.
    private class Sequences(
        private val keys: LongArray,
        private val children: IntArray,
        private val glyphs: IntArray,
    ) {
        /** [keys] must stay a power of two for the probe to land. */
        private fun child(node: Int, cp: Int): Int {
            val key = key(node, cp)
            val mask = keys.size - 1
            var i = slot(key, mask)
            // Keys are never negative, since a node id shifted left of a 21-bit codepoint stays
            // positive, so -1 marks an empty slot. The probe always ends because build() leaves
            // the table at most half full.
            while (true) {
                val k = keys[i]
                if (k == key) return children[i]
                if (k < 0) return -1
                i = (i + 1) and mask
            }
        }

        /** `0` for an unassigned pair. */
        fun pair(first: Int, second: Int): Int {
            val middle = child(0, first)
            val delta = if (middle < 0) -1 else child(middle, second)
            return if (delta < 0) 0 else glyphs[delta]
        }

        /** The glyph in the high 32 bits and the end index in the low ones; `0` when nothing matches. */
        @Suppress("AssignedValueIsNeverRead")
        fun match(text: CharSequence, start: Int, end: Int): Long {
            var node = 0
            var at = start
            var best = 0L
            while (at < end) {
                val cp = Character.codePointAt(text, at)
                val len = Character.charCount(cp)
                when {
                    // A selector inside a run is skipped; at the run's head it is looked up like any codepoint.
                    node != 0 && isVariation(cp) -> at += len

                    else -> {
                        val next = child(node, cp)
                        if (next < 0) break
                        node = next
                        at += len
                        // Every node reached that ends a sequence overwrites best, so the longest
                        // match wins. A glyph of 42 ending at index 4 packs as (42 shl 32) or 4.
                        glyphs[node].takeIf { it != 0 }?.let { best = (it.toLong() shl 32) or at.toLong() }
                    }
                }
            }
            return best
        }

        companion object {
            private const val CP_BITS = 21

            /**
             * 21 bits hold any codepoint up to 0x10FFFF, so a node and codepoint pair never
             * collide.
             */
            fun key(node: Int, cp: Int) = (node.toLong() shl CP_BITS) or cp.toLong()

            /** Shuffle, so modulo lands densely. */
            fun slot(key: Long, mask: Int) = (key * -7046029254386353131L ushr 32).toInt() and mask

            fun isVariation(cp: Int) = cp == 0xFE0E || cp == 0xFE0F

            /**
             * A single empty slot, so every probe misses at once and pair() and match() return 0.
             */
            val EMPTY = Sequences(longArrayOf(-1), intArrayOf(0), intArrayOf(0))
        }
    }

    private class SequenceBuilder {
        private val children = HashMap<Long, Int>()
        /**
         * Node 0 is the root and never ends a sequence.
         */
        private val glyphs = ArrayList<Int>().apply { add(0) }

        fun get(cps: IntArray): Int {
            var node = 0
            for (cp in cps) {
                if (Sequences.isVariation(cp)) continue
                node = children[Sequences.key(node, cp)] ?: return 0
            }
            return glyphs[node]
        }

        fun put(cps: IntArray, glyph: Int): Boolean {
            // A glyph of 0 is refused so that 0 can mean "no sequence" at every node. Single
            // codepoints are left to the cmap. Selectors are dropped here just as match() skips
            // them.
            if (glyph == 0 || cps.count { !Sequences.isVariation(it) } < 2) return false
            var node = 0
            for (cp in cps) {
                if (Sequences.isVariation(cp)) continue
                node = children.getOrPut(Sequences.key(node, cp)) {
                    // A node's id is its index in glyphs, and it holds 0 until some sequence ends
                    // there.
                    glyphs.add(0)
                    glyphs.size - 1
                }
            }
            glyphs[node] = glyph
            return true
        }

        fun build(): Sequences {
            // Half-full at most, so probes stay short.
            var capacity = 2
            // The smallest power of two at least twice the entry count, so 5 edges give 16 slots.
            while (capacity < children.size * 2) capacity = capacity shl 1
            val keys = LongArray(capacity) { -1L }
            val values = IntArray(capacity)
            for ((key, child) in children) {
                var i = Sequences.slot(key, capacity - 1)
                // Any non-negative key marks an occupied slot, and keys are never negative.
                while (keys[i] >= 0) i = (i + 1) and (capacity - 1)
                keys[i] = key
                values[i] = child
            }
            return Sequences(keys, values, glyphs.toIntArray())
        }
    }

    /**
     * "US" gives 0x1F1E6 + 20 and 0x1F1E6 + 18, that is U+1F1FA U+1F1F8.
     */
    private fun flagOf(code: String) =
        intArrayOf(REGIONAL.first + code[0].code - 'A'.code, REGIONAL.first + code[1].code - 'A'.code)

    // Sequences named in `post` as `uXXXX_uXXXX…`, plus regions that borrow another region's flag.
    private fun postSequences(builder: SequenceBuilder) {
        val post = tables["post"] ?: return
        if (u32(post) != 0x0002_0000) return // only format 2.0 carries a name pool.
        val count = u16(post + 32)
        // Format 2.0 holds numGlyphs at 32, then an index per glyph, then the name pool of
        // length-prefixed strings.
        var pool = post + 34 + count * 2
        val extra = ArrayList<String>()
        val end = post + tables.getValue("post.length")
        while (pool < end) {
            val length = u8(pool)
            extra.add(String(CharArray(length) { u8(pool + 1 + it).toChar() }))
            pool += length + 1
        }
        for (id in 0 until count) {
            // Indices below 258 go negative and are skipped, being standard names.
            val name = extra.getOrNull(u16(post + 34 + id * 2) - STANDARD_MAC_NAMES) ?: continue
            if (SEQUENCE_NAME.matches(name)) {
                // "u1F1FA_u1F1F8" splits into 0x1F1FA and 0x1F1F8, with the glyph id itself as the
                // result.
                builder.put(name.split('_').map { it.removePrefix("u").toInt(16) }.toIntArray(), id)
            }
        }
        // Aliases run after the names are read, so the borrowed flag is already in the trie.
        FLAG_ALIASES.forEach { (region, code) ->
            val glyph = builder.get(flagOf(code))
            if (glyph != 0) builder.put(flagOf(region), glyph)
        }
    }

    // Glyph to a codepoint that reaches it; an emoji codepoint replaces a non-emoji one.
    private fun reverseCmap(): HashMap<Int, IntArray> {
        val out = HashMap<Int, IntArray>()
        repeat(u32(cmap + 12)) { i ->
            val group = cmap + 16 + i * 12
            val glyph = u32(group + 8)
            for (cp in u32(group)..u32(group + 4)) {
                out.getOrPut(glyph + cp - u32(group)) { intArrayOf(cp) }.let {
                    // A glyph reached from several codepoints keeps the first, unless a later one
                    // is emoji and the kept one is not.
                    if (!UCharacter.hasBinaryProperty(it[0], UProperty.EMOJI) && UCharacter.hasBinaryProperty(cp, UProperty.EMOJI)) out[glyph + cp - u32(group)] = intArrayOf(cp)
                }
            }
        }
        return out
    }

    private fun featureLookups(gsub: Int): Set<Int>? {
        // A zero FeatureList offset means no features, and null then admits every lookup.
        if (u16(gsub + 6) == 0) return null
        val features = gsub + u16(gsub + 6)
        val out = HashSet<Int>()
        repeat(u16(features)) { i ->
            val feature = features + u16(features + 2 + i * 6 + 4)
            repeat(u16(feature + 2)) { j -> out.add(u16(feature + 4 + j * 2)) }
        }
        return out.takeIf { it.isNotEmpty() }
    }

    // Ligature substitutions, possibly behind an extension, whose components all map back to codepoints.
    private fun gsubSequences(builder: SequenceBuilder) {
        val gsub = tables["GSUB"] ?: return
        // Only lookups some feature references; all of them when no feature lists any.
        val offered = featureLookups(gsub)
        val names = reverseCmap()
        val lookups = gsub + u16(gsub + 8)
        repeat(u16(lookups)) { i ->
            if (offered != null && i !in offered) return@repeat
            val lookup = lookups + u16(lookups + 2 + i * 2)
            repeat(u16(lookup + 4)) next@{ j ->
                var subtable = lookup + u16(lookup + 6 + j * 2)
                var type = u16(lookup)
                if (type == EXTENSION) {
                    type = u16(subtable + 2)
                    // An extension subtable holds the real lookup type at 2 and a 32-bit offset at
                    // 4, relative to itself.
                    subtable += u32(subtable + 4)
                }
                // Only ligature substitution format 1 is read.
                if (type != LIGATURE || u16(subtable) != 1) return@next
                // Coverage order matches the order of the ligature set offsets, so index picks the
                // set.
                coverage(subtable + u16(subtable + 2)).forEachIndexed { index, glyph ->
                    val first = names[glyph] ?: return@forEachIndexed
                    val set = subtable + u16(subtable + 6 + index * 2)
                    repeat(u16(set)) { k ->
                        val ligature = set + u16(set + 2 + k * 2)
                        var cps: IntArray? = first
                        val output = u16(ligature)
                        // componentCount includes the first glyph, which the coverage gives, so
                        // entries are read from ligature + 4. One unmapped component voids the
                        // whole sequence.
                        for (c in 1 until u16(ligature + 2)) {
                            val part = names[u16(ligature + 2 + c * 2)]
                            cps = cps?.let { part?.let { next -> it + next } }
                        }
                        // Recording the output lets a later ligature that uses it as a component
                        // be spelled out in codepoints.
                        if (cps != null && builder.put(cps, output)) names.putIfAbsent(output, cps)
                    }
                }
            }
        }
    }

    private fun coverage(at: Int): List<Int> = when (u16(at)) {
        1 -> List(u16(at + 2)) { u16(at + 4 + it * 2) }
        else -> (0 until u16(at + 2)).flatMap { (u16(at + 4 + it * 6)..u16(at + 6 + it * 6)).toList() }
    }

    /**
     * Glyphs past numberOfHMetrics reuse the last advance. The result is in ems.
     */
    override fun advance(glyph: Int) = u16(table("hmtx") + minOf(glyph, metricCount - 1) * 4).toFloat() / unitsPerEm

    override fun raster(glyph: Int, pixelSize: Float): PolyGlyphPage.Raster? =
        runCatching {
            when {
                "sbix" in tables -> sbix(glyph, pixelSize)
                "CBDT" in tables -> cbdt(glyph, pixelSize)
                else -> colr(glyph, pixelSize)
            }
        }.getOrNull()

    private fun sbix(glyph: Int, pixelSize: Float): PolyGlyphPage.Raster? {
        val strikes = sbixStrikes
        // The smallest strike at least pixelSize, else the largest, so images are scaled down
        // rather than up when possible.
        var strike = strikes.firstOrNull { u16(it) >= pixelSize } ?: strikes.last()
        var id = glyph
        // A `dupe` names its glyph's image instead.
        repeat(2) {
            val start = u32(strike + 4 + id * 4)
            // Offsets are relative to the strike. Consecutive offsets bound each image, minus its
            // 8-byte header of origin and graphic type.
            val size = u32(strike + 8 + id * 4) - start - 8
            if (size <= 0 || id >= glyphCount) return null
            val at = strike + start
            when (tag(at + 4)) {
                "dupe" -> id = u16(at + 8)
                "png " -> return image(at + 8, size, pixelSize / u16(strike), s16(at), s16(at + 2), true)
                // Other graphic types are not decoded.
                else -> return null
            }
        }
        return null
    }

    private fun cbdt(glyph: Int, pixelSize: Float): PolyGlyphPage.Raster? {
        val direct = table("CBLC")
        val sizes = cblcSizes
        // Byte 45 of a 48-byte size record is ppemY, chosen as for sbix.
        val size = sizes.firstOrNull { u8(it + 45) >= pixelSize } ?: sizes.last()
        val strikes = direct + u32(size)
        repeat(u32(size + 8)) {
            // Each index subtable entry is first glyph, last glyph and a 4-byte offset from the
            // array.
            val strike = strikes + it * 8
            val first = u16(strike)
            if (glyph !in first..u16(strike + 2)) return@repeat
            val sub = strikes + u32(strike + 4)
            // Index format 1 (4-byte offsets) with image format 17 (PNG); other formats are not read.
            if (u16(sub) != 1 || u16(sub + 2) != 17) return null
            val offset = sub + 8 + (glyph - u16(strike)) * 4
            // Equal consecutive offsets mean the glyph has no image.
            if (u32(offset) == u32(offset + 4)) return null
            val at = table("CBDT") + u32(sub + 4) + u32(offset)
            // Format 17: 5 bytes of small metrics, a 4-byte length, then the PNG.
            return image(at + 9, u32(at + 5), pixelSize / u8(size + 45), font.get(at + 2).toInt(), font.get(at + 3).toInt(), false)
        }
        return null
    }

    /**
     * Renders the embedded PNG at [at]. For system faces the decode runs on the worker,
     * and a blank raster of the final size stands in until it is done.
     */
    private fun image(at: Int, size: Int, scale: Float, x: Int, y: Int, bottom: Boolean): PolyGlyphPage.Raster? {
        if (!async || invalidator == null) return render(at, size, scale, x, y, bottom)
        // Scale bits are part of the key, so each size caches separately while sharing one decoded
        // bitmap.
        val key = Key(at, scale.toBits())
        // A cached FAILED answers null without retrying.
        synchronized(ready) { ready[key] }?.let { return it.takeIf { raster -> raster !== FAILED } }
        // The IHDR gives the image size, so the placeholder has its final dimensions from the first frame.
        val placeholder = placeholder(at, scale, x, y, bottom) ?: return render(at, size, scale, x, y, bottom)
        // Submitted once per key; past MAX_PENDING outstanding decodes, rendered in place.
        val submit = synchronized(pending) {
            when {
                key in pending -> false
                // The return leaves image() from inside the lock, so a full pending set renders in
                // place rather than queueing.
                pending.size >= MAX_PENDING -> return render(at, size, scale, x, y, bottom)
                else -> pending.add(key)
            }
        }
        if (submit) {
            try {
                EXECUTOR.execute { load(key, size, scale, x, y, bottom) }
            } catch (ignored: RejectedExecutionException) {
                // Queue full: untracked, so it is rendered in place.
                synchronized(pending) { pending.remove(key) }
                // The key was removed from pending, so a later call may submit it again.
                return render(at, size, scale, x, y, bottom)
            }
        }
        return placeholder
    }

    private fun load(key: Key, size: Int, scale: Float, x: Int, y: Int, bottom: Boolean) {
        val glyph = runCatching { render(key.at, size, scale, x, y, bottom) }.getOrNull()
        // Cached even when it failed, so a failed decode is not retried.
        synchronized(ready) { ready[key] = glyph ?: FAILED }
        synchronized(pending) { pending.remove(key) }
        // With more work queued, the invalidation waits for the next glyph lookup.
        if (!QUEUE.isEmpty()) {
            purge = true
            return
        }
        purge = false
        invalidator?.invoke(this)
        FontManager.invalidateMetrics()
    }

    // A blank raster of the final size, read from the PNG's IHDR without decoding it.
    private fun placeholder(at: Int, scale: Float, x: Int, y: Int, bottom: Boolean): PolyGlyphPage.Raster? {
        // The IHDR width sits 16 bytes in, after the 8-byte signature and the chunk's length and
        // type.
        if (u32(at) != PNG_MAGIC) return null
        val w = u32(at + 16)
        val h = u32(at + 20)
        if (w <= 0 || h <= 0) return null
        val width = max(1, (w * scale).roundToInt())
        val height = max(1, (h * scale).roundToInt())
        return PolyGlyphPage.Raster(
            (x * scale).roundToInt(), -((y + if (bottom) h else 0) * scale).roundToInt(),
            width, height, ByteArray(width * height * 4), true,
        )
    }

    // Decodes once into the bitmap cache, then scales to the requested size.
    private fun render(at: Int, size: Int, scale: Float, x: Int, y: Int, bottom: Boolean): PolyGlyphPage.Raster? {
        // The decoded bitmap is keyed by offset alone and reused for every scale.
        val glyph = synchronized(decoded) { decoded[at] } ?: run {
            val bytes = ByteArray(size).also { font.get(at, it) }
            PolyBitmap.decode(bytes)?.also { synchronized(decoded) { decoded[at] = it } } ?: return null
        }
        val width = max(1, (glyph.width * scale).roundToInt())
        val height = max(1, (glyph.height * scale).roundToInt())
        return PolyGlyphPage.Raster(
            (x * scale).roundToInt(), -((y + if (bottom) glyph.height else 0) * scale).roundToInt(),
            width, height, scaled(glyph, width, height), true,
        )
    }

    /** Composites the COLR layers of [glyph], each rastered by the outline face and tinted from CPAL. */
    private fun colr(glyph: Int, pixelSize: Float): PolyGlyphPage.Raster? {
        val face = layers ?: return null
        val colr = table("COLR")
        // COLR v0 holds base records at the offset at 4 and layer records at the offset at 8. Base
        // records are 6 bytes of glyph, first layer and count, sorted by glyph.
        val base = colr + u32(colr + 4)
        var low = 0
        var high = u16(colr + 2) - 1
        var record = -1
        while (low <= high) {
            val mid = (low + high).ushr(1)
            val id = u16(base + mid * 6)
            when {
                id < glyph -> low = mid + 1
                id > glyph -> high = mid - 1
                else -> { record = mid; break }
            }
        }
        if (record < 0) return null
        val first = colr + u32(colr + 8) + u16(base + record * 6 + 2) * 4

        // Layer records are a glyph and a palette index. Layers the outline face cannot raster are
        // dropped.
        val layers = (0 until u16(base + record * 6 + 4)).mapNotNull { i ->
            face.raster(u16(first + i * 4), pixelSize)?.let { it to u16(first + i * 4 + 2) }
        }
        return composite(layers)
    }

    private fun composite(layers: List<Pair<PolyGlyphPage.Raster, Int>>): PolyGlyphPage.Raster? {
        if (layers.isEmpty()) return null
        val left = layers.minOf { it.first.offX }
        val top = layers.minOf { it.first.offY }
        val right = layers.maxOf { it.first.offX + it.first.w }
        val bottom = layers.maxOf { it.first.offY + it.first.h }
        val width = right - left
        val height = bottom - top
        val pixels = FloatArray(width * height * 4)
        val cpal = table("CPAL")
        // This is palette 0, whose first colour index is at 12. Records are BGRA, so red is at +2.
        val colours = cpal + u32(cpal + 8) + u16(cpal + 12) * 4

        for ((layer, paletteIndex) in layers) {
            // The foreground palette index is drawn white.
            val offset = colours + paletteIndex * 4
            val red = if (paletteIndex == FOREGROUND) 1f else u8(offset + 2) / 255f
            val green = if (paletteIndex == FOREGROUND) 1f else u8(offset + 1) / 255f
            val blue = if (paletteIndex == FOREGROUND) 1f else u8(offset) / 255f
            val alpha = if (paletteIndex == FOREGROUND) 1f else u8(offset + 3) / 255f
            for (row in 0 until layer.h) for (col in 0 until layer.w) {
                // Source-over on premultiplied floats, each layer's coverage scaled by its
                // colour's alpha.
                val a = (layer.coverage[row * layer.w + col].toInt() and 0xFF) / 255f * alpha
                val o = ((row + layer.offY - top) * width + col + layer.offX - left) * 4
                pixels[o] = red * a + pixels[o] * (1 - a)
                pixels[o + 1] = green * a + pixels[o + 1] * (1 - a)
                pixels[o + 2] = blue * a + pixels[o + 2] * (1 - a)
                pixels[o + 3] = a + pixels[o + 3] * (1 - a)
            }
        }

        return PolyGlyphPage.Raster(left, top, width, height, straight(pixels), true)
    }

    private fun table(name: String) =
        tables[name] ?: throw IllegalStateException("no $name table")

    private fun tag(o: Int) = String(CharArray(4) { (font.get(o + it).toInt() and 0xFF).toChar() })
    private fun u8(o: Int): Int = font.u8(o)
    private fun u16(o: Int): Int = font.u16(o)
    private fun s16(o: Int): Int = font.s16(o)
    private fun u32(o: Int): Int = font.u32(o)

    private data class Key(val at: Int, val scale: Int)

    /**
     * System fonts are memory-mapped rather than copied onto the heap.
     */
    companion object {
        private const val FOREGROUND = 0xFFFF

        // GSUB lookup types: ligature substitution and extension.
        private const val LIGATURE = 4
        private const val EXTENSION = 7

        // Name indices below this are the standard Mac glyph names.
        private const val STANDARD_MAC_NAMES = 258

        // Decoded bitmaps kept for re-scaling.
        private const val MAX_DECODED = 8

        private const val PNG_MAGIC = -1991225785

        // Rendered rasters kept, and decodes allowed in flight.
        private const val MAX_READY = 128
        private const val MAX_PENDING = 64

        /** Cached for a decode that failed. */
        private val FAILED = PolyGlyphPage.Raster(0, 0, 0, 0, ByteArray(0))

        /** Work queue of the decode thread, bounded so excess decodes are rejected. */
        private val QUEUE = LinkedBlockingQueue<Runnable>(64)

        /** One low-priority daemon thread; decodes past the queue's capacity are rejected. */
        private val EXECUTOR by lazy {
            // One thread with a bounded queue. execute() throws RejectedExecutionException once 64
            // tasks wait, which image() catches.
            ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, QUEUE) { run ->
                Thread(run, "PolyCompose Emoji").apply {
                    isDaemon = true
                    priority = Thread.MIN_PRIORITY
                }
            }
        }

        /** Called when a face's rendered glyphs are stale. */
        @JvmStatic
        @Volatile
        internal var invalidator: ((PolyGlyphPage.Face) -> Unit)? = PolyGlyphPage::invalidate

        private val REGIONAL = 0x1F1E6..0x1F1FF

        /** Regions drawn with another region's flag. */
        private val FLAG_ALIASES = mapOf("BV" to "NO", "SJ" to "NO", "HM" to "AU", "MF" to "FR", "UM" to "US")

        /** A `post` glyph name spelling a codepoint sequence, such as `u1F1FA_u1F1F8`. */
        private val SEQUENCE_NAME = ("u[0-9A-F]{4,6}(?:_u?[0-9A-F]{4,6})+").toRegex()

        /**
         * The platform's colour emoji font, memory-mapped; [outlines] builds the face for COLR layers.
         * `null` when none is installed.
         */
        @JvmStatic
        fun system(outlines: (ByteArray) -> PolyGlyphPage.Face): EmojiFace? {
            val file = systemFont() ?: return null
            // A mapping stays valid after its channel closes, so the channel is closed at once.
            return FileChannel.open(file.toPath(), StandardOpenOption.READ)
                .use { it.map(FileChannel.MapMode.READ_ONLY, 0, it.size()) }
                .let { EmojiFace(it, outlines) }.apply { async = true }
        }

        /**
         * The same, with [outlines] reading the mapped buffer directly.
         */
        @JvmStatic
        fun systemMapped(outlines: (ByteBuffer) -> PolyGlyphPage.Face): EmojiFace? {
            val file = systemFont() ?: return null
            return FileChannel.open(file.toPath(), StandardOpenOption.READ)
                .use { it.map(FileChannel.MapMode.READ_ONLY, 0, it.size()) }
                .let { EmojiFace(it, null, outlines) }.apply { async = true }
        }

        private fun systemFont(): File? {
            val name = System.getProperty("os.name")!!
            val file = when {
                name.startsWith("Mac") -> File("/System/Library/Fonts/Apple Color Emoji.ttc")
                name.startsWith("Windows") ->
                    File(System.getenv("WINDIR") ?: "C:\\Windows", "Fonts\\seguiemj.ttf")

                else -> File("/usr/share/fonts").walkTopDown().maxDepth(4).firstOrNull { it.name == "NotoColorEmoji.ttf" }
            }
            return file?.takeIf { it.isFile }
        }

        /** Box-averages premultiplied texels, so transparent ones add no colour, and returns straight alpha. */
        internal fun scaled(b: PolyBitmap, w: Int, h: Int): ByteArray {
            val pixels = FloatArray(w * h * 4)
            for (row in 0 until h) for (col in 0 until w) {
                val x0 = col * b.width / w
                val y0 = row * b.height / h
                // The max keeps at least one texel per output pixel when scaling up. A 160 to 20
                // shrink averages 8×8 boxes.
                val x1 = max((col + 1) * b.width / w, x0 + 1)
                val y1 = max((row + 1) * b.height / h, y0 + 1)
                val o = (row * w + col) * 4
                for (y in y0 until y1) for (x in x0 until x1) {
                    val i = (y * b.width + x) * 4
                    val a = (b.pixels[i + 3].toInt() and 0xFF) / 255f
                    for (c in 0..2) pixels[o + c] += (b.pixels[i + c].toInt() and 0xFF) / 255f * a
                    pixels[o + 3] += a
                }
                val n = ((x1 - x0) * (y1 - y0)).toFloat()
                for (c in 0..3) pixels[o + c] /= n
            }

            return straight(pixels)
        }

        private fun straight(premultiplied: FloatArray): ByteArray =
            ByteArray(premultiplied.size) { i ->
                val a = premultiplied[i or 3]
                // i or 3 is the alpha of i's pixel; colour is divided by it to undo
                // premultiplication, and a zero alpha gives black.
                val v = if (i and 3 == 3) a else if (a > 0) premultiplied[i] / a else 0f
                (v.coerceIn(0f, 1f) * 255).roundToInt().toByte()
            }
    }
}
