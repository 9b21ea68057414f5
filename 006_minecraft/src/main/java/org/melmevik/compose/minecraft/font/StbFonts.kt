/*
 * Provides text measurement and glyph rasterization on top of stb_truetype. Faces are cached by
 * font name and rebuilt only when FontManager returns a different byte array; the replaced face is
 * invalidated in PolyGlyphPage and then freed. A Face parses a few OpenType tables itself, caches
 * glyph ids, advances and kerning, and takes its own lock around every native call, checking
 * whether it has been freed. Rasterization uses either stb's exact bitmaps or a thresholded SDF
 * when DILATE is positive. Composite glyphs with scaled components are flattened by hand into
 * vertices before they are rasterized.
 */
package org.melmevik.compose.minecraft.font

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLongArray
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.lwjgl.stb.STBTTBitmap
import org.lwjgl.stb.STBTTFontinfo
import org.lwjgl.stb.STBTTVertex
import org.lwjgl.stb.STBTruetype
import org.lwjgl.system.MemoryUtil
import org.melmevik.compose.render.CustomEmoji
import org.melmevik.compose.render.EmojiFace
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyFont
import org.melmevik.compose.render.PolyGlyphPage

/**
 * stb_truetype-backed engine: [PolyFont.Engine] for measurement and
 * [PolyGlyphPage.Rasterizer] for the glyph atlas. Fonts load through [FontManager].
 */
object StbFonts : PolyFont.Engine, PolyGlyphPage.Rasterizer {

    override fun face(name: String): PolyGlyphPage.Face? =
        if (name == "unifont") CustomEmoji.fallback(stbFace(name)) else stbFace(name)

    /**
     * Sparse table over keys 0..0x10FFFF, made of 4352 pages of 256 ints, where a page is
     * allocated on its first put. A missing entry reads as 0, and keys outside the range read 0
     * and are dropped on put. For example, key 0x1F600 lands in page 0x1F6 at index 0.
     */
    private class PagedInts {
        private val pages = arrayOfNulls<IntArray>(CACHE_PAGES)

        operator fun get(key: Int): Int {
            if (key < 0 || (key ushr CACHE_PAGE_BITS) >= CACHE_PAGES) return 0
            return pages[key ushr CACHE_PAGE_BITS]?.get(key and CACHE_PAGE_MASK) ?: 0
        }

        fun put(key: Int, value: Int) {
            if (key < 0 || (key ushr CACHE_PAGE_BITS) >= CACHE_PAGES) return
            val page = pages[key ushr CACHE_PAGE_BITS] ?: IntArray(1 shl CACHE_PAGE_BITS).also {
                pages[key ushr CACHE_PAGE_BITS] = it
            }
            page[key and CACHE_PAGE_MASK] = value
        }
    }

    /**
     * Either owns a native copy of a heap array, which free() releases, or wraps a mapped buffer
     * it never frees. bytes stays set only for the heap case, and stbFace compares it by identity
     * to detect a reload.
     */
    class Face private constructor(val bytes: ByteArray?, private val data: ByteBuffer, private val owned: Boolean) : PolyGlyphPage.Face {
        constructor(bytes: ByteArray) : this(
            bytes,
            MemoryUtil.memAlloc(bytes.size).put(bytes).flip(),
            true,
        )

        constructor(mapped: ByteBuffer) : this(null, mapped, false)

        val info: STBTTFontinfo = STBTTFontinfo.malloc()
        val emScale: Float
        private val unitMetrics: FloatArray // ascent, descent, lineGap, ulPos < 0, ulThick, soPos < 0, soSize. NaN = absent
        private val glyphIds = PagedInts()
        private val advances = PagedInts()

