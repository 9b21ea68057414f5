package org.melmevik.compose.minecraft.render.gl

import com.mojang.blaze3d.platform.GlStateManager
import java.nio.ByteBuffer
import java.nio.IntBuffer
import java.util.HashMap
import java.util.IdentityHashMap
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL11.GL_LINEAR
import org.lwjgl.opengl.GL11.GL_NEAREST
import org.lwjgl.opengl.GL11.GL_RED
import org.lwjgl.opengl.GL11.GL_RGBA
import org.lwjgl.opengl.GL11.GL_TEXTURE_2D
import org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE
import org.lwjgl.opengl.GL12
import org.lwjgl.opengl.GL30
import org.lwjgl.opengl.GL33
import org.lwjgl.system.MemoryUtil
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileCounter
import org.melmevik.compose.render.BitmapTextureCache
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyGlyphPage

/**
 * Texture residency for the GL pipeline: standalone bitmap uploads, the glyph-page atlas mirror,
 * and external textures.
 *
 * Retired page textures persist for a grace period before deletion.
 */
internal object GlTextures {
    /** A standalone texture. [id] is uploaded lazily; 0 means not resident. */
    class Tex(val bitmap: PolyBitmap?, var id: Int) {
        // Last filter applied to this texture, so repeated draws skip redundant parameter calls.
        var filter = GL_LINEAR
        internal var itemAtlas = false

        // Re-upload pending after an adoption; done on the next resolve through [id].
        internal var stale = false
    }

    /** GL mirror of a glyph page, with its uploaded version and filter state. */
    private class PageTex(val id: Int, var lastUsed: Long, var mask: Boolean) {
        var version = 0
        var filter = GL_LINEAR
    }

    /**
     * Unused bitmap textures get the same 600-frame grace period as retired pages.
     */
    private val bitmaps = BitmapTextureCache<Tex>(RELEASE_FRAMES)
    private val external = HashMap<Int, Tex>()

    // Keyed by page identity.
    private val pages = IdentityHashMap<PolyGlyphPage.Page, PageTex>()

    // One reusable upload buffer, shared by every upload below the size cap.
    private var uploadBytes: ByteBuffer? = null

    /**
     * How glyph pages without color are stored: [MASK_NONE] as RGBA, [MASK_LUMINANCE] as
     * luminance-alpha, [MASK_SWIZZLE] as RG with a texture swizzle.
     */
    private val maskFormat: Int by lazy {
        // Evaluated on first use, which must happen with a current GL context on the calling
        // thread.
        val caps = GL.getCapabilities()
        if (GlHost.isVulkanModInstalled()) {
            MASK_NONE
        } else {
            when {
                // Core profiles lack GL_LUMINANCE_ALPHA, so from 3.1 without compatibility,
                // coverage needs RG plus a swizzle (3.3 or ARB_texture_swizzle), else RGBA.
                caps.GL_ARB_compatibility -> MASK_LUMINANCE
                caps.OpenGL31 -> if (caps.OpenGL33 || caps.GL_ARB_texture_swizzle) MASK_SWIZZLE else MASK_NONE
                else -> MASK_LUMINANCE
            }
        }
    }
    /** Frame counter, advanced by [endFrame]. */
    private var frame = 0L
    /** Earliest frame at which [endFrame] scans [pages] for deletable textures. */
    private var scanAt = 0L

    /** Memo of the last resolve in [id], consumed by the following [filter] call. */
    private var resolvedKey: Any? = null
    private var resolvedTex: Any? = null

    private const val RELEASE_FRAMES = 600L
    private const val MIN_SCRATCH_BYTES = 1 shl 16
    private const val MAX_SCRATCH_BYTES = 1 shl 22

    // Storage modes for [maskFormat].
    private const val MASK_NONE = 0
    private const val MASK_LUMINANCE = 1
    private const val MASK_SWIZZLE = 2

    init {
        GlFrames.ensure()
    }

