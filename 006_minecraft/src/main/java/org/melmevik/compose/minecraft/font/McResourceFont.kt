package org.melmevik.compose.minecraft.font

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.ByteArrayInputStream
import java.util.Locale
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipInputStream
import kotlin.jvm.optionals.getOrNull
import kotlin.math.ceil
import kotlin.math.roundToInt
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_315
import net.minecraft.class_3298
import net.minecraft.class_3300
import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.host.HostCallbacks
import org.melmevik.compose.mc.McFontQueue
import org.melmevik.compose.mc.McGlyph
import org.melmevik.compose.mc.McGlyphs
import org.melmevik.compose.minecraft.platform.BackgroundTasks
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.platform.HostJson
import org.melmevik.compose.minecraft.platform.RenderThread
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyBitmap
import org.slf4j.LoggerFactory

object McResourceFont {
    private val LOGGER = LoggerFactory.getLogger("PolyCompose/McResourceFont")
    private const val ROOT_FONT = "minecraft:default"
    /**
     * Bits of the mask built by fontOptions and tested by filterPasses, so options 3 means both
     * filters are on.
     */
    private const val OPTION_UNIFORM = 1
    private const val OPTION_JP = 2
    /**
     * Clearing these low 7 bits gives the first codepoint of a 128-codepoint unihex block, e.g.
     * 0x4E2D and 0x7F.inv() = 0x4E00, covering 0x4E00..0x4E7F.
     */
    private const val UNIHEX_BLOCK_MASK = 0x7F
    private const val UNIHEX_HEIGHT = 16
    private const val UNIHEX_SHEET_WIDTH = 256

    /**
     * One slice of the provider stack. A layer answers from at most one source, tried in the order
     * lookup, ttf, legacy, then the bitmap/space and unihex maps.
     */
    private class Layer(
        val glyphs: Map<Int, McGlyph>,
        val unihex: Map<Int, Unihex>,
        val ttf: Ttf?,
        val legacy: LegacyUnicode?,
        val lookup: ((Int) -> McGlyph?)?,
    ) {
        /**
         * Shared cache for glyphs built from legacy pages and for whole baked unihex blocks.
         */
        private val baked = ConcurrentHashMap<Int, McGlyph>()

        /**
         * Returns null when this layer has nothing for cp, so Font.glyph falls through to the next
         * layer.
         */
        fun glyph(cp: Int): McGlyph? {
            // Any non-null lookup, ttf or legacy source returns here, so the maps below are only
            // consulted in layers built by flush.
            lookup?.let { return it(cp) }
            ttf?.let { return it.glyph(cp) }
            legacy?.let {
                // legacy glyphs are cached per layer once built
                return baked[cp] ?: it.glyph(cp)?.let { g -> baked.putIfAbsent(cp, g) ?: g }
            }
            glyphs[cp]?.let { return it }
            baked[cp]?.let { return it }
            // Asking for one unihex codepoint bakes its whole block into one sheet, so its 127
            // neighbours then hit the baked cache. putIfAbsent keeps whatever another thread
            // stored first.
            if (cp !in unihex) return null
            for ((c, g) in bakeBlock(cp and UNIHEX_BLOCK_MASK.inv(), unihex)) baked.putIfAbsent(c, g)
            return baked[cp]
        }
    }