        /**
         * Metrics are stored at a 1-pixel em so metrics(size) only multiplies. Ascent and
         * positions are negated into y-down, so a 2048-unit em with ascent 1900 stores about
         * -0.928. Any failure frees the fontinfo and the owned copy before rethrowing, since no
         * caller would ever get a Face to free.
         */
        init {
            try {
                val off = STBTruetype.stbtt_GetFontOffsetForIndex(data, 0)
                if (!STBTruetype.stbtt_InitFont(info, data, off)) throw IllegalStateException("stb_truetype can't read font")
                emScale = STBTruetype.stbtt_ScaleForMappingEmToPixels(info, 1f)
                val asc = IntArray(1); val desc = IntArray(1); val gap = IntArray(1)
                STBTruetype.stbtt_GetFontVMetrics(info, asc, desc, gap)
                // post needs 12 bytes, with underline position at +8 and thickness at +10. OS/2
                // needs 30 bytes, with strikeout size at +26 and position at +28.
                val post = table(data, off, "post", 12)
                val ulPos = if (post < 0) Float.NaN else -s16(data, post + 8) * emScale
                val ulThick = if (post < 0) Float.NaN else s16(data, post + 10) * emScale
                val os2 = table(data, off, "OS/2", 30)
                val soThick = if (os2 < 0) Float.NaN else s16(data, os2 + 26) * emScale
                val soPos = if (os2 < 0) Float.NaN else -s16(data, os2 + 28) * emScale
                unitMetrics = floatArrayOf(-asc[0] * emScale, -desc[0] * emScale, gap[0] * emScale, ulPos, ulThick, soPos, soThick)
            } catch (t: Throwable) {
                info.free()
                if (owned) MemoryUtil.memFree(data)
                throw t
            }
        }

        /**
         * These initializers run after init, so they are reached only when the font was read
         * successfully.
         */
        private val directory = STBTruetype.stbtt_GetFontOffsetForIndex(data, 0)
        private val glyf = tableOffset("glyf")
        private val loca = tableOffset("loca")
        /**
         * head's indexToLocFormat at +50 equals 1 when loca holds 32-bit offsets. A missing head
         * table means short offsets.
         */
        private val longLoca = tableOffset("head").let { it >= 0 && u16(data, it + 50) == 1 }
        /**
         * maxp's numGlyphs at +4 bounds glyphAt. Without maxp the count is 0, so no glyph is
         * treated as composite.
         */
        private val glyphCount = tableOffset("maxp").let { if (it < 0) 0 else u16(data, it + 4) }
        private val kerned = tableOffset("kern") >= 0 || tableOffset("GPOS") >= 0
        /**
         * An empty slot holds key 0, which never matches because a valid key is at least 0x10001.
         * Two pairs hashing to the same slot overwrite each other.
         */
        private val kerns = AtomicLongArray(KERN_SLOTS) // high = pair key, low = advance units: a lookup is one volatile read

        /**
         * Ids are cached as id + 1 so that 0 can mean absent; the missing glyph 0 is stored as 1.
         * Codepoints outside the table are looked up again on each call.
         */
        override fun glyph(codepoint: Int): Int {
            val packed = glyphIds[codepoint]
            if (packed != 0) return packed - 1
            val glyph = findGlyph(codepoint)
            glyphIds.put(codepoint, glyph + 1)
            return glyph
        }

        private fun findGlyph(codepoint: Int) = synchronized(this) {
            // Tab is looked up as space. A freed face reports glyph 0.
            if (freed) 0 else STBTruetype.stbtt_FindGlyphIndex(info, if (codepoint == '\t'.code) ' '.code else codepoint)
        }

        override fun advance(glyph: Int): Float = advanceUnits(glyph) * emScale

        /**
         * Returns unscaled font units, which measureTextWidth sums as integers. The cache uses the
         * same +1 scheme as glyph().
         */
        fun advanceUnits(glyph: Int): Int {
            val packed = advances[glyph]
            if (packed != 0) return packed - 1
            val advance = findAdvance(glyph)
            advances.put(glyph, advance + 1)
            return advance
        }