    /**
     * Selects linear (`nearest == false`) or nearest filtering for [key]'s texture, which must be
     * bound. Returns false when the key has no texture to configure or, for a group, when nearest
     * filtering isn't in effect.
     */
    fun filter(key: Any, nearest: Boolean): Boolean {
        // Fetch-and-clear before anything else can early-return, so the memo never outlives one call.
        val resolved = if (resolvedKey === key) resolvedTex else null
        resolvedKey = null
        resolvedTex = null
        val want = if (nearest) GL_NEAREST else GL_LINEAR
        when (key) {
            is GlRenderer.Group -> return nearest && key.restsNearest
            is Tex -> {
                // Reuse the texture [id] just resolved for this key.
                val tex = resolved as Tex? ?: run {
                    // Tex values without a bitmap, such as external ones, are never filtered here.
                    val bitmap = key.bitmap ?: return false
                    current(key, bitmap)
                }
                if (tex.filter != want) {
                    tex.filter = want
                    applyFilter(want)
                }
                return true
            }
            is PolyGlyphPage.Page -> {
                // A page that glyphPage has not made resident yet has nothing to configure.
                val tex = (resolved as PageTex?) ?: pages[key] ?: return false
                if (tex.filter != want) {
                    tex.filter = want
                    applyFilter(want)
                }
                return true
            }
            else -> return false
        }
    }

    /** Sets both the MIN and MAG filter of the bound texture. */
    private fun applyFilter(value: Int) {
        GL11.glTexParameteri(GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, value)
        GL11.glTexParameteri(GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, value)
    }

    /** The [Tex] for [bitmap], registering one on first use; uploading waits for [id]. */
    fun bitmap(bitmap: PolyBitmap): Tex {
        val current = bitmaps.get(bitmap)?.texture as Tex?
        if (current != null) return current
        // Take over a texture the cache hands back for this bitmap, else register a new one.
        return adopt(bitmap) ?: run {
            val tex = Tex(bitmap, 0)
            bitmaps.add(bitmap, tex)
            tex
        }
    }

    private fun adopt(bitmap: PolyBitmap): Tex? {
        val transfer = bitmaps.adopt(bitmap) ?: return null
        val old = transfer.texture as Tex
        val tex = Tex(bitmap, old.id)
        tex.filter = old.filter
        // The texture still holds the old pixels, so re-upload before its next use.
        tex.stale = old.id != 0
        // Ownership of the GL texture moves to the new holder; zeroing the old id keeps release()
        // from freeing a texture the adopter now uses.
        old.id = 0
        old.stale = false
        transfer.texture = tex
        return tex
    }

    /**
     * [bitmap]'s current texture: the one registered in [bitmaps], which may belong to another
     * holder after [adopt].
     */
    private fun current(key: Tex, bitmap: PolyBitmap): Tex {
        val transfer = bitmaps.get(bitmap)
        if (transfer == null) {
            // Not registered: register [key] again, without a resident texture.
            key.id = 0
            key.stale = false
            bitmaps.add(bitmap, key)
            return key
        }
        return transfer.texture as Tex
    }

    /** A [Tex] wrapping the external GL texture [id], cached per id. */
    fun external(id: Int) = external.getOrPut(id) { Tex(null, id) }

    /** Whether [key] still owns its bitmap's texture; other keys are always alive. */
    fun alive(key: Any): Boolean = when (key) {
        // Adoption moves a bitmap's texture to one holder at a time.
        is Tex -> key.bitmap?.let { bitmaps.peek(it)?.texture === key } ?: true
        else -> true
    }

    /** True when any of [batches] samples the item atlas. */
    fun itemAtlas(batches: List<GlProgram.Batch>): Boolean {
        for (b in batches) {
            b.texture.let { t -> if ((t as? Tex)?.itemAtlas == true || (t as? GlRenderer.Group)?.samplesAtlas == true) return true }
        }
        return false
    }

    /** The live GL texture id to bind for [key], uploading/re-syncing the mirror as needed. */
    fun id(key: Any): Int = when (key) {
        is PolyGlyphPage.Page -> glyphPage(key)
        is Tex -> key.bitmap?.let { bitmap ->
            val tex = current(key, bitmap)
            // Memo for the following filter() call.
            resolvedKey = key
            resolvedTex = tex
            textureId(tex, bitmap)
        } ?: key.id
        is GlRenderer.Group -> key.tex
        else -> 0
    }