    // legacy_unicode provider: 256-glyph pages, with each glyph's column span packed into the sizes file
    private class LegacyUnicode(
        val sizes: ByteArray,
        val boldOffset: Float,
        val shadow: Float,
        val readPage: (Int) -> PolyBitmap?,
    ) {
        /**
         * Decoded pages keyed by cp ushr 8. A page that failed to load is cached as empty, so it
         * is not read again.
         */
        private val pages = ConcurrentHashMap<Int, Optional<PolyBitmap>>()

        /**
         * Worked example: the size byte 0x1E at cp 0x4E2D gives start 1 and last column 14, so 14
         * columns wide, on page 0x4E. The cell sits at x = 0xD*16+1 = 209, y = 2*16 = 32, and the
         * advance is 14/2+1 = 8.
         */
        fun glyph(cp: Int): McGlyph? {
            val size = sizes.getOrNull(cp)?.toInt()?.and(0xFF) ?: return null
            if (size == 0) return null
            // High nibble is the first inked column and low nibble the last, inclusive. A zero
            // byte or an end before the start yields no glyph.
            val start = size ushr 4
            val columns = (size and 0xF) + 1 - start
            if (columns <= 0) return null
            val page = pages.computeIfAbsent(cp ushr 8) { Optional.ofNullable(readPage(it)) }.orElse(null)
                ?: return null
            // Each page is a 16x16 grid of 16px cells. The low nibble of cp picks the column and
            // the next nibble picks the row.
            val x = ((cp and 0xF) shl 4) + start
            val y = ((cp ushr 4 and 0xF) shl 4)
            return McGlyph(
                page, x / 256f, y / 256f, (x + columns) / 256f, (y + 16) / 256f,
                0f, columns / 2f, 8f, columns / 2 + 1f, boldOffset, 1f, shadow,
            )
        }
    }

    /**
     * Written only on RenderThread by reload, but read from any thread that asks McGlyphs for a
     * glyph, hence volatile.
     */
    @Volatile
    private var font: Font? = null

    // -1 = nothing requested yet, otherwise the last option mask that was reloaded
    @Volatile
    private var requested = -1

    /**
     * Set by demand when a glyph is first asked for in lazy mode. It is never reset here.
     */
    @Volatile
    private var wanted = false
    /**
     * Each reload takes a new number, and a background result is installed only if its number is
     * still the latest when it reaches the render thread.
     */
    private val generation = AtomicInteger()

    /**
     * Eager setup: a glyph lookup before the first load finishes simply gets null.
     */
    fun init() {
        McGlyphs.source = { font?.glyph(it) }
        McGlyphs.obfuscate = { font?.obfuscate(it) ?: it }
        McFontQueue.measureWidth = { text, scale -> McGlyphs.width(text, scale) }
        McFontQueue.measureLiteralWidth = { text, scale -> McGlyphs.width(text, scale, true) }
        HostEvents.onResourcesReloaded { reload() }
        // font option changes are picked up on the next tick
        HostEvents.onClientTick {
            // Since requested starts at -1 and the mask is 0..3, the first tick always starts a
            // load. After that, a reload happens only when an option bit flips.
            if (requested != fontOptions()) reload()
        }
    }

    // lazy setup: the font only loads once a glyph is first requested
    fun initGlyphs() {
        // Until a font is installed every lookup returns null, and the first one sets wanted so
        // the tick handler below starts the load.
        McGlyphs.source = { cp -> font?.glyph(cp) ?: demand() }
        McGlyphs.obfuscate = { cp -> font?.obfuscate(cp) ?: cp }
        HostEvents.onResourcesReloaded { if (wanted) reload() }
        HostEvents.onClientTick { if (wanted && requested != fontOptions()) reload() }
    }

    // the next client tick sees the request and starts the load
    private fun demand(): McGlyph? {
        if (!wanted) {
            wanted = true
        }
        return null
    }

    /**
     * requested is updated before the load finishes, so the tick check does not queue the same
     * load again while this one runs.
     */
    private fun reload() {
        val options = fontOptions()
        requested = options
        val gen = generation.incrementAndGet()
        // The value is captured on the calling thread and passed into the background task.
        val resourceManager = class_310.method_1551().method_1478()
        BackgroundTasks.submit {
            val loaded = try {
                load(resourceManager, options)
            } catch (t: Throwable) {
                LOGGER.warn("Failed to load the game font", t)
                null
            }
            RenderThread.schedule {
                // A newer reload started meanwhile, so this result is discarded and its ttf faces
                // are freed instead of replacing the newer font.
                if (gen != generation.get()) {
                    loaded?.close()
                    return@schedule
                }
                // The new font is published before the old one is closed, so lookups switch over
                // first. A failed load installs null, which makes every lookup miss.
                val old = font
                font = loaded
                old?.close()
                FontManager.invalidateMetrics()
                for (callback in ComposeHost.fontListeners) {
                    // Listeners already marked disabled are skipped, and one that throws is
                    // reported through HostCallbacks without stopping the rest.
                    if (HostCallbacks.isDisabled(callback)) continue
                    try {
                        callback.run()
                    } catch (t: Throwable) {
                        HostCallbacks.failed(callback, "fonts changed listener", t)
                    }
                }
            }
        }
    }