        private fun findAdvance(glyph: Int): Int = synchronized(this) {
            // The synchronized block is inline, so this return leaves findAdvance with 0.
            if (freed) return 0
            val adv = IntArray(1); val side = IntArray(1)
            STBTruetype.stbtt_GetGlyphHMetrics(info, glyph, adv, side)
            adv[0]
        }

        @Volatile
        private var freed = false

        /**
         * Idempotent. Every native call checks freed under this same lock, so none runs after the
         * info and buffer are released.
         */
        fun free() {
            synchronized(this) {
                if (!freed) {
                    freed = true
                    info.free()
                    if (owned) MemoryUtil.memFree(data)
                }
            }
        }

        /**
         * Missing underline values default to 0.08 and 0.06 of size. A missing or non-positive
         * strikeout size falls back to ascent / 3 for position (size 16 with ascent -0.9 gives
         * -4.8) and to the underline thickness for thickness.
         */
        fun metrics(size: Float) = PolyFont.Metrics(
            unitMetrics[0] * size,
            unitMetrics[1] * size,
            unitMetrics[2] * size,
            if (unitMetrics[3].isNaN()) size * 0.08f else unitMetrics[3] * size,
            if (unitMetrics[4].isNaN()) size * 0.06f else unitMetrics[4] * size,
            if (unitMetrics[5].isNaN() || unitMetrics[6] <= 0f) unitMetrics[0] * size / 3f else unitMetrics[5] * size,
            if (unitMetrics[6].isNaN() || unitMetrics[6] <= 0f) {
                if (unitMetrics[4].isNaN()) size * 0.06f else unitMetrics[4] * size
            } else unitMetrics[6] * size,
        )

        override fun raster(glyph: Int, pixelSize: Float): PolyGlyphPage.Raster? = raster(glyph, pixelSize, 0f)

        /** Rasterize [glyph] at [pixelSize], shifted right by [shiftX] pixels; null when freed or empty. */
        override fun raster(glyph: Int, pixelSize: Float, shiftX: Float): PolyGlyphPage.Raster? = synchronized(this) {
            if (freed) return null
            // Scale is recomputed per request, since one face serves every pixel size.
            val scale = STBTruetype.stbtt_ScaleForMappingEmToPixels(info, pixelSize)
            if (DILATE > 0) rasterDilated(glyph, scale, pixelSize, shiftX) else rasterExact(glyph, scale, shiftX)
        }

        /**
         * The bitmap box and the rendering both use shiftX, so w and h match the pixels written.
         * The native buffer is copied to a heap array and always freed.
         */
        private fun rasterExact(id: Int, scale: Float, shiftX: Float): PolyGlyphPage.Raster? {
            val x0 = IntArray(1); val y0 = IntArray(1); val x1 = IntArray(1); val y1 = IntArray(1)
            STBTruetype.stbtt_GetGlyphBitmapBoxSubpixel(info, id, scale, scale, shiftX, 0f, x0, y0, x1, y1)
            val w = x1[0] - x0[0]
            val h = y1[0] - y0[0]
            // Glyphs with no ink, such as space, yield no raster.
            if (w <= 0 || h <= 0) return null
            val buf = MemoryUtil.memAlloc(w * h)
            try {
                if (scaledComponents(id, 0)) {
                    // Scaled composites are flattened by hand; stb's own rendering is the fallback.
                    if (!rasterComponents(id, buf, w, h, scale, shiftX, x0[0], y0[0])) {
                        STBTruetype.stbtt_MakeGlyphBitmapSubpixel(info, buf, w, h, w, scale, scale, shiftX, 0f, id)
                    }
                } else {
                    STBTruetype.stbtt_MakeGlyphBitmapSubpixel(info, buf, w, h, w, scale, scale, shiftX, 0f, id)
                }
                val bytes = ByteArray(w * h)
                buf.get(bytes)
                return PolyGlyphPage.Raster(x0[0], y0[0], w, h, bytes)
            } finally {
                MemoryUtil.memFree(buf)
            }
        }

