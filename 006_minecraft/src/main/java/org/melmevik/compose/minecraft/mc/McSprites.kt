package org.melmevik.compose.minecraft.mc

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.snapshots.Snapshot

import com.google.gson.JsonParser

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.render.FilterQuality
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.RenderContext

/**
 * Resolves Minecraft's packed textures to bitmaps the renderer can draw, and caches them.
 *
 * Three kinds of art come back the same way: a whole [texture], a GUI [guiSprite] drawn with the
 * scaling its `.png.mcmeta` asks for, and the first frame of an [atlasSprite].
 * [drawGuiSprite] draws a GUI sprite in its scaling mode and [draw] draws a region of a bitmap.
 * Lookups return `null` when the asset is missing or cannot be read.
 */
public object McSprites {

    private const val MAX_ENTRIES = 256

    // Above this many tiles a tile fill collapses into one stretched image call.
    private const val MAX_TILES = 4096

    /**
     * This is snapshot state, so reading revision during composition is tracked.
     */
    private val revisionState = mutableIntStateOf(0)

    private val cache =
        object : LinkedHashMap<String, PolyBitmap?>(16, 0.75f, true) {
            // The third constructor argument turns on access order, so reads move an entry to the
            // end and this evicts the least recently used entry once more than MAX_ENTRIES are
            // held. Null results count toward the limit too.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, PolyBitmap?>): Boolean = size > MAX_ENTRIES
        }