    private fun textureId(tex: Tex, bitmap: PolyBitmap): Int {
        val id = tex.id
        // A zero id gets a new texture and a full upload. A stale id gets a sub-image at the
        // origin, so the bitmap must fit the size that texture was allocated with.
        // A new texture starts with linear filtering, whatever an earlier one of this holder had.
        if (id == 0) { tex.id = upload(bitmap); tex.filter = GL_LINEAR } else if (tex.stale) reupload(id, bitmap)
        tex.stale = false
        return tex.id
    }

    private fun glyphPage(page: PolyGlyphPage.Page): Int {
        val tex = pages.getOrPut(page) {
            // Make sure a scan comes due for the new page.
            scanAt = minOf(scanAt, frame + RELEASE_FRAMES + 1)
            // Pages without color glyphs are stored as coverage masks when supported.
            PageTex(newTexture(), frame, MASK_NONE != maskFormat && !page.hasColor).also {
                // newTexture leaves the new texture bound, so the swizzle lands on it.
                if (it.mask) maskSwizzle(true)
            }
        }
        tex.lastUsed = frame
        // A color glyph landed on a mask page: switch it to RGBA and re-upload it whole.
        if (tex.mask && page.hasColor) {
            tex.mask = false
            tex.version = 0 // force a full re-upload below
            bind(tex.id)
            // Restores the identity swizzle before the RGBA re-upload. The forced full upload then
            // replaces the two-channel storage with RGBA8.
            maskSwizzle(false)
        }
        val version = page.version
        if (tex.version != version) {
            // Glyph pages are treated as 1024 by 1024 pixels.
            val size = 1024
            // Version 0 means nothing was uploaded yet: send every row.
            val rows = if (tex.version == 0) 0..<size else page.dirtyRows(tex.version)
            // Full upload gives 0..1023, so h = 1024 and texImage allocates the page. Dirty rows
            // 10..20 give h = 11, sent as a sub-image starting at row 10.
            val h = rows.last - rows.first + 1
            tex.version = version
            bind(tex.id)
            if (tex.mask) uploadMask(page, rows.first, h) else {
                // Infix shl binds looser than *, so this is (h * 1024) shl 2, four bytes per RGBA
                // pixel. A full page of 1024 rows needs exactly 4 MiB, which still fits the
                // reusable buffer.
                val px = scratchBytes(h * size shl 2).asIntBuffer()
                page.readRows(rows.first, h, px)
                px.flip()
                unpacked(size) {
                    if (h == size) texImage(size, size, px)
                    else texSubImage(rows.first, size, h, px)
                }
            }
        }
        resolvedKey = page
        resolvedTex = tex
        return tex.id
    }

    /** Uploads rows [first] until [first] + [h] of [page] as two-channel coverage. */
    private fun uploadMask(page: PolyGlyphPage.Page, first: Int, h: Int) {
        val size = 1024
        val buf = scratchBytes(h * size * 2)
        val row = IntArray(size)
        for (r in 0..<h) {
            page.readRow(first + r, row, 0)
            val o = r * size * 2
            for (x in 0..<size) {
                val c = row[x]
                // Bits 16-23 of each pixel become the first channel and the top byte becomes the
                // second, two bytes per texel.
                buf.put(o + x * 2, (c ushr 16).toByte()) // luminance
                buf.put(o + x * 2 + 1, (c ushr 24).toByte()) // alpha
            }
        }
        buf.limit(h * size * 2)
        // RG relies on the swizzle set by maskSwizzle().
        val format = if (maskFormat == MASK_SWIZZLE) GL30.GL_RG else GL11.GL_LUMINANCE_ALPHA
        if (FrameProfiler.enabled) {
            FrameProfiler.count(ProfileCounter.TextureUploads, 1L)
            FrameProfiler.count(ProfileCounter.TextureUploadBytes, h * size * 2L)
        }
        unpacked(size) {
            // The first full upload allocates the page with the two-channel internal format that
            // matches the source format.
            if (h == size) GL11.glTexImage2D(GL_TEXTURE_2D, 0, if (maskFormat == MASK_SWIZZLE) GL30.GL_RG8 else GL11.GL_LUMINANCE8_ALPHA8, size, size, 0, format, GL_UNSIGNED_BYTE, buf)
            else GL11.glTexSubImage2D(GL_TEXTURE_2D, 0, 0, first, size, h, format, GL_UNSIGNED_BYTE, buf)
        }
    }