        /**
         * Both ids are limited to 1..0xFFFF, so left shl 16 or right is unique per pair; 3 and 5
         * give key 0x30005. The slot is the top KERN_BITS bits of the key times KERN_HASH.
         */
        override fun kern(left: Int, right: Int): Float {
            if (!kerned || left !in 1..MAX_GLYPH || right !in 1..MAX_GLYPH) return 0f
            val key = (left shl 16) or right
            val slot = (key * KERN_HASH) ushr (32 - KERN_BITS)
            val cached = kerns.get(slot)
            // The low 32 bits hold signed units, so toInt recovers negative kerning.
            if ((cached ushr 32).toInt() == key) return cached.toInt() * emScale
            val units = synchronized(this) { if (freed) 0 else STBTruetype.stbtt_GetGlyphKernAdvance(info, left, right) }
            kerns.set(slot, (key.toLong() shl 32) or (units.toLong() and 0xFFFFFFFFL))
            return units * emScale
        }

        // Thickens glyphs by thresholding a signed distance field with a size-dependent bias.
        private fun rasterDilated(id: Int, scale: Float, pixelSize: Float, shiftX: Float): PolyGlyphPage.Raster? {
            val w = IntArray(1); val h = IntArray(1); val xo = IntArray(1); val yo = IntArray(1)
            // stb returns null for glyphs it cannot build a field for, which becomes a null
            // raster.
            val sdf = STBTruetype.stbtt_GetGlyphSDF(info, scale, id, SDF_PAD, SDF_EDGE.toByte(), SDF_SCALE, w, h, xo, yo) ?: return null
            try {
                // The field is turned into coverage as (distance + bias) clamped to 0..1. With
                // DILATE 0.068 at size 16 the bias is 0.5 + 0.272 = 0.772, so a pixel exactly on
                // the edge becomes about 197 of 255, while 0.5 alone would give 128.
                val bias = 0.5f + DILATE * sqrt(pixelSize)
                val sw = w[0]
                val sh = h[0]
                // A positive shift adds one output column to hold the pixels pushed right. The x -
                // 1 sample at the left border reads as far outside.
                val ow = if (shiftX > 0f) sw + 1 else sw
                val bytes = ByteArray(ow * sh)
                var i = 0
                for (y in 0 until sh) {
                    for (x in 0 until ow) {
                        // Subpixel shift: interpolate between neighbouring source pixels.
                        val d = if (shiftX > 0f) dist(sw, sdf, x - 1, y) * shiftX + dist(sw, sdf, x, y) * (1f - shiftX) else dist(sw, sdf, x, y)
                        bytes[i++] = (((d + bias).coerceIn(0f, 1f)) * 255f).roundToInt().toByte()
                    }
                }
                // The origin stays xo and yo; the shift only widens the bitmap.
                return PolyGlyphPage.Raster(xo[0], yo[0], ow, h[0], bytes)
            } finally {
                STBTruetype.stbtt_FreeSDF(sdf)
            }
        }

        /**
         * Converts a byte to a signed pixel distance, (value - 128) / 32, where values above the
         * edge count as inside. Columns outside the field return -4, which is fully outside for
         * any bias up to 1.
         */
        private fun dist(sw: Int, sdf: ByteBuffer, x: Int, y: Int) = if (x < 0 || x >= sw) -4f else ((sdf.get(y * sw + x).toInt() and 255) - SDF_EDGE) / SDF_SCALE

        /**
         * 2.14 fixed point, so 0x4000 is 1.0 and 0xC000 is -1.0.
         */
        private fun f2dot14(o: Int): Float = s16(data, o) / 16384f

        /** Offset of the table named [tag], or -1 when it is absent. */
        private fun tableOffset(tag: String): Int {
            // Each directory record is 16 bytes starting at directory + 12, with the table offset
            // at +8.
            if (directory < 0) return -1
            val count = u16(data, directory + 4)
            for (i in 0 until count) {
                val r = directory + 12 + i * 16
                if (r + 16 > data.limit()) return -1
                if ((0 until 4).all { (data[r + it].toInt() and 255) == tag[it].code }) return u32(data, r + 8)
            }
            return -1
        }

