package org.melmevik.compose.render

import kotlin.math.ceil
import kotlin.math.roundToInt
import org.melmevik.compose.mc.McGlyphs

public abstract class PolyTessellator : PolyRenderer {
    private var count = 0

    private class ShadowMask(val bitmap: PolyBitmap, val slice: Float, val extent: Float, val width: Float)

    companion object {
        /**
         * Rasterised ink for one glyph: `rows[y]` holds flat start,end x pairs for row `top + y`,
         * relative to the pen position; `left` is the leftmost ink column.
         */
        private class McInk(val left: Int, val top: Int, val rows: Array<IntArray>)

        // Baked ramp bitmaps, keyed by the gradient's colours and stops.
        private val ramps = mutableMapOf<Pair<List<PolyColor>, List<Float>>, PolyBitmap>()
        // Baked box rasters; the oldest entries are dropped once they exceed 8 MiB of pixels.
        private val boxRasters = linkedMapOf<BoxKey, PolyBitmap>()
        private var boxBytes = 0L
        // Shadow masks, keyed by radius, sigma and downscale.
        private val masks = mutableMapOf<Long, ShadowMask>()

        /**
         * The outline of Minecraft-styled text, as rectangles merged from the glyphs' ink runs
         * and the underline/strike bands, returned as flat left,top,right,bottom values.
         */
        private fun mcOutline(
            r: PolyGlyphPage.Rasterizer,
            text: String,
            literal: Boolean,
            standIns: IntArray?,
            from: Int,
            rasters: MutableMap<Pair<PolyGlyphPage.Face, Int>, PolyGlyphPage.Raster?>,
            inkCaches: Array<MutableMap<Any, McInk?>>,
        ): FloatArray {
            val inks = ArrayList<McInk>()
            val at = ArrayList<Int>()
            val effects = ArrayList<Int>() // x0,y0,x1,y1 underline/strike boxes
            for ((ln, line) in text.lines().withIndex()) {
                val lineTop = ln * 9
                // Layout is in half-pixel units: lines are 9 pixels apart and the baseline sits 7
                // below the line top. Every value is doubled here and halved again in emit.
                val baseline = (lineTop + 7) * 2
                fun place(g: McInk?, x: Float) {
                    if (g == null) return
                    inks += g
                    at += (x * 2f).roundToInt()
                    at += baseline
                }
                var bold = false
                var italic = false
                var under = false
                var strike = false
                var pen = 0f
                var i = 0
                while (i < line.length) {
                    val at0 = from + i
                    val cp = line.codePointAt(i)
                    i += Character.charCount(cp)
                    if (!literal && cp == '§'.code && i < line.length) {
                        // Index into the formatting codes: 0–15 are colours and 17 is reset, and
                        // all of these clear the styles. A code not in the list is consumed and
                        // ignored, and a trailing '§' with nothing after it is drawn as a glyph.
                        when ("0123456789abcdeflrmno".indexOf(line[i++].lowercaseChar())) {
                            in 0..15, 17 -> { bold = false; italic = false; under = false; strike = false }
                            16 -> bold = true
                            18 -> strike = true
                            19 -> under = true
                            20 -> italic = true
                        }
                        continue
                    }
                    val start = pen
                    // The band spans from the pen before this glyph to the pen after it.
                    fun effect(top: Float) {
                        effects += (start * 2f).roundToInt()
                        effects += ((lineTop + top) * 2f).roundToInt()
                        effects += (pen * 2f).roundToInt()
                        effects += ((lineTop + top + 1f) * 2f).roundToInt()
                    }
                    val iC = if (italic) 1 else 0
                    val rg = McGlyphs.source?.invoke(cp)
                    if (rg != null) {
                        val glyph = if (standIns != null && standIns[at0] != 0) {
                            McGlyphs.source?.invoke(standIns[at0]) ?: rg
                        } else {
                            rg
                        }
                        // Upright and italic ink are cached separately, since the same glyph
                        // rasterises differently in each.
                        val ink = inkCaches[iC].getOrPut(glyph) { mcRaster(glyph)?.let { mcInk(it, italic) } }
                        place(ink, pen)
                        if (bold) place(ink, pen + rg.offset)
                        pen += rg.advance + if (bold) rg.boldAdvance else 0f
                    } else {
                        val main = r.face(if (bold) "minecraft-bold" else "minecraft")
                        val face: PolyGlyphPage.Face
                        val em: Float
                        if (main != null && main.glyph(cp) != 0) {
                            face = main
                            em = 10f
                        } else {
                            // With no fallback face the code point is dropped without advancing
                            // the pen or drawing its underline or strike.
                            face = r.face("unifont") ?: continue
                            em = 8f
                        }
                        val id = face.glyph(cp)
                        val ink = rasters.getOrPut(face to id) { face.raster(id, em * 2) }?.let { inkCaches[iC].getOrPut(it) { mcInk(it, italic) } }
                        place(ink, pen)
                        pen += face.advance(id) * em
                    }
                    if (under) effect(8f)
                    if (strike) effect(3.5f)
                }
            }
            if (inks.isEmpty() && effects.isEmpty()) return FloatArray(0)
            // Pads the underline and strike bands by one pixel on each side.
            val grow = 2
            // Bounds, then one packed (row, start, end) run per row span + the effect bands.
            var minX = Int.MAX_VALUE
            var minY = Int.MAX_VALUE
            var maxY = Int.MIN_VALUE
            var runs = 0
            for (id in inks.indices) {
                val g = inks[id]
                minX = minOf(minX, at[id * 2] + g.left)
                minY = minOf(minY, at[id * 2 + 1] + g.top)
                maxY = maxOf(maxY, at[id * 2 + 1] + g.top + g.rows.size)
                for (row in g.rows) runs += row.size / 2
            }
            for (i in effects.indices step 4) {
                minX = minOf(minX, effects[i] - grow)
                minY = minOf(minY, effects[i + 1] - grow)
                maxY = maxOf(maxY, effects[i + 3] + grow)
                // Counts one run per row of the padded band. Boxes skipped below leave this count
                // too high, which is why only the first n entries are sorted.
                runs += effects[i + 3] - effects[i + 1] + grow * 2
            }
            val packed = LongArray(runs)
            var n = 0
            fun run(y: Int, s: Int, e: Int) {
                // Packs one run as row in bits 42 and up, start in bits 21–41 and end in bits
                // 0–20, all relative to the minimum, so each offset must stay below 2^21
                // half-pixels. Sorting the longs orders runs by row, then start, then end; e.g.
                // row 3, start 5, end 9 packs to (3 shl 42) or (5 shl 21) or 9.
                packed[n++] = ((y - minY).toLong() shl 42) or ((s - minX).toLong() shl 21) or (e - minX).toLong()
            }
            for (id in inks.indices) {
                val g = inks[id]
                val x0 = at[id * 2]
                val y0 = at[id * 2 + 1] + g.top
                for (gy in g.rows.indices) {
                    val row = g.rows[gy]
                    for (i in 0 until row.size step 2) {
                        run(y0 + gy, x0 + row[i], x0 + row[i + 1])
                    }
                }
            }
            for (i in effects.indices step 4) { // x0,y0,x1,y1 axis-aligned boxes: just rows
                if (effects[i + 2] <= effects[i] || effects[i + 3] <= effects[i + 1]) continue
                for (y in effects[i + 1] - grow until effects[i + 3] + grow) {
                    run(y, effects[i] - grow, effects[i + 2] + grow)
                }
            }
            packed.sort(0, n)
            // Merge each row's runs into maximal runs; a run equal to one of the previous row
            // continues its rectangle, every other open rectangle is closed at this row.
            var out = FloatArray(64)
            var ov = 0
            fun emit(s: Int, e: Int, top: Int, bottom: Int) {
                if (ov + 4 > out.size) out = out.copyOf(out.size * 2)
                out[ov++] = (minX + s) / 2f
                out[ov++] = (minY + top) / 2f
                out[ov++] = (minX + e) / 2f
                out[ov++] = (minY + bottom) / 2f
            }
            var prev = IntArray(48) // the previous row's runs as flat (start,end,openTop)
            var cur = IntArray(48)
            var np = 0
            var i = 0
            // Runs one row past the last ink row so every rectangle still open is closed there.
            for (y in 0..maxY - minY) {
                var j = 0
                var nc = 0
                while (i < n && (packed[i] ushr 42).toInt() == y) {
                    val s = (packed[i] ushr 21).toInt() and 0x1FFFFF
                    var e = (packed[i++] and 0x1FFFFF).toInt()
                    // Folds the following runs of the same row that overlap or touch this one into
                    // a single run.
                    while (i < n && (packed[i] ushr 42).toInt() == y &&
                        (packed[i] ushr 21).toInt() and 0x1FFFFF <= e) e = maxOf(e, (packed[i++] and 0x1FFFFF).toInt())
                    // Previous-row runs starting left of this run cannot continue, so they are
                    // closed with this row as their exclusive bottom.
                    while (j < np && prev[j * 3] < s) {
                        emit(prev[j * 3], prev[j * 3 + 1], prev[j * 3 + 2], y)
                        j++
                    }
                    // Only an identical start and end continues a rectangle and keeps its original
                    // top; anything else starts a new one at this row.
                    val top = if (j < np && prev[j * 3] == s && prev[j * 3 + 1] == e) prev[j++ * 3 + 2] else y
                    if (nc * 3 + 3 > cur.size) cur = cur.copyOf(cur.size * 2)
                    cur[nc * 3] = s; cur[nc * 3 + 1] = e; cur[nc * 3 + 2] = top; nc++
                }
                while (j < np) {
                    emit(prev[j * 3], prev[j * 3 + 1], prev[j * 3 + 2], y)
                    j++
                }
                // Swaps the buffers so each row reuses the arrays instead of allocating.
                val t = prev; prev = cur; cur = t; np = nc
            }
            return out.copyOf(ov)
        }

        private fun bitmapOf(w: Int, h: Int, argb: (Int, Int) -> Int): PolyBitmap {
            val px = ByteArray(w * h * 4)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val c = argb(x, y)
                    val o = (y * w + x) * 4
                    // Writes each ARGB int as R, G, B, A bytes, row-major.
                    px[o] = (c shr 16).toByte()
                    px[o + 1] = (c shr 8).toByte()
                    px[o + 2] = c.toByte()
                    px[o + 3] = (c ushr 24).toByte()
                }
            }
            return PolyBitmap(w, h, px)
        }

        private fun ramp(g: PolyGradient): PolyBitmap =
            g.rampBitmap ?: ramps.getOrPut(g.colors to g.stops) {
                // Takes 256 samples over x / 255, so the first and last pixels hit positions 0 and
                // 1 exactly.
                bitmapOf(256, 1) { x, _ -> g.argbAt(x / 255f) }
            }.also { g.rampBitmap = it }

        // Next power of two of the pixel size, between 16 and 512.
        private fun boxSide(px: Float): Int {
            val n = if (px > 0f) ceil(minOf(px, 512f)).toInt().coerceIn(16, 512) else 16
            // Rounds up to a power of two: 100 gives 128, while 16 and 512 stay as they are. Zero,
            // negative or NaN sizes give 16.
            return Integer.highestOneBit(n - 1) shl 1
        }

        private fun boxRaster(g: PolyGradient, aspect: Float, pw: Float, ph: Float): PolyBitmap {
            // Aspect is quantised to sixteenths and clamped, so 1.5 becomes 24 and the usable
            // range is 1/16 to 64.
            val q = (aspect * 16f).roundToInt().coerceIn(1, 1024)
            val w = boxSide(pw)
            val h = boxSide(ph)
            g.boxBitmap?.let {
                if (g.boxAspect == q && it.width == w && it.height == h) return it
            }
            return boxRaster(BoxKey(g, q, w, h)).also {
                g.boxBitmap = it
                g.boxAspect = q
            }
        }

        /**
         * The lock covers only the map and the byte count, and the raster is built outside it. Two
         * threads may therefore build the same key; the later put replaces the earlier one and its
         * bytes are subtracted.
         */
        private fun boxRaster(key: BoxKey): PolyBitmap {
            synchronized(boxRasters) {
                boxRasters[key]?.let { return it }
            }
            val g = key.gradient
            val a = key.aspect / 16f
            val w = key.w
            val h = key.h
            // Samples at pixel centres.
            val made = bitmapOf(w, h) { x, y -> g.boxArgbAt((x + 0.5f) / w, (y + 0.5f) / h, a) }
            synchronized(boxRasters) {
                boxRasters.put(key, made)?.let { boxBytes -= it.pixels.size }
                boxBytes += made.pixels.size
                val eldest = boxRasters.values.iterator()
                // Evicts in insertion order until the total is at most 8 MiB, always keeping at
                // least one entry.
                while (boxBytes > 8388608L && boxRasters.size > 1) {
                    boxBytes -= eldest.next().pixels.size
                    eldest.remove()
                }
            }
            return made
        }

        private fun shadowMask(rPx: Int, sigmaQ: Int): ShadowMask {
            // The downscale factor is sigmaQ / 12 rounded up, at least 1; e.g. rPx 20 and sigmaQ
            // 30 give d = 3, rT = 7, qT = 10.
            val d = maxOf(1, ceil(sigmaQ / 2f / 6f).toInt())
            val rT = (rPx.toFloat() / d).roundToInt()
            val qT = maxOf(1, (sigmaQ.toFloat() / d).roundToInt())
            // The key packs rT above bit 32, qT in bits 16–31 and d in the low 16 bits.
            return masks.getOrPut((rT.toLong() shl 32) or (qT.toLong() shl 16) or d.toLong()) {
                shadowMask(rT, qT, d)
            }
        }
    }
}