    private val guiCache =
        object : LinkedHashMap<String, GuiSpriteEntry?>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, GuiSpriteEntry?>): Boolean = size > MAX_ENTRIES
        }

    private var reloadHook: AutoCloseable? = null

    /**
     * Observable counter bumped on every [invalidate], so a widget that paints sprites can key
     * itself on it and recompose when the art is reloaded.
     */
    @JvmStatic
    public val revision: Int get() = revisionState.intValue

    /** Whether GUI sprites resolve at all. */
    @JvmStatic
    public val guiSprites: Boolean
        get() = true

    /** Whole texture at [id], with `.png` appended when missing; null when absent. */
    @JvmStatic
    public fun texture(id: String): PolyBitmap? = load("t|$id") {
        // ".png" is appended only when the path lacks it.
        val path = McResources.path(id).let { if (it.endsWith(".png")) it else "$it.png" }
        McResources.image(McResources.namespace(id), path)
    }

    /** GUI sprite at [id] (`namespace:path` under `textures/gui/sprites/`); null when absent. */
    @JvmStatic
    public fun guiSprite(id: String): PolyBitmap? = guiSpriteEntry(id)?.bitmap

    /**
     * Draws the GUI sprite at [id] in the given rect with the scaling its `.png.mcmeta` asks for,
     * returning false when it resolved to nothing so the caller can draw a fallback instead.
     * One source pixel covers [pixelScale] screen pixels: a tiled sprite repeats from the rect's
     * top-left, a nine-slice sprite keeps its borders at that size and fills the middle, and a
     * stretch sprite fills the rect.
     */
    @JvmStatic @JvmOverloads public fun drawGuiSprite(
        ctx: RenderContext, id: String, x: Float, y: Float, w: Float, h: Float,
        pixelScale: Float = 1f, tint: Int = 0xFFFFFFFF.toInt(),
        filter: FilterQuality = FilterQuality.None,
    ): Boolean {
        val entry = guiSpriteEntry(id) ?: return false
        // This returns true because the sprite did resolve, so the caller draws no fallback for an
        // empty rect.
        if (w <= 0f || h <= 0f) return true
        // A non-positive pixelScale is treated as 1. Dividing by it turns screen sizes into
        // source-pixel units: w 64 at scale 2 gives 32 units.
        val block = if (pixelScale > 0f) pixelScale else 1f
        val bitmap = entry.bitmap
        val color = PolyColor(tint)
        when (val scaling = entry.scaling) {
            // Stretch ignores pixelScale and maps the whole texture onto the rect.
            GuiSpriteScaling.Stretch ->
                ctx.image(bitmap, x, y, w, h, 0f, 0f, 1f, 1f, color, filter)
            is GuiSpriteScaling.Tile ->
                tiled(
                    ctx, bitmap, color, filter, x, y, block,
                    0f, 0f, w / block, h / block,
                    0f, 0f, scaling.width.toFloat(), scaling.height.toFloat(),
                    scaling.width.toFloat(), scaling.height.toFloat(),
                )
            is GuiSpriteScaling.NineSlice ->
                nineSlice(ctx, bitmap, color, filter, x, y, block, w / block, h / block, scaling)
        }
        return true
    }

    /** First animation frame of the texture at `textures/<path>.png` for [id]; null when absent. */
    @JvmStatic
    public fun atlasSprite(id: String): PolyBitmap? = load("a|$id") {
        firstFrame(McResources.namespace(id), "textures/${McResources.path(id)}.png")
    }

    /** Mob-effect sprite for the effect [id], read from its namespace's `mob_effect` folder. */
    @JvmStatic
    public fun mobEffect(id: String): PolyBitmap? = atlasSprite("${McResources.namespace(id)}:mob_effect/${McResources.path(id)}")

    /**
     * Drops every cached bitmap so the next read decodes it again, and bumps [revision].
     * [ensureReloadHook] registers this for resource reloads.
     */
    @JvmStatic
    public fun invalidate() {
        synchronized(cache) { cache.clear() }
        synchronized(guiCache) { guiCache.clear() }
        // The increment is applied through a snapshot, so compositions reading revision see the
        // change and recompose.
        Snapshot.withMutableSnapshot { revisionState.intValue++ }
    }

    /**
     * Draws [region] of [bitmap] into the given rect. Non-positive region sizes fall back to the
     * bitmap's size and to the rest of the texture past the region's origin.
     */
    @JvmStatic @JvmOverloads public fun draw(
        ctx: RenderContext, bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float,
        region: McSpriteRegion = McSpriteRegion.FULL, tint: Int = 0xFFFFFFFF.toInt(),
        filter: FilterQuality = FilterQuality.None,
    ) {
        if (w <= 0f || h <= 0f) return
        // UVs are normalised by texture size. With u 16, texture width 64 and region width 0, rw
        // is 48 and u spans 0.25 to 1.
        val tw = if (region.textureWidth > 0f) region.textureWidth else bitmap.width.toFloat()
        val th = if (region.textureHeight > 0f) region.textureHeight else bitmap.height.toFloat()
        val rw = if (region.width > 0f) region.width else tw - region.u
        val rh = if (region.height > 0f) region.height else th - region.v
        ctx.image(
            bitmap, x, y, w, h,
            region.u / tw, region.v / th, (region.u + rw) / tw, (region.v + rh) / th,
            PolyColor(tint), filter,
        )
    }

    // One lookup for both bitmap and scaling; a failed read is cached as null too.
    private fun guiSpriteEntry(id: String): GuiSpriteEntry? {
        if (!guiSprites) return null
        ensureReloadHook()
        synchronized(guiCache) {
            // containsKey tells a cached failure (stored as null) apart from an id never read. A
            // plain get would return null for both. The get stays inside the lock because an
            // access-order map reorders itself on every read.
            if (guiCache.containsKey(id)) return guiCache[id]
        }
        // The read runs outside the lock, so two callers may read the same id at once. The later
        // put wins. A thrown read is cached as null and not retried until invalidate.
        val entry = runCatching { readGuiSprite(id) }.getOrNull()
        synchronized(guiCache) { guiCache[id] = entry }
        return entry
    }

    private fun readGuiSprite(id: String): GuiSpriteEntry? {
        val namespace = McResources.namespace(id)
        val path = "textures/gui/sprites/${McResources.path(id)}.png"
        val image = McResources.image(namespace, path) ?: return null
        val meta = McResources.read(namespace, "$path.mcmeta")?.let { String(it) }
        return GuiSpriteEntry(firstFrame(image, meta), parseScaling(meta))
    }

    private fun parseScaling(meta: String?): GuiSpriteScaling {
        // A plain substring test skips JSON parsing for files that have no scaling block.
        if (meta == null || !meta.contains("\"scaling\"")) return GuiSpriteScaling.Stretch
        val scaling =
            runCatching { JsonParser.parseString(meta).asJsonObject.getAsJsonObject("gui")?.getAsJsonObject("scaling") }.getOrNull()
                ?: return GuiSpriteScaling.Stretch
        // A missing width, height or border makes asInt throw on null, and that is caught here. So
        // does an unknown type or a non-positive size; all of these fall back to Stretch.
        return runCatching {
            val type = scaling["type"]?.asString ?: return@runCatching null
            if (type == "stretch") return@runCatching GuiSpriteScaling.Stretch
            val width = scaling["width"].asInt
            val height = scaling["height"].asInt
            if (width <= 0 || height <= 0) return@runCatching null
            when (type) {
                "tile" -> GuiSpriteScaling.Tile(width, height)
                "nine_slice" -> {
                    val border = scaling["border"]
                    val inner = scaling["stretch_inner"]?.asBoolean ?: false
                    // The border is either one number for all four sides or an object with
                    // per-side values.
                    if (border.isJsonPrimitive) {
                        val b = border.asInt
                        GuiSpriteScaling.NineSlice(width, height, b, b, b, b, inner)
                    } else {
                        val b = border.asJsonObject
                        GuiSpriteScaling.NineSlice(
                            width, height,
                            b["left"].asInt, b["top"].asInt, b["right"].asInt, b["bottom"].asInt,
                            inner,
                        )
                    }
                }
                else -> null
            }
        }.getOrNull() ?: GuiSpriteScaling.Stretch
    }

    // 9-slice: four corners at their source size, edges and middle stretched or tiled
    // (`stretch_inner` picks); borders are capped at half the drawn size.
    private fun nineSlice(
        ctx: RenderContext, bitmap: PolyBitmap, color: PolyColor, filter: FilterQuality,
        x: Float, y: Float, pixelScale: Float,
        dw: Float, dh: Float, s: GuiSpriteScaling.NineSlice,
    ) {
        val sw = s.width.toFloat()
        val sh = s.height.toFloat()
        // Capping each border at half the drawn size keeps left plus right within dw. For example,
        // border 8 with dw 10 gives l = r = 5 and midW 0, so the middle pieces are skipped. Source
        // coordinates use the same capped values.
        val l = minOf(s.left.toFloat(), dw / 2f)
        val r = minOf(s.right.toFloat(), dw / 2f)
        val t = minOf(s.top.toFloat(), dh / 2f)
        val b = minOf(s.bottom.toFloat(), dh / 2f)
        val midW = dw - r - l
        val midH = dh - b - t
        val midSW = sw - r - l
        val midSH = sh - b - t
        val inner = s.stretchInner
        // Corners are drawn with `blit`, the edges and the center with `segment`.
        blit(ctx, bitmap, color, filter, x, y, pixelScale, 0f, 0f, l, t, 0f, 0f, sw, sh)
        segment(ctx, bitmap, color, filter, x, y, pixelScale, inner, l, 0f, midW, t, l, 0f, midSW, t, sw, sh)
        blit(ctx, bitmap, color, filter, x, y, pixelScale, dw - r, 0f, r, t, sw - r, 0f, sw, sh)
        blit(ctx, bitmap, color, filter, x, y, pixelScale, 0f, dh - b, l, b, 0f, sh - b, sw, sh)
        segment(ctx, bitmap, color, filter, x, y, pixelScale, inner, l, dh - b, midW, b, l, sh - b, midSW, b, sw, sh)
        blit(ctx, bitmap, color, filter, x, y, pixelScale, dw - r, dh - b, r, b, sw - r, sh - b, sw, sh)
        // This is the middle row: left edge, center, right edge. The side edges take source
        // columns [0, l) and [sw - r, sw).
        segment(ctx, bitmap, color, filter, x, y, pixelScale, inner, 0f, t, l, midH, 0f, t, l, midSH, sw, sh)
        segment(ctx, bitmap, color, filter, x, y, pixelScale, inner, l, t, midW, midH, l, t, midSW, midSH, sw, sh)
        segment(ctx, bitmap, color, filter, x, y, pixelScale, inner, dw - r, t, r, midH, sw - r, t, r, midSH, sw, sh)
    }

    // A middle band or side of a 9-slice: stretched, or repeated when `stretch` is off.
    private fun segment(
        ctx: RenderContext, bitmap: PolyBitmap, color: PolyColor, filter: FilterQuality,
        x: Float, y: Float, pixelScale: Float, stretch: Boolean,
        dx: Float, dy: Float, dw: Float, dh: Float,
        sx: Float, sy: Float, sw: Float, sh: Float, texW: Float, texH: Float,
    ) {
        if (dw <= 0f || dh <= 0f) return
        if (stretch) {
            ctx.image(
                bitmap, x + dx * pixelScale, y + dy * pixelScale, dw * pixelScale, dh * pixelScale,
                sx / texW, sy / texH, (sx + sw) / texW, (sy + sh) / texH, color, filter,
            )
        } else {
            tiled(ctx, bitmap, color, filter, x, y, pixelScale, dx, dy, dw, dh, sx, sy, sw, sh, texW, texH)
        }
    }

    // Repeats the source tile `sw`x`sh` at (`sx`,`sy`) over the unit-space rect (`dx`,`dy`,`dw`,`dh`),
    // column by column; the last tile of a row or column is cropped, not stretched. Past
    // [MAX_TILES] tiles the whole rect is drawn as one stretched tile instead.
    private fun tiled(
        ctx: RenderContext, bitmap: PolyBitmap, color: PolyColor, filter: FilterQuality,
        x: Float, y: Float, pixelScale: Float,
        dx: Float, dy: Float, dw: Float, dh: Float,
        sx: Float, sy: Float, sw: Float, sh: Float, texW: Float, texH: Float,
    ) {
        if (dw <= 0f || dh <= 0f || sw <= 0f || sh <= 0f) return
        // Tile count is estimated in source units. A 2000x2000 area with 16x16 tiles needs 125 *
        // 125 = 15625 tiles, which is over MAX_TILES, so it becomes one stretched image.
        if (dw / sw * (dh / sh) > MAX_TILES) {
            ctx.image(
                bitmap, x + dx * pixelScale, y + dy * pixelScale, dw * pixelScale, dh * pixelScale,
                sx / texW, sy / texH, (sx + sw) / texW, (sy + sh) / texH, color, filter,
            )
            return
        }
        var tx = 0f
        while (tx < dw) {
            // The last tile is cropped. With dw 40 and sw 16, widths are 16, 16 and 8. blit uses
            // the same width for source and destination, so the crop keeps one unit per source
            // pixel.
            val tw = minOf(sw, dw - tx)
            var ty = 0f
            while (ty < dh) {
                val th = minOf(sh, dh - ty)
                blit(ctx, bitmap, color, filter, x, y, pixelScale, dx + tx, dy + ty, tw, th, sx, sy, texW, texH)
                ty += sh
            }
            tx += sw
        }
    }

    // One axis-aligned piece: source [u,u+dw)x[v,v+dh) into the unit-space rect (dx,dy,dw,dh).
    private fun blit(
        ctx: RenderContext, bitmap: PolyBitmap, color: PolyColor, filter: FilterQuality,
        x: Float, y: Float, pixelScale: Float,
        dx: Float, dy: Float, dw: Float, dh: Float,
        u: Float, v: Float, texW: Float, texH: Float,
    ) {
        // dw and dh serve as both destination size and source extent, so each unit maps to exactly
        // one source pixel.
        if (dw <= 0f || dh <= 0f) return
        ctx.image(
            bitmap, x + dx * pixelScale, y + dy * pixelScale, dw * pixelScale, dh * pixelScale,
            u / texW, v / texH, (u + dw) / texW, (v + dh) / texH, color, filter,
        )
    }

    // Registers [invalidate] as the resource-reload listener on first use.
    private fun ensureReloadHook() {
        // The returned handle is kept, so later lookups skip registering again.
        if (reloadHook == null) reloadHook = HostEvents.onResourcesReloaded(::invalidate)
    }

    private fun load(key: String, read: () -> PolyBitmap?): PolyBitmap? {
        ensureReloadHook()
        synchronized(cache) {
            // As in guiSpriteEntry, `in` keeps a cached null from triggering a fresh read on every
            // call.
            if (key in cache) return cache[key]
        }
        val bitmap = runCatching(read).getOrNull()
        synchronized(cache) { cache[key] = bitmap }
        return bitmap
    }

    private fun firstFrame(namespace: String, path: String): PolyBitmap? {
        val image = McResources.image(namespace, path) ?: return null
        val meta = McResources.read(namespace, "$path.mcmeta")?.let { String(it) }
        return firstFrame(image, meta)
    }

    // Without an animation block the image is returned whole. Otherwise the first frame is cropped
    // from the top-left, sized by the animation's width and height, each falling back to the other
    // and then to the image's shorter side.
    private fun firstFrame(image: PolyBitmap, meta: String?): PolyBitmap {
        if (meta == null || "\"animation\"" !in meta) return image
        val block = animationBlock(meta)
        // The regexes only search the animation block, so the "width" and "height" of a GUI
        // scaling block in the same file are not taken as frame size.
        val width = FRAME_WIDTH.find(block)?.groupValues?.get(1)?.toIntOrNull()
        val height = FRAME_HEIGHT.find(block)?.groupValues?.get(1)?.toIntOrNull()
        val frame = minOf(image.width, image.height)
        // A 16x256 strip with no width or height gives frame 16 and a 16x16 crop. If the crop
        // fails, the whole image is returned.
        return McResources.crop(image, 0, 0, width ?: height ?: frame, height ?: width ?: frame) ?: image
    }

    private fun animationBlock(meta: String): String {
        val key = meta.indexOf("\"animation\"")
        val open = meta.indexOf('{', key)
        // A negative key is checked explicitly because indexOf with a negative start searches from
        // the beginning of the string. An empty block makes both regexes miss, so frame size falls
        // back to the image's shorter side.
        if (key < 0 || open < 0) return ""
        var depth = 0
        for (i in open until meta.length) when (meta[i]) {
            '{' -> depth++
            '}' -> if (--depth == 0) return meta.substring(open, i + 1)
        }
        // With no closing brace, the rest of the text after the opening brace is used.
        return meta.substring(open)
    }

    private val FRAME_WIDTH = Regex("\"width\"\\s*:\\s*(\\d+)")
    private val FRAME_HEIGHT = Regex("\"height\"\\s*:\\s*(\\d+)")
}