        /** Offset of glyph [id]'s glyf data, or -1 when it is empty or runs past the data. */
        private fun glyphAt(id: Int): Int {
            if (glyf < 0 || loca < 0 || id !in 0 until glyphCount) return -1
            // Short loca stores half offsets, hence the doubling. Entry id + 1 gives the end, so
            // the slice is [start, end).
            val start = if (longLoca) u32(data, loca + id * 4) else u16(data, loca + id * 2) * 2
            val end = if (longLoca) u32(data, loca + id * 4 + 4) else u16(data, loca + id * 2 + 2) * 2
            // Equal start and end means the glyph has no outline.
            return if (end <= start || glyf + end > data.limit()) -1 else glyf + start
        }

        /**
         * Flags and glyph index take 4 bytes. The arguments take 4 or 2 bytes, followed by 0, 2, 4
         * or 8 bytes of transform.
         */
        private fun componentSize(flags: Int) = 4 + (if (flags and WORD_ARGS != 0) 4 else 2) +
            if (flags and UNIFORM_SCALE != 0) 2 else if (flags and XY_SCALE != 0) 4 else if (flags and TWO_BY_TWO != 0) 8 else 0

        /** True when any component of the composite applies a scale. */
        private fun scaledComponents(id: Int, depth: Int): Boolean {
            val at = glyphAt(id)
            // A negative contour count marks a composite. Components start at +10, after the
            // contour count and the four bounding-box shorts.
            if (at < 0 || s16(data, at) >= 0 || depth > MAX_COMPONENT_DEPTH) return false
            var c = at + 10
            while (true) {
                val flags = u16(data, c)
                if (flags and (UNIFORM_SCALE or XY_SCALE or TWO_BY_TWO) != 0) return true
                // Nested composites are searched too, up to MAX_COMPONENT_DEPTH.
                if (scaledComponents(u16(data, c + 2), depth + 1)) return true
                if (flags and MORE_COMPONENTS == 0) return false
                c += componentSize(flags)
            }
        }

        /** Flatten the glyph into transformed segments. Returns false where the composite can't be flattened. */
        private fun collect(id: Int, m: FloatArray, out: ArrayList<FloatArray>, depth: Int): Boolean {
            val at = glyphAt(id)
            if (at < 0) return true // empty: nothing to add
            if (s16(data, at) >= 0) {
                val shape = STBTruetype.stbtt_GetGlyphShape(info, id) ?: return true
                try {
                    for (i in 0 until shape.remaining()) {
                        val v = shape.get(i)
                        out.add(
                            floatArrayOf(
                                v.type().toFloat(),
                                m[0] * v.x() + m[2] * v.y() + m[4], m[1] * v.x() + m[3] * v.y() + m[5],
                                m[0] * v.cx() + m[2] * v.cy() + m[4], m[1] * v.cx() + m[3] * v.cy() + m[5],
                                m[0] * v.cx1() + m[2] * v.cy1() + m[4], m[1] * v.cx1() + m[3] * v.cy1() + m[5],
                            ),
                        )
                    }
                } finally {
                    STBTruetype.stbtt_FreeShape(info, shape)
                }
                return true
            }
            if (depth > MAX_COMPONENT_DEPTH) return false
            var c = at + 10
            while (true) {
                val flags = u16(data, c)
                if (flags and XY_VALUES == 0) return false // point matching: fall back
                // Byte arguments are read as signed bytes through ByteBuffer.get.
                var dx = if (flags and WORD_ARGS != 0) s16(data, c + 4).toFloat() else data[c + 4].toFloat()
                var dy = if (flags and WORD_ARGS != 0) s16(data, c + 6).toFloat() else data[c + 5].toFloat()
                val t = c + 4 + if (flags and WORD_ARGS != 0) 4 else 2
                val local = when {
                    flags and UNIFORM_SCALE != 0 -> f2dot14(t).let { floatArrayOf(it, 0f, 0f, it) }
                    flags and XY_SCALE != 0 -> floatArrayOf(f2dot14(t), 0f, 0f, f2dot14(t + 2))
                    flags and TWO_BY_TWO != 0 -> floatArrayOf(f2dot14(t), f2dot14(t + 2), f2dot14(t + 4), f2dot14(t + 6))
                    else -> floatArrayOf(1f, 0f, 0f, 1f)
                }
                if (flags and SCALED_OFFSET != 0) { // scaled before translation: scale the offset too
                    val ox = dx
                    dx = local[0] * ox + local[2] * dy
                    dy = local[1] * ox + local[3] * dy
                }
                // Composes the parent transform with this component's own, so nested offsets and
                // scales accumulate before the child glyph is walked.
                val child = floatArrayOf(
                    m[0] * local[0] + m[2] * local[1], m[1] * local[0] + m[3] * local[1],
                    m[0] * local[2] + m[2] * local[3], m[1] * local[2] + m[3] * local[3],
                    m[0] * dx + m[2] * dy + m[4], m[1] * dx + m[3] * dy + m[5],
                )
                if (!collect(u16(data, c + 2), child, out, depth + 1)) return false
                if (flags and MORE_COMPONENTS == 0) return true
                c += componentSize(flags)
            }
        }

