package org.melmevik.compose.minecraft.render.gl

import java.nio.ByteBuffer
import java.nio.IntBuffer
import java.util.IdentityHashMap
import kotlin.math.min
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL12
import org.lwjgl.opengl.GL30
import org.lwjgl.opengl.GL33
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileCounter
import org.melmevik.compose.render.BitmapTextureCache
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyGlyphPage

/**
 * GL texture management for the renderer: bitmap textures (cached by bitmap in a
 * [BitmapTextureCache] and released once unused for [RELEASE_FRAMES] frames),
 * wrappers for external GL texture ids, and glyph-page textures, which are deleted
 * once their page is retired and unused for the same grace.
 */
object GlTextures {

    // ── Bitmap backend ────────────────────────────────────────────────────────

    /** GL state of a bitmap or external texture ([id] 0 = not yet uploaded).
     * [filter] is the min/mag filter currently applied to the texture; [stale]
     * marks content that must be re-uploaded into the existing texture on its next
     * use; [itemAtlas] marks a texture that samples the item atlas. */
    class Tex internal constructor(val bitmap: PolyBitmap?, var id: Int) {
        var filter: Int = GL11.GL_LINEAR
        internal var stale: Boolean = false
        internal var itemAtlas: Boolean = false
    }

    private val bitmaps = BitmapTextureCache<Tex>(RELEASE_FRAMES)

    /**
     * Wrappers for external GL texture ids, keyed by id. Cleared in [endFrame]
     * once it holds more than 64 wrappers.
     */
    private val external = HashMap<Int, Tex>()

    /** Frames an unused bitmap texture or a retired, unused glyph page keeps its
     * GL texture before it is deleted. */
    private const val RELEASE_FRAMES = 600L

    /** Smallest and largest size of the reused upload buffer; see [scratchBytes]. */
    private const val MIN_SCRATCH_BYTES = 65536
    private const val MAX_SCRATCH_BYTES = 4194304

    /** Values of [maskFormat]. */
    private const val MASK_NONE = 0
    private const val MASK_LUMINANCE = 1
    private const val MASK_SWIZZLE = 2

    /** GL textures of glyph pages, by page instance. */
    private val pages = IdentityHashMap<PolyGlyphPage.Page, PageTex>()

    /** Per-page texture state. [version] is the page version last uploaded (0 = none yet);
     * [mask] tells whether the texture holds a two-channel mask upload. */
    private class PageTex(val id: Int, var lastUsed: Long, var mask: Boolean) {
        var version = 0

        /** GL minify/magnify filter currently applied to the page texture. */
        var filter = GL11.GL_LINEAR
    }

    /** Format of mask-page uploads: [MASK_SWIZZLE] (two-channel RG with texture swizzle)
     * on core 3.1+ contexts that have GL 3.3 or `GL_ARB_texture_swizzle`,
     * [MASK_LUMINANCE] (luminance-alpha) on compatibility or pre-3.1 contexts, and
     * [MASK_NONE] when a Vulkan mod is installed or a core context lacks swizzling.
     * Evaluated once. */
    private val maskFormat: Int by lazy {
        val caps = GL.getCapabilities()
        val vulkan = GlHost.isVulkanModInstalled
        when {
            vulkan -> MASK_NONE
            // Core 3.1+ contexts lack luminance-alpha, so they need RG plus a swizzle; texture
            // swizzle is core from 3.3.
            !caps.GL_ARB_compatibility && caps.OpenGL31 -> {
                if (caps.OpenGL33 || caps.GL_ARB_texture_swizzle) MASK_SWIZZLE else MASK_NONE
            }
            else -> MASK_LUMINANCE
        }
    }

    // Reused direct upload buffer; see scratchBytes.
    private var scratch: ByteBuffer? = null

    /** Frame counter, bumped per [endFrame]; the glyph-page clock. */
    private var frame = 0L

    /** Earliest frame at which [endFrame] needs to scan [pages] again. */
    private var scanAt = 0L