    // bitmask of the options that font provider filters can test
    private fun fontOptions(): Int {
        // The two booleans read from field_1690 become OPTION_UNIFORM and OPTION_JP.
        val options: class_315 = class_310.method_1551().field_1690
        return (if (options.method_42437().method_41753()) OPTION_UNIFORM else 0) or
                    (if (options.method_57018().method_41753()) OPTION_JP else 0)
    }

    /**
     * Providers arrive highest priority first. Because bitmap, space and unihex entries only claim
     * unclaimed codepoints and layers are searched in order, the earliest provider wins any
     * codepoint. Worked example: bitmap A, ttf, bitmap B becomes three layers [A], [ttf], [B].
     */
    private fun load(rm: class_3300, options: Int): Font? {
        val providers = ArrayList<JsonObject>()
        collectProviders(rm, ROOT_FONT, providers, HashSet(), options)

        val layers = ArrayList<Layer>()
        var glyphs = HashMap<Int, McGlyph>()
        var unihex = HashMap<Int, Unihex>()

        // Closes the pending bitmap/space/unihex maps into a layer so it stays ahead of the legacy
        // or ttf layer added next. Empty maps add no layer.
        fun flush() {
            if (glyphs.isNotEmpty() || unihex.isNotEmpty()) layers += Layer(glyphs, unihex, null, null, null)
            glyphs = HashMap()
            unihex = HashMap()
        }

        // Only the pending maps are checked, and codepoints held by earlier layers are shadowed at
        // lookup time instead.
        fun unclaimed(cp: Int) = cp !in glyphs && cp !in unihex
        for (provider in providers) {
            val type = provider.get("type")?.asString
            try {
                when (type) {
                    "bitmap" -> for ((cp, glyph) in loadBitmap(rm, provider)) if (unclaimed(cp)) glyphs[cp] = glyph
                    "unihex" -> for ((cp, u) in loadUnihex(rm, provider)) if (unclaimed(cp)) unihex[cp] = u
                    "legacy_unicode" -> {
                        // A provider that fails to load adds no layer and does not split the
                        // pending maps.
                        loadLegacyUnicode(rm, provider)?.let {
                            flush()
                            layers += Layer(emptyMap(), emptyMap(), null, it, null)
                        }
                    }
                    "ttf" -> {
                        loadTtf(rm, provider)?.let {
                            flush()
                            layers += Layer(emptyMap(), emptyMap(), it, null, null)
                        }
                    }
                    "space" -> provider.getAsJsonObject("advances")?.entrySet()?.forEach { (key, advance) ->
                        if (key.isNotEmpty()) key.codePointAt(0).let { cp ->
                            if (unclaimed(cp)) glyphs[cp] = McGlyph(null, 0f, 0f, 0f, 0f, 0f, 0f, 0f, advance.asFloat, 1f)
                        }
                    }
                }
            } catch (t: Throwable) {
                LOGGER.warn("Failed to load {} font provider, skipping", type, t)
            }
        }
        flush()
        // With no usable provider the load yields null rather than an empty Font.
        return if (layers.isEmpty()) null else Font(layers)
    }

    private fun loadLegacyUnicode(rm: class_3300, provider: JsonObject): LegacyUnicode? {
        val sizesPath = provider.get("sizes")?.asString ?: return null
        val template = provider.get("template")?.asString ?: return null
        // Shadow and bold offset are fixed at 0.5 for this provider type.
        return loadLegacyUnicode(rm, sizesPath, template, 0.5f, 0.5f)
    }