        /**
         * Returns false when flattening fails or produces nothing, so rasterExact falls back to
         * stb's own rendering. Coordinates are rounded back to the 16-bit font units
         * stbtt_Rasterize expects.
         */
        private fun rasterComponents(id: Int, buf: ByteBuffer, w: Int, h: Int, scale: Float, shiftX: Float, x0: Int, y0: Int): Boolean {
            val segments = ArrayList<FloatArray>()
            if (!collect(id, floatArrayOf(1f, 0f, 0f, 1f, 0f, 0f), segments, 0) || segments.isEmpty()) return false
            val vertices = STBTTVertex.calloc(segments.size)
            val bitmap = STBTTBitmap.calloc()
            try {
                for (i in segments.indices) {
                    val s = segments[i]
                    val addr = vertices[i].address()
                    MemoryUtil.memPutByte(addr + STBTTVertex.TYPE, s[0].toInt().toByte())
                    MemoryUtil.memPutShort(addr + STBTTVertex.X, s[1].roundToInt().toShort())
                    MemoryUtil.memPutShort(addr + STBTTVertex.Y, s[2].roundToInt().toShort())
                    MemoryUtil.memPutShort(addr + STBTTVertex.CX, s[3].roundToInt().toShort())
                    MemoryUtil.memPutShort(addr + STBTTVertex.CY, s[4].roundToInt().toShort())
                    MemoryUtil.memPutShort(addr + STBTTVertex.CX1, s[5].roundToInt().toShort())
                    MemoryUtil.memPutShort(addr + STBTTVertex.CY1, s[6].roundToInt().toShort())
                }
                bitmap.set(w, h, w, buf)
                // x0/y0 come from the same subpixel bitmap box the caller measured.
                STBTruetype.stbtt_Rasterize(bitmap, FLATNESS, vertices, scale, scale, shiftX, 0f, x0, y0, true)
                return true
            } finally {
                vertices.free()
                bitmap.free()
            }
        }

        /**
         * Forwards to the interface defaults.
         */
        override fun pair(first: Int, second: Int): Int = super.pair(first, second)

        override fun sequence(text: CharSequence, start: Int, end: Int): Long = super.sequence(text, start, end)
    }

    /**
     * Read without a lock on the fast path. Writes happen only inside stbFace's synchronized
     * block.
     */
    private val faces = ConcurrentHashMap<String, Face>()

    /**
     * Guarded by the object lock. Failures are matched by array identity, so a newly supplied
     * array is tried again.
     */
    private val failed = HashMap<String, ByteArray>() // name -> last bad source: don't rebake a font that already threw