    /** Texture resolved by the last [id] call for this key, reused by a following
     * [filter] call on the same key. Cleared by [filter] and by [endFrame]. */
    private var resolvedKey: Any? = null
    private var resolvedTex: Any? = null

    init {
        GlFrames.ensure()
    }

    /** Applies the min/mag filter for [key] to the currently bound texture if it
     * differs from the one last applied. Returns whether [key] has a texture whose
     * filter is handled here; for a group, whether it should be sampled nearest. */
    fun filter(key: Any, nearest: Boolean): Boolean {
        // The cached texture is used once and cleared, so a later call without a preceding id call
        // resolves it afresh.
        val resolved = if (resolvedKey === key) resolvedTex else null
        resolvedKey = null
        resolvedTex = null
        val mode = if (nearest) GL11.GL_NEAREST else GL11.GL_LINEAR
        return when (key) {
            is GlRenderer.Group -> nearest && key.restsNearest
            is Tex -> {
                // External wrappers have no bitmap; their filter is not handled here, so false is
                // returned.
                val tex = resolved as Tex? ?: current(key, key.bitmap ?: return false)
                if (tex.filter != mode) {
                    tex.filter = mode
                    applyFilter(mode)
                }
                true
            }
            is PolyGlyphPage.Page -> {
                val tex = resolved as PageTex? ?: pages[key] ?: return false
                if (tex.filter != mode) {
                    tex.filter = mode
                    applyFilter(mode)
                }
                true
            }
            else -> false
        }
    }