    private fun maskSwizzle(mask: Boolean) {
        if (MASK_SWIZZLE == maskFormat) {
            GL11.glTexParameteri(GL_TEXTURE_2D, GL33.GL_TEXTURE_SWIZZLE_R, GL_RED)
            // Mask mode samples RGB from the first channel and alpha from the second, matching
            // what luminance-alpha sampling gives.
            if (mask) {
                GL11.glTexParameteri(GL_TEXTURE_2D, GL33.GL_TEXTURE_SWIZZLE_G, GL_RED)
                GL11.glTexParameteri(GL_TEXTURE_2D, GL33.GL_TEXTURE_SWIZZLE_B, GL_RED)
                GL11.glTexParameteri(GL_TEXTURE_2D, GL33.GL_TEXTURE_SWIZZLE_A, GL11.GL_GREEN)
            } else {
                GL11.glTexParameteri(GL_TEXTURE_2D, GL33.GL_TEXTURE_SWIZZLE_G, GL11.GL_GREEN)
                GL11.glTexParameteri(GL_TEXTURE_2D, GL33.GL_TEXTURE_SWIZZLE_B, GL11.GL_BLUE)
                GL11.glTexParameteri(GL_TEXTURE_2D, GL33.GL_TEXTURE_SWIZZLE_A, GL11.GL_ALPHA)
            }
        }
    }

    /** Re-uploads [bitmap] into the existing texture [id]. */
    private fun reupload(id: Int, bitmap: PolyBitmap) {
        bind(id)
        // Byte length of the pixels. flip() sets the limit to it before the int view is taken.
        val px = scratchBytes(bitmap.pixels.size).put(bitmap.pixels).flip()
        unpacked(bitmap.width) { texSubImage(0, bitmap.width, bitmap.height, px.asIntBuffer()) }
    }

    private fun upload(bitmap: PolyBitmap): Int {
        val id = newTexture()
        val px = scratchBytes(bitmap.pixels.size).put(bitmap.pixels).flip()
        unpacked(bitmap.width) { texImage(bitmap.width, bitmap.height, px.asIntBuffer()) }
        return id
    }

    /** A buffer of at least [size] bytes -- the reusable upload buffer, an exact-size one above the cap. */
    private fun scratchBytes(size: Int): ByteBuffer {
        // Uploads above 4 MiB get a one-off buffer that is not kept.
        if (size > MAX_SCRATCH_BYTES) return BufferUtils.createByteBuffer(size)
        // clear() resets position and limit to the full capacity. Callers set the limit
        // themselves, by flip() or limit().
        uploadBytes?.let { if (it.capacity() >= size) return it.clear() }
        // Grow to twice the highest power of two in [size], within the scratch limits.
        val fresh = BufferUtils.createByteBuffer(size.takeHighestOneBit().shl(1).coerceIn(MIN_SCRATCH_BYTES, MAX_SCRATCH_BYTES))
        uploadBytes = fresh
        return fresh.clear()
    }