    /** Loaded on first use; null when no system emoji font can be mapped. */
    private val emojiFace: EmojiFace? by lazy {
        // A failure to map the system emoji font becomes null rather than an exception.
        runCatching { EmojiFace.systemMapped(::Face) }.getOrNull()
    }

    private fun stbFace(name: String): Face? {
        val bytes = FontManager.fontData(name) ?: return null
        val face = faces[name]
        // Fast path: the cached face is current when it was built from this very array.
        if (face != null && face.bytes === bytes) return face
        // Re-reads the data under the lock, so two threads cannot build or replace the same face
        // twice.
        return synchronized(this) {
            val latest = FontManager.fontData(name) ?: return null
            val current = faces[name]
            when {
                current != null && current.bytes === latest -> current
                failed[name] === latest -> null
                else -> {
                    val fresh = try {
                        Face(latest)
                    } catch (_: Exception) {
                        failed[name] = latest
                        return null
                    }
                    failed -= name
                    faces[name] = fresh
                    if (current != null) {
                        // The old face's atlas pages are dropped before its native memory is
                        // freed.
                        PolyGlyphPage.invalidate(current)
                        current.free()
                    }
                    fresh
                }
            }
        }
    }

    override fun emoji(): EmojiFace? = emojiFace

    /** Loads the emoji face and composes one flag pair ahead of first use. */
    internal fun warmEmoji() {
        runCatching {
            // Composes two consecutive codepoints starting at FLAG_PROBE; any error is ignored.
            emojiFace?.pair(FLAG_PROBE, FLAG_PROBE + 1)
        }
    }

    /**
     * Expects four tab-separated fields: a font name, then three integers handed to
     * PolyGlyphPage.prerasterize. A "res:" name not yet loaded is read from the classpath without
     * its prefix. Returns false unless this object is the active rasterizer.
     */
    fun prerasterize(line: String): Boolean {
        if (PolyGlyphPage.rasterizer !== this) return false
        val p = line.split('\t')
        if (p.size != 4) return false
        if (p[0].startsWith("res:") && FontManager.fontData(p[0]) == null) {
            FontManager.loadFromResource(p[0].substring(4), p[0], StbFonts::class.java.classLoader)
        }
        val face = face(p[0]) ?: return false
        PolyGlyphPage.prerasterize(face, p[1].toInt(), p[2].toInt(), p[3].toInt())
        return true
    }

    /**
     * Primary-face advances are summed in integer units; emoji, fallback and kerning amounts add
     * to extra at a 1-pixel em. Both are multiplied by size at the end, so 2048 units at an em of
     * 1/2048 and size 16 gives 16.
     */
    override fun measureTextWidth(font: PolyFont, text: String): Float {
        val face = stbFace(font.name) ?: return 0f
        var units = 0L // integer advances are order-independent, so no float-accumulation divergence
        var extra = 0f
        val emoji = emojiFace
        var kernGlyph = 0
        var i = 0
        while (i < text.length) {
            val cp = Character.codePointAt(text, i)
            val at = i
            i += Character.charCount(cp)
            if (PolyGlyphPage.isIgnorable(cp)) continue
            // Sequences are tried only when another char follows. The result packs the emoji glyph
            // in the high 32 bits and the end index in the low 32 bits.
            val seq = if (emoji != null && i < text.length) PolyGlyphPage.sequence(emoji, text, at, text.length) else 0L
            if (seq != 0L && emoji != null) {
                extra += emoji.advance((seq ushr 32).toInt())
                kernGlyph = 0
                i = seq.toInt()
                continue
            }
            val id = face.glyph(cp)
            // The fallback choice can depend on the next codepoint. Whitespace missing from the
            // font keeps glyph 0's advance.
            val fallback = if (id == 0 && !Character.isWhitespace(cp)) {
                PolyGlyphPage.fallback(cp, if (i < text.length) Character.codePointAt(text, i) else 0)
            } else {
                null
            }
            val fid = fallback?.glyph(cp) ?: 0
            if (fid != 0) extra += fallback!!.advance(fid) else units += face.advanceUnits(id)
            // Kerning applies only between adjacent primary-face glyphs that PolyGlyphPage allows.
            // Emoji and fallback glyphs break the chain.
            val kernable = fid == 0 && id != 0 && PolyGlyphPage.kernable(cp)
            if (kernable && kernGlyph != 0) extra += face.kern(kernGlyph, id)
            kernGlyph = if (kernable) id else 0
        }
        return (units * face.emScale + extra) * font.size
    }