    private fun loadLegacyUnicode(
        rm: class_3300,
        sizesPath: String,
        template: String,
        boldOffset: Float,
        shadow: Float,
    ): LegacyUnicode? {
        val sizes = read(rm, sizesPath, "") ?: return null
        // Pages are read on demand. For example, page 0x4E turns a template containing %s into one
        // containing 4e, using Locale.ROOT so the hex digits stay ASCII.
        return LegacyUnicode(sizes, boldOffset, shadow) { page ->
            val path = template.replace("%s", "%02x".format(Locale.ROOT, page))
            read(rm, path, "textures/")?.let(PolyBitmap::decode)
        }
    }

    /**
     * Missing size defaults to 11 and shift to (0, 0). A non-positive oversample becomes 1. skip
     * accepts one string or an array of strings, and every codepoint in them is excluded.
     */
    private fun loadTtf(rm: class_3300, provider: JsonObject): Ttf? {
        val file = provider.get("file")?.asString ?: return null
        val bytes = read(rm, file, "font/") ?: run {
            LOGGER.warn("ttf font provider references missing file {}", file)
            return null
        }
        val shift = provider.getAsJsonArray("shift")
        val skip = HashSet<Int>()
        when (val skipEl = provider.get("skip")) {
            is JsonArray -> skipEl.forEach { it.asString.codePoints().forEach(skip::add) }
            is JsonPrimitive -> skipEl.asString.codePoints().forEach(skip::add)
            null -> {}
        }
        val oversampleValue = provider.get("oversample")?.asFloat ?: 1f
        return Ttf(
            StbFonts.Face(bytes), provider.get("size")?.asFloat ?: 11f,
            if (oversampleValue > 0f) oversampleValue else 1f,
            shift?.get(0)?.asFloat ?: 0f, shift?.get(1)?.asFloat ?: 0f, skip,
        )
    }

    // the resource stack is walked top pack first, so its providers claim codepoints before the ones below
    private fun collectProviders(rm: class_3300, ref: String, out: MutableList<JsonObject>, visited: MutableSet<String>, options: Int) {
        // visited stops reference cycles and makes a font referenced twice contribute its
        // providers only once, at its first position.
        if (!visited.add(ref)) return
        val stack: List<class_3298> = try {
            // The ref resolves as in id, for example "minecraft:default" becomes
            // font/default.json. Any failure to list the stack is treated as no files.
            rm.method_14489(id(ref, "font/", ".json"))
        } catch (e: Throwable) {
            emptyList()
        }
        // A file that cannot be read or parsed, or that is not an object with a providers array,
        // is skipped.
        for (resource in stack.asReversed()) {
            val root = (try {
                resource.method_14482().use { HostJson.parseOrNull(String(it.readAllBytes(), Charsets.UTF_8)) }
            } catch (e: Throwable) {
                null
            }) as? JsonObject ?: continue
            val providers = root.getAsJsonArray("providers") ?: continue
            for (entry in providers) {
                val provider = entry as? JsonObject ?: continue
                if (!filterPasses(provider, options)) continue
                // A reference is expanded in place, so its providers take the reference's position
                // in the priority order.
                if (provider.get("type")?.asString == "reference") {
                    provider.get("id")?.asString?.let { collectProviders(rm, it, out, visited, options) }
                } else {
                    out += provider
                }
            }
        }
    }

    /**
     * Every key present in filter must equal the matching option bit. For example, with options =
     * 1, a filter of {"jp": true} fails and {"uniform": true} passes.
     */
    private fun filterPasses(provider: JsonObject, options: Int): Boolean {
        val filter = provider.getAsJsonObject("filter") ?: return true
        filter.get("uniform")?.let { if (it.asBoolean != (options and OPTION_UNIFORM != 0)) return false }
        filter.get("jp")?.let { if (it.asBoolean != (options and OPTION_JP != 0)) return false }
        return true
    }