    /**
     * Runs [upload] with unpack state reset to tightly packed rows of [rowLength] pixels, then
     * restores the previous unpack state.
     */
    private inline fun unpacked(rowLength: Int, upload: () -> Unit) {
        // Rows are read tightly packed from offset 0 whatever the caller configured. The finally
        // block restores that state even if the upload throws.
        val alignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT)
        val rowLen = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH)
        val skipPx = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS)
        val skipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS)
        try {
            if (GlHost.vanillaPipeline) run { unpackDefaults(rowLength); upload() }
            else { unpackDefaults(rowLength); upload() }
        } finally {
            pixelStore(GL11.GL_UNPACK_ALIGNMENT, alignment)
            pixelStore(GL11.GL_UNPACK_ROW_LENGTH, rowLen)
            pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, skipPx)
            pixelStore(GL11.GL_UNPACK_SKIP_ROWS, skipRows)
        }
    }

    private fun unpackDefaults(rowLength: Int) {
        // Alignment 4 fits both RGBA rows and 2048-byte mask rows.
        pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4)
        pixelStore(GL11.GL_UNPACK_ROW_LENGTH, rowLength)
        pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0)
        pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0)
    }

    private fun newTexture(): Int {
        val id = genTexture()
        bind(id)
        texParameter(GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR)
        texParameter(GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR)
        texParameter(GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE)
        texParameter(GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE)
        return id
    }

    // With the vanilla pipeline, GL state goes through GlStateManager so its caches stay in sync.
    private fun genTexture() = if (GlHost.vanillaPipeline) GlStateManager._genTexture() else GL11.glGenTextures()

    private fun bind(id: Int) =
        if (GlHost.vanillaPipeline) GlStateManager._bindTexture(id) else GL11.glBindTexture(GL_TEXTURE_2D, id)

    private fun texParameter(pname: Int, value: Int) =
        if (GlHost.vanillaPipeline) GlStateManager._texParameter(GL_TEXTURE_2D, pname, value)
        else GL11.glTexParameteri(GL_TEXTURE_2D, pname, value)

    private fun pixelStore(pname: Int, value: Int) =
        if (GlHost.vanillaPipeline) GlStateManager._pixelStore(pname, value) else GL11.glPixelStorei(pname, value)

    private fun texImage(w: Int, h: Int, px: IntBuffer) {
        if (FrameProfiler.enabled) {
            FrameProfiler.count(ProfileCounter.TextureUploads, 1L)
            FrameProfiler.count(ProfileCounter.TextureUploadBytes, w.toLong() * h * 4)
        }
        if (GlHost.vanillaPipeline) GlStateManager._texImage2D(GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, px)
        else GL11.glTexImage2D(GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, px)
    }

    private fun texSubImage(y: Int, w: Int, h: Int, px: IntBuffer) {
        if (FrameProfiler.enabled) {
            FrameProfiler.count(ProfileCounter.TextureUploads, 1L)
            FrameProfiler.count(ProfileCounter.TextureUploadBytes, w.toLong() * h * 4)
        }
        if (GlHost.vanillaPipeline) GlStateManager._texSubImage2D(GL_TEXTURE_2D, 0, 0, y, w, h, GL_RGBA, GL_UNSIGNED_BYTE, MemoryUtil.memAddress(px))
        else GL11.glTexSubImage2D(GL_TEXTURE_2D, 0, 0, y, w, h, GL_RGBA, GL_UNSIGNED_BYTE, px)
    }

    private fun deleteTexture(id: Int) =
        if (GlHost.vanillaPipeline) GlStateManager._deleteTexture(id) else GL11.glDeleteTextures(id)

    /**
     * Closes a frame: lets [bitmaps] release textures past their grace period, and deletes the
     * textures of retired glyph pages unused for more than [RELEASE_FRAMES] frames. Pages are
     * scanned only once [scanAt] is reached.
     */
    fun endFrame() {
        frame++
        // Drop the memo at the frame boundary.
        resolvedKey = null
        resolvedTex = null
        bitmaps.endFrame(::release)
        // External entries own no GL texture, so the map is simply cleared once it grows past 64.
        if (external.size > 64) external.clear()
        if (frame < scanAt) return
        var next = Long.MAX_VALUE
        with(pages.iterator()) {
            while (hasNext()) {
                val (page, tex) = next()
                when {
                    // Live pages are only revisited once per grace period, 601 frames later.
                    !page.retired -> next = minOf(next, frame + RELEASE_FRAMES + 1)
                    // A page last used at frame 100 is deleted at frame 701 at the earliest, which
                    // matches the rescan frame computed by the else branch (100 + 601).
                    frame - tex.lastUsed > RELEASE_FRAMES -> {
                        deleteTexture(tex.id)
                        remove()
                    }
                    else -> next = minOf(next, tex.lastUsed + RELEASE_FRAMES + 1)
                }
            }
        }
        // With no pages left, next stays Long.MAX_VALUE and scanning stops until glyphPage
        // registers a new page.
        scanAt = next
    }

    /** Frees [tex]'s GL texture, if any, and marks it non-resident. */
    internal fun release(tex: Tex) {
        // Zeroing the id makes the next resolve upload the texture afresh.
        if (tex.id != 0) deleteTexture(tex.id)
        tex.id = 0
        tex.stale = false
    }
}