    private fun applyFilter(mode: Int) {
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, mode)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, mode)
    }

    /** Texture wrapper for [bitmap]: the cached one, one adopted from an entry the
     * cache hands back, or a new, not yet uploaded one. */
    fun bitmap(bitmap: PolyBitmap): Tex =
        bitmaps.get(bitmap)?.texture ?: adopt(bitmap) ?: Tex(bitmap, 0).also { bitmaps.add(bitmap, it) }

    /** Moves the GL texture of the entry the cache hands back for [bitmap] to a new
     * wrapper, marking it for re-upload; the old wrapper no longer owns a texture. */
    private fun adopt(bitmap: PolyBitmap): Tex? {
        val entry = bitmaps.adopt(bitmap) ?: return null
        val old = entry.texture
        val tex = Tex(bitmap, old.id)
        tex.filter = old.filter
        // Only a wrapper that takes over a real texture needs a re-upload; with id 0 the next id
        // call uploads from scratch.
        tex.stale = old.id != 0
        // Clearing the old id stops a later release of the old wrapper from deleting the texture
        // the new wrapper now owns, since release only deletes ids other than 0.
        old.id = 0
        old.stale = false
        entry.texture = tex
        return tex
    }

    /** The cache's current texture for [bitmap]; if the entry is gone, [key] is
     * reset and registered again. */
    private fun current(key: Tex, bitmap: PolyBitmap): Tex {
        bitmaps.get(bitmap)?.let { return it.texture }
        // The wrapper no longer owns a texture, so id 0 makes the next id call upload it fresh.
        key.id = 0
        key.stale = false
        bitmaps.add(bitmap, key)
        return key
    }

    /** True unless [key] is a bitmap texture whose cache entry no longer holds it.
     * Groups and external textures always count as alive. */
    fun alive(key: Any): Boolean {
        if (key is Tex) {
            val bitmap = key.bitmap
            // Identity check: after adopt the entry holds a new wrapper, which makes the old one
            // dead.
            if (bitmap != null && bitmaps.peek(bitmap)?.texture !== key) return false
        }
        return true
    }

    /** Wraps an existing GL texture id for drawing. Cached per id, so the same id
     * yields the same wrapper until [endFrame] clears the cache. */
    fun external(id: Int): Tex {
        return external.getOrPut(id) { Tex(null, id) }
    }

    /** True if any batch samples the item atlas. */
    fun itemAtlas(batches: List<GlProgram.Batch>): Boolean {
        return batches.any { batch ->
            when (val texture = batch.texture) {
                is Tex -> texture.itemAtlas
                is GlRenderer.Group -> texture.samplesAtlas
                else -> false
            }
        }
    }

    /** GL texture id to bind for [key], uploading pending bitmap or glyph-page
     * content first; 0 for unknown keys. */
    fun id(key: Any): Int = when (key) {
        is PolyGlyphPage.Page -> glyphPage(key)
        is GlRenderer.Group -> key.tex
        is Tex -> key.bitmap?.let { bitmap ->
            current(key, bitmap).also { resolvedKey = key; resolvedTex = it }.textureId(bitmap)
        } ?: key.id
        else -> 0
    }

    private fun Tex.textureId(bitmap: PolyBitmap): Int {
        if (id == 0) {
            id = upload(bitmap)
            filter = GL11.GL_LINEAR
        } else if (stale) {
            reupload(id, bitmap)
        }
        // Both paths leave the texture current with the bitmap.
        stale = false
        return id
    }

    private fun glyphPage(page: PolyGlyphPage.Page): Int {
        val tex = pages.getOrPut(page) {
            // Make sure a scan sees the new page within one grace period.
            scanAt = scanAt.coerceAtMost(frame + RELEASE_FRAMES + 1)
            PageTex(newTexture(), frame, maskFormat != MASK_NONE && !page.hasColor).also {
                // newTexture leaves the new texture bound, so the mask swizzle lands on it.
                if (it.mask) maskSwizzle(true)
            }
        }
        tex.lastUsed = frame
        if (tex.mask && page.hasColor) {
            // A color glyph arrived on a mask page: switch to a full RGBA re-upload
            // with the identity swizzle.
            tex.mask = false
            // Forces a full-height RGBA upload, which reallocates the texture in RGBA8 in place of
            // the mask format.
            tex.version = 0
            // Swizzle parameters apply to the bound texture, so the page must be bound first.
            bind(tex.id)
            maskSwizzle(false)
        }
        if (tex.version != page.version) {
            val size = 1024
            // Version 0 yields all 1024 rows, so the first upload, and the one after a switch from
            // mask to RGBA, takes the full-height path that allocates texture storage.
            val rows = if (tex.version == 0) 0 until size else page.dirtyRows(tex.version)
            // Height of the dirty span, e.g. rows 10..19 give 10; a full page gives 1024, which
            // selects the allocating upload below.
            val h = rows.last - rows.first + 1
            // Recorded before the upload, so dirtyRows on the next change starts from this
            // version.
            tex.version = page.version
            bind(tex.id)
            if (tex.mask) uploadMask(page, rows.first, h) else {
                // Upload only the rows changed since the last uploaded version.
                val px = scratchBytes(h * size * 4).asIntBuffer()
                page.readRows(rows.first, h, px)
                // flip sets the limit to where readRows left the position, so GL reads only the
                // rows written rather than the whole scratch buffer.
                px.flip()
                unpacked(size) {
                    if (h == size) texImage(size, size, px)
                    else texSubImage(rows.first, size, h, px)
                }
            }
        }
        // Lets a following filter call on this page skip the map lookup.
        resolvedKey = page
        resolvedTex = tex
        return tex.id
    }

    /** Uploads rows of a mask page at two bytes per pixel (bits 16–23 and 24–31 of
     * each packed pixel), as RG with swizzling or as luminance-alpha otherwise. A
     * full-height run allocates the whole page texture. */
    private fun uploadMask(page: PolyGlyphPage.Page, first: Int, h: Int) {
        val w = 1024
        val n = h * w
        val buf = scratchBytes(n * 2)
        val row = IntArray(w)
        for (r in 0 until h) {
            page.readRow(first + r, row, 0)
            val o = r * w * 2
            for (x in 0 until w) {
                val p = row[x]
                // Bits 16–23 go to the first channel (red or luminance) and bits 24–31 to the
                // second (green or alpha); the mask swizzle then feeds red to RGB and green to
                // alpha.
                buf.put(o + x * 2, (p ushr 16).toByte())
                buf.put(o + x * 2 + 1, (p ushr 24).toByte())
            }
        }
        // The puts above are absolute and leave the position at 0, so the limit alone bounds what
        // GL reads.
        buf.limit(n * 2)
        val fmt = if (maskFormat == MASK_SWIZZLE) GL30.GL_RG else GL11.GL_LUMINANCE_ALPHA
        if (FrameProfiler.enabled) {
            FrameProfiler.count(ProfileCounter.TextureUploads, 1L)
            FrameProfiler.count(ProfileCounter.TextureUploadBytes, n * 2L)
        }
        unpacked(w) {
            if (h == w) {
                val internalFormat = if (maskFormat == MASK_SWIZZLE) GL30.GL_RG8 else GL11.GL_LUMINANCE8_ALPHA8
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, w, w, 0, fmt, GL11.GL_UNSIGNED_BYTE, buf)
            } else {
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, first, w, h, fmt, GL11.GL_UNSIGNED_BYTE, buf)
            }
        }
    }

    /** Sets the bound texture's swizzle: for a mask, red feeds RGB and green feeds
     * alpha; otherwise the identity swizzle. Only used with the two-channel format. */
    private fun maskSwizzle(mask: Boolean) {
        if (maskFormat != MASK_SWIZZLE) return // luminance-alpha needs no swizzle
        texParameter(GL33.GL_TEXTURE_SWIZZLE_R, GL11.GL_RED)
        texParameter(GL33.GL_TEXTURE_SWIZZLE_G, if (mask) GL11.GL_RED else GL11.GL_GREEN)
        texParameter(GL33.GL_TEXTURE_SWIZZLE_B, if (mask) GL11.GL_RED else GL11.GL_BLUE)
        texParameter(GL33.GL_TEXTURE_SWIZZLE_A, if (mask) GL11.GL_GREEN else GL11.GL_ALPHA)
    }

    /**
     * Re-uploads [bitmap]'s pixels into the existing texture [id] in place via
     * `glTexSubImage2D`, keeping the texture name and its filter.
     */
    private fun reupload(id: Int, bitmap: PolyBitmap) {
        bind(id)
        val px = scratchBytes(bitmap.pixels.size).put(bitmap.pixels)
        px.flip()
        // The int view covers the bytes left after flip: 4 per pixel, with row length set to the
        // bitmap width.
        unpacked(bitmap.width) { texSubImage(0, bitmap.width, bitmap.height, px.asIntBuffer()) }
    }

    private fun upload(bitmap: PolyBitmap): Int {
        val tex = newTexture()
        val px = scratchBytes(bitmap.pixels.size).put(bitmap.pixels)
        px.flip()
        unpacked(bitmap.width) { texImage(bitmap.width, bitmap.height, px.asIntBuffer()) }
        return tex
    }

    /**
     * Cleared upload buffer of at least [size] bytes. Requests up to
     * [MAX_SCRATCH_BYTES] share one reused direct buffer, grown to the next power of
     * two but at least [MIN_SCRATCH_BYTES]; larger requests get a one-off buffer.
     */
    private fun scratchBytes(size: Int): ByteBuffer {
        // A one-off buffer is not kept, so a single large upload doesn't keep its memory alive.
        if (size > MAX_SCRATCH_BYTES) return BufferUtils.createByteBuffer(size)
        val scratch = scratch
        if (scratch != null && scratch.capacity() >= size) return scratch.clear()
        // Grow to the next power of two, clamped to the cap so the peak stays bounded.
        val cap = (Integer.highestOneBit(size) shl 1).coerceAtLeast(MIN_SCRATCH_BYTES)
            .coerceAtMost(MAX_SCRATCH_BYTES)
        return BufferUtils.createByteBuffer(cap).also { this.scratch = it }.clear()
    }

    /** Runs [upload] with default unpack state and the given [rowLength], restoring
     * the previous unpack state afterwards. */
    private inline fun unpacked(rowLength: Int, upload: () -> Unit) {
        // Unpack state is saved and restored in finally, so surrounding GL code sees its own
        // settings even if the upload throws.
        val align = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT)
        val rowLen = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH)
        val skipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS)
        val skipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS)
        try {
            // Alignment 4 fits every row uploaded here: RGBA rows are 4 bytes per pixel and mask
            // rows are 2048 bytes.
            unpackDefaults(rowLength)
            upload()
        } finally {
            pixelStore(GL11.GL_UNPACK_ALIGNMENT, align)
            pixelStore(GL11.GL_UNPACK_ROW_LENGTH, rowLen)
            pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, skipPixels)
            pixelStore(GL11.GL_UNPACK_SKIP_ROWS, skipRows)
        }
    }

    private fun unpackDefaults(rowLength: Int) {
        pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4)
        pixelStore(GL11.GL_UNPACK_ROW_LENGTH, rowLength)
        pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0)
        pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0)
    }

    private fun newTexture(): Int {
        val tex = genTexture()
        bind(tex)
        // Linear defaults match the initial filter of Tex and PageTex, so filter skips redundant
        // parameter calls correctly.
        texParameter(GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR)
        texParameter(GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR)
        texParameter(GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE)
        texParameter(GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE)
        return tex
    }

    private fun genTexture(): Int = GL11.glGenTextures()

    private fun bind(texture: Int) = GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture)

    private fun texParameter(pname: Int, param: Int) =
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, pname, param)

    private fun pixelStore(pname: Int, param: Int) = GL11.glPixelStorei(pname, param)

    private fun texImage(w: Int, h: Int, px: IntBuffer) {
        if (FrameProfiler.enabled) {
            FrameProfiler.count(ProfileCounter.TextureUploads, 1L)
            FrameProfiler.count(ProfileCounter.TextureUploadBytes, w.toLong() * h * 4)
        }
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px)
    }

    private fun texSubImage(y: Int, w: Int, h: Int, px: IntBuffer) {
        if (FrameProfiler.enabled) {
            FrameProfiler.count(ProfileCounter.TextureUploads, 1L)
            FrameProfiler.count(ProfileCounter.TextureUploadBytes, w.toLong() * h * 4)
        }
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, y, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px)
    }

    private fun deleteTexture(texture: Int) = GL11.glDeleteTextures(texture)

    /** End of frame: lets the bitmap cache release unused textures, clears the
     * external wrappers once there are more than 64, and deletes textures of retired
     * glyph pages unused for [RELEASE_FRAMES] frames. The page scan is skipped until
     * [scanAt]. */
    fun endFrame() {
        frame++
        resolvedKey = null
        resolvedTex = null
        bitmaps.endFrame(::release)
        // External ids are not owned here, so clearing drops only the wrappers and deletes no GL
        // texture.
        if (external.size > 64) external.clear()
        if (frame < scanAt) return
        // With no pages left, scanAt stays at Long.MAX_VALUE and scans stop until glyphPage lowers
        // it.
        var next = Long.MAX_VALUE
        val it = pages.iterator()
        while (it.hasNext()) {
            val (page, tex) = it.next()
            if (!page.retired) {
                // Alive: check again one grace period from now.
                next = min(next, frame + RELEASE_FRAMES + 1)
                continue
            }
            // Strict comparison: a page last used at frame 100 is deleted at frame 701, the same
            // frame the rescan below schedules.
            if (frame - tex.lastUsed > RELEASE_FRAMES) {
                deleteTexture(tex.id)
                it.remove()
            } else {
                next = min(next, tex.lastUsed + RELEASE_FRAMES + 1)
            }
        }
        scanAt = next
    }

    /** Deletes the GL texture of a bitmap texture the cache released and resets
     * its state. */
    private fun release(tex: Tex) {
        // An id of 0 means the texture was never uploaded or its ownership was moved by adopt.
        if (tex.id != 0) deleteTexture(tex.id)
        tex.id = 0
        tex.stale = false
    }
}