    /**
     * Missing file, image or chars, ragged rows, or cells that round to zero pixels all yield no
     * glyphs. Worked example: a 128x128 image with 16 rows of 16 chars gives 8x8 cells and, with
     * the default height 8, a scale of 1.
     */
    private fun loadBitmap(rm: class_3300, provider: JsonObject): Map<Int, McGlyph> {
        val file = provider.get("file")?.asString ?: return emptyMap()
        val image = read(rm, file, "textures/")?.let(PolyBitmap::decode) ?: return emptyMap()
        val chars = provider.getAsJsonArray("chars")?.map { it.asString.codePoints().toArray() } ?: return emptyMap()
        val cols = chars.firstOrNull()?.size ?: return emptyMap()
        if (cols == 0 || chars.any { it.size != cols }) return emptyMap()
        val cellW = image.width / cols
        val cellH = image.height / chars.size
        if (cellW == 0 || cellH == 0) return emptyMap()
        // The vertical offset is 7 - ascent, so the default ascent 7 gives 0.
        val ascent = provider.get("ascent")?.asInt ?: 7
        val glyphHeight = provider.get("height")?.asInt ?: 8
        val scale = glyphHeight.toFloat() / cellH
        // 1px gutter around each cell so filtering doesn't bleed into neighbouring cells
        val sheet = spaced(image, cols, chars.size, cellW, cellH)
        val out = HashMap<Int, McGlyph>()
        for ((r, row) in chars.withIndex()) for ((c, cp) in row.withIndex()) {
            // Codepoint 0 marks an unused cell.
            if (cp == 0 || cp in out) continue // first cell to claim a codepoint wins
            val x = c * cellW
            val y = r * cellH
            // trailing blank columns don't count towards the glyph width
            var w = 0
            // Scans from the right edge for the last column with any non-zero alpha. A fully clear
            // cell keeps w = 0 and gets no texture, only an advance of 1.
            for (px in cellW downTo 1) {
                if ((y until y + cellH).any { image.pixels[(it * image.width + x + px - 1) * 4 + 3] != 0.toByte() }) {
                    w = px; break
                }
            }
            // These match the placement done by spaced: cell (c, r) starts one pixel inside its
            // (cellW+2)x(cellH+2) slot.
            val sx = c * (cellW + 2) + 1
            val sy = r * (cellH + 2) + 1
            out[cp] = McGlyph(
                if (w > 0) sheet else null,
                sx.toFloat() / sheet.width, sy.toFloat() / sheet.height,
                (sx + w).toFloat() / sheet.width, (sy + cellH).toFloat() / sheet.height,
                (7 - ascent).toFloat(), w * scale, cellH * scale, (w * scale).roundToInt() + 1f, 1f,
            )
        }
        return out
    }

    // copies each cell into a new sheet with a 1px gutter filled from the cell's clamped edge pixels
    private fun spaced(image: PolyBitmap, cols: Int, rows: Int, cellW: Int, cellH: Int): PolyBitmap {
        // The new sheet has two extra pixels per cell in each direction. Pixels are 4 bytes each,
        // with alpha at offset 3.
        val width = cols * (cellW + 2)
        val pixels = ByteArray(width * rows * (cellH + 2) * 4)
        for (r in 0 until rows) for (c in 0 until cols) {
            for (py in -1..cellH) for (px in -1..cellW) {
                // py and px run from -1 to the cell size, and clamping them maps the gutter ring
                // onto the cell's outermost pixels.
                val from = ((r * cellH + py.coerceIn(0, cellH - 1)) * image.width + c * cellW + px.coerceIn(0, cellW - 1)) * 4
                image.pixels.copyInto(pixels, ((r * (cellH + 2) + 1 + py) * width + c * (cellW + 2) + 1 + px) * 4, from, from + 4)
            }
        }
        return PolyBitmap(width, rows * (cellH + 2), pixels)
    }

    /**
     * rows hold pixel N of each of the 16 rows at bit 31-N. left and right are the first and last
     * columns of the glyph's span, inclusive.
     */
    private class Unihex(val rows: IntArray, val left: Int, val right: Int)