    /**
     * Without a face, the five-argument zero metrics are returned.
     */
    override fun metrics(font: PolyFont) = stbFace(font.name)?.metrics(font.size) ?: PolyFont.Metrics(0f, 0f, 0f, 0f, 0f)

    /**
     * Big-endian, as OpenType stores integers. s16 sign-extends, and u32 yields a negative Int at
     * or above 2^31.
     */
    private fun u16(b: ByteBuffer, o: Int) = ((b[o].toInt() and 255) shl 8) or (b[o + 1].toInt() and 255)

    private fun s16(b: ByteBuffer, o: Int) = u16(b, o).toShort().toInt()

    private fun u32(b: ByteBuffer, o: Int) = (u16(b, o) shl 16) or u16(b, o + 2)

    /**
     * Like tableOffset, but it also requires the recorded table length and the buffer to cover
     * minLength bytes.
     */
    private fun table(b: ByteBuffer, directory: Int, tag: String, minLength: Int): Int {
        if (directory < 0 || directory + 12 > b.limit()) return -1
        val count = u16(b, directory + 4)
        for (i in 0 until count) {
            val r = directory + 12 + i * 16
            if (r + 16 > b.limit()) return -1
            if ((0 until 4).all { (b[r + it].toInt() and 255) == tag[it].code }) {
                val offset = u32(b, r + 8)
                return if (offset >= 0 && u32(b, r + 12) >= minLength && offset + minLength <= b.limit()) offset else -1
            }
        }
        return -1
    }

    /**
     * A system property takes precedence. Otherwise the value is 0.068 on macOS and 0 elsewhere,
     * where 0 selects the exact rasterizer.
     */
    private val DILATE = run {
        val property = System.getProperty("polycompose.hud.textDilate")
        if (property != null) property.toFloat() // manual override
        else if (System.getProperty("os.name").startsWith("Mac")) 0.068f else 0f
    }
    /**
     * Padding in pixels around the SDF, in stb's terms.
     */
    private const val SDF_PAD = 2

    private const val SDF_EDGE = 128

    private const val SDF_SCALE = 32f

    private const val FLATNESS = 0.35f

    /**
     * Keeps glyph ids within 16 bits so both fit in one kern key.
     */
    private const val MAX_GLYPH = 0xFFFF

    /** 12 bits = 4096 kern cache slots. */
    private const val KERN_BITS = 12

    private const val KERN_SLOTS = 1 shl KERN_BITS

    private const val KERN_HASH = -1640531527

    private const val CACHE_PAGE_BITS = 8

    private const val CACHE_PAGE_MASK = (1 shl CACHE_PAGE_BITS) - 1

    /**
     * 0x110000 / 256 = 4352 pages, which covers every Unicode codepoint.
     */
    private const val CACHE_PAGES = 0x110000 ushr CACHE_PAGE_BITS

    private const val FLAG_PROBE = 0x1F1E6

    private const val MAX_COMPONENT_DEPTH = 8

    /**
     * The following are TrueType composite-glyph flag bits.
     */
    private const val WORD_ARGS = 0x0001

    private const val XY_VALUES = 0x0002

    private const val UNIFORM_SCALE = 0x0008

    private const val MORE_COMPONENTS = 0x0020

    private const val XY_SCALE = 0x0040

    private const val TWO_BY_TWO = 0x0080

    private const val SCALED_OFFSET = 0x0800
}