    private fun loadUnihex(rm: class_3300, provider: JsonObject): Map<Int, Unihex> {
        val file = provider.get("hex_file")?.asString ?: return emptyMap()
        val bytes = read(rm, file, "") ?: run {
            LOGGER.warn("unihex font provider references missing file {}", file)
            return emptyMap()
        }
        /**
         * Each override becomes [from, to, left, right], and an entry that fails to parse is
         * dropped.
         */
        val overrides = provider.getAsJsonArray("size_overrides")?.mapNotNull { o ->
            try {
                o as JsonObject
                intArrayOf(o.get("from").asString.codePointAt(0), o.get("to").asString.codePointAt(0), o.get("left").asInt, o.get("right").asInt)
            } catch (e: Throwable) {
                null
            }
        } ?: emptyList<IntArray>()
        val out = HashMap<Int, Unihex>()
        var skipped = 0
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            while (true) {
                // Every .hex entry in the archive is parsed, and a codepoint seen again replaces
                // the earlier glyph.
                val entry = zip.nextEntry ?: break
                if (!entry.name.endsWith(".hex")) continue
                for (line in String(zip.readBytes(), Charsets.US_ASCII).lineSequence()) {
                    if (line.isNotEmpty() && !parseHex(line, overrides, out)) skipped++
                }
            }
        }
        if (skipped > 0) LOGGER.warn("Skipped {} malformed unihex entries in {}", skipped, file)
        return out
    }

    // "<hex codepoint>:<glyph>", the glyph being 16 rows of 2, 4, 6 or 8 hex digits each
    private fun parseHex(line: String, overrides: List<IntArray>, out: MutableMap<Int, Unihex>): Boolean {
        val colon = line.indexOf(':')
        // A line without a colon gives colon = -1 and fails the range check. Worked example: 32
        // digits after the colon give perRow 2, an 8px-wide glyph, and the row "3C" becomes
        // 0x3C000000.
        val perRow = (line.length - colon - 1) / 16
        if (colon !in 4..6 || perRow !in intArrayOf(2, 4, 6, 8) || line.length - colon - 1 != perRow * 16) return false
        // The codepoint must be 4 to 6 hex digits.
        val cp = line.substring(0, colon).toIntOrNull(16) ?: return false
        val rows = IntArray(16)
        var mask = 0
        var p = colon + 1
        for (r in 0 until 16) {
            var v = 0
            repeat(perRow) {
                val d = Character.digit(line[p++], 16)
                if (d < 0) return false
                v = (v shl 4) or d
            }
            rows[r] = v shl (32 - perRow * 4) // pixel N at bit 31-N
            // mask ORs all rows, so it holds every inked column. For example, 0x3C000000 gives
            // left 2 and right 5.
            mask = mask or rows[r]
        }
        // size overrides set the glyph's column span verbatim
        out[cp] = overrides.firstOrNull { cp in it[0]..it[1] }?.let { Unihex(rows, it[2], it[3]) }
            // all-zero rows are blank
            ?: if (mask == 0) Unihex(rows, 0, perRow * 4)
        // otherwise the span runs from the first to the last inked column
        else Unihex(rows, Integer.numberOfLeadingZeros(mask), 31 - Integer.numberOfTrailingZeros(mask))
        return true
    }

    // bakes a 128-codepoint block of unihex glyphs into one sheet, wrapping rows at 256px
    private fun bakeBlock(base: Int, unihex: Map<Int, Unihex>): Map<Int, McGlyph> {
        // Expects base to be a block start from Layer.glyph. Blocks with no inked glyph return
        // without building any sheet.
        val out = HashMap<Int, McGlyph>()
        // blank glyphs only need an advance, inked ones are drawn into the sheet
        val inked = ArrayList<Int>()
        for (cp in base..(base + UNIHEX_BLOCK_MASK)) {
            val u = unihex[cp] ?: continue
            // A glyph counts as inked only with a positive span and at least one set bit.
            // Otherwise it becomes a texture-less glyph that carries only its half-scale advance.
            if (u.right - u.left + 1 > 0 && !u.rows.all { it == 0 }) inked += cp
            else out[cp] = McGlyph(null, 0f, 0f, 1f, 1f, 0f, (u.right - u.left + 1) / 2f, 8f, (u.right - u.left + 1) / 2 + 1f, 0.5f)
        }
        if (inked.isEmpty()) return out
        // Each slot is the glyph plus a one-pixel gutter on every side.
        val cellH = UNIHEX_HEIGHT + 2
        // 1px gutter around each glyph so filtering doesn't bleed into neighbouring glyphs
        val xs = IntArray(inked.size)
        val ys = IntArray(inked.size)
        var x = 0
        var y = 0
        var width = 0
        for ((k, cp) in inked.withIndex()) {
            val u = unihex.getValue(cp)
            // The slot width is the span plus 2, since right - left + 1 is the glyph width.
            val cellW = u.right - u.left + 3
            // Worked example: 8-pixel glyphs take 10px slots, so after 25 slots (250px) the 26th
            // would end at 260 and moves to the next row. The first slot of a row is never
            // wrapped, even if it is wider than the sheet.
            if (x > 0 && x + cellW > UNIHEX_SHEET_WIDTH) {
                x = 0; y += cellH
            }
            xs[k] = x; ys[k] = y
            x += cellW
            width = maxOf(width, x)
        }
        val height = y + cellH
        // The sheet width is the widest row, not always 256.
        val px = ByteArray(width * height * 4)
        for ((k, cp) in inked.withIndex()) {
            val u = unihex.getValue(cp)
            val gw = u.right - u.left + 1
            for (gy in -1..UNIHEX_HEIGHT) for (gx in -1..gw) {
                // border pixels are copies of the nearest edge so the halo is the glyph's own colour
                val bit = u.left + gx.coerceIn(0, gw - 1)
                val row = u.rows[gy.coerceIn(0, UNIHEX_HEIGHT - 1)]
                // The range test ignores bits outside 0..31, which an override span can reach.
                if (bit in 0..31 && (row ushr (31 - bit)) and 1 != 0) {
                    val o = ((ys[k] + 1 + gy) * width + xs[k] + 1 + gx) * 4
                    // Set pixels become opaque white, and unset pixels stay fully transparent.
                    px.fill(-1, o, o + 4)
                }
            }
        }
        val sheet = PolyBitmap(width, height, px)
        for ((k, cp) in inked.withIndex()) {
            val u = unihex.getValue(cp)
            val gw = u.right - u.left + 1
            val sx = xs[k] + 1
            val sy = ys[k] + 1
            // Glyphs are drawn at half size, 8 units tall, with the advance gw/2 + 1 using integer
            // division, for example gw 15 gives 8.
            out[cp] = McGlyph(
                sheet, sx.toFloat() / width, sy.toFloat() / height,
                (sx + gw).toFloat() / width, (sy + UNIHEX_HEIGHT).toFloat() / height,
                0f, gw / 2f, 8f, gw / 2 + 1f, 0.5f,
            )
        }
        return out
    }

    /**
     * Any missing resource or read failure gives null, which callers treat as absent.
     */
    private fun read(rm: class_3300, ref: String, folder: String): ByteArray? = try {
        rm.method_14486(id(ref, folder)).getOrNull()?.method_14482()?.use { it.readAllBytes() }
    } catch (e: Throwable) {
        null
    }

    // "namespace:path" resolved under the folder, the namespace defaulting to minecraft
    private fun id(ref: String, folder: String, suffix: String = ""): class_2960 =
        class_2960.method_60655(ref.substringBefore(':', "minecraft"), folder + ref.substringAfter(':') + suffix)

    // ttf provider rasterized through stb, oversampled and scaled back down to gui pixels
    private class Ttf(
        private val face: StbFonts.Face,
        private val size: Float,
        private val oversample: Float,
        private val shiftX: Float,
        private val shiftY: Float,
        private val skip: Set<Int>,
    ) {
        // Shared across threads, so two threads may bake the same codepoint and putIfAbsent keeps
        // the first.
        private val cache = ConcurrentHashMap<Int, McGlyph>()

        fun glyph(cp: Int): McGlyph? {
            if (cp in skip) return null
            // The MISSING instance is compared by identity, so a real glyph with equal values is
            // never confused with it.
            cache[cp]?.let { return if (it !== MISSING) it else null }
            return bake(cp).also {
                cache.putIfAbsent(cp, it ?: MISSING) // misses are cached too so they aren't rasterized again
            }
        }

        private fun bake(cp: Int): McGlyph? {
            val id = face.glyph(cp)
            // A glyph index of 0 means the face has nothing for cp, so the result is null and is
            // cached as MISSING.
            if (id == 0) return null
            val s = oversample
            val advance = face.advance(id) * size
            // Rasterizes at size times oversample, and every pixel measure below is divided by s
            // to return to gui units.
            val g = face.raster(id, size * s, 0f)
            // An empty raster, such as a space, still keeps its advance.
            if (g == null || g.w <= 0 || g.h <= 0) return McGlyph(null, 0f, 0f, 0f, 0f, 0f, 0f, 0f, advance, 1f)
            // coverage becomes the alpha of white pixels
            // the horizontal offset and shift become whole columns of left padding
            val extraLeft = ((g.offX / s + shiftX) * s).roundToInt().coerceAtLeast(0)
            // Worked example: offX 2 with s 2 and shiftX 0.5 gives (1 + 0.5) * 2 = 3 padding
            // columns. A negative result is clamped to 0.
            val width = g.w + extraLeft
            val px = ByteArray(width * g.h * 4)
            for (row in 0 until g.h) for (col in 0 until g.w) {
                val o = (row * width + extraLeft + col) * 4
                px[o] = -1; px[o + 1] = -1; px[o + 2] = -1
                px[o + 3] = g.coverage[row * g.w + col]
            }
            // the top offset is relative to a 7px ascent, moved by the vertical shift
            return McGlyph(
                PolyBitmap(width, g.h, px), 0f, 0f, 1f, 1f,
                7f + g.offY / s + shiftY, width / s, g.h / s, advance, 1f,
            )
        }

        // Called by Font.close when the font is replaced or a stale load is dropped, so a face
        // must not be used afterwards.
        fun free() = face.free()

        companion object {
            // cache sentinel for codepoints that produced no glyph
            private val MISSING = McGlyph(null, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        }
    }

    private class Font(
        private val layers: List<Layer>,
        // null = every non-space glyph of the bitmap and space layers
        private val obfuscatable: IntArray? = null,
        private val obfuscator: ((Int) -> Int)? = null,
    ) {
        // codepoints grouped by rounded-up advance, obfuscated text swaps within a group
        private val byWidth: Map<Int, IntArray> by lazy {
            (obfuscatable?.asList() ?: layers.flatMap { it.glyphs.keys.filter { cp -> cp != ' '.code } }.distinct())
                .groupBy { cp -> glyph(cp)?.let { ceil(it.advance).toInt() } ?: -1 }
                .filterKeys { it >= 0 }
                .mapValues { it.value.sorted().toIntArray() }
        }

        /**
         * The first layer with a non-null glyph wins, which is how higher-priority providers
         * shadow lower ones.
         */
        fun glyph(cp: Int): McGlyph? {
            for (layer in layers) layer.glyph(cp)?.let { return it }
            return null
        }

        fun obfuscate(cp: Int): Int {
            obfuscator?.let { return it(cp) }
            // With the default set, spaces are kept so word breaks survive.
            if (obfuscatable == null && cp == ' '.code) return cp
            val glyph = glyph(cp) ?: return cp
            // Codepoints without a glyph, or whose width has no group, are returned unchanged.
            val bucket = byWidth[ceil(glyph.advance).toInt()] ?: return cp
            // With an explicit set, only its own members are replaced.
            if (obfuscatable != null && bucket.binarySearch(cp) < 0) return cp
            return bucket[ThreadLocalRandom.current().nextInt(bucket.size)]
        }

        /**
         * Only ttf layers hold resources that are freed here.
         */
        fun close() {
            for (layer in layers) layer.ttf?.free()
        }
    }
}
