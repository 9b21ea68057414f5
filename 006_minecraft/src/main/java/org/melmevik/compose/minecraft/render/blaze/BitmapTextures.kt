/*
 * Turns PolyBitmap images into GPU textures for the Blaze path and keeps them in a cache shared by
 * all calls. get returns a cached texture when there is one. Otherwise it first tries an entry
 * that cache.adopt hands back and rewrites its pixels, and only builds a new texture if there is
 * none. When a profiler host is active, that work is timed under the Upload phase. decoder turns
 * encoded bytes into RGBA PolyBitmaps, and endFrame passes each texture the cache releases to a
 * callback that closes it.
 */
package org.melmevik.compose.minecraft.render.blaze

import net.minecraft.class_1011
import net.minecraft.class_1043

import org.lwjgl.system.MemoryUtil
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileCounter
import org.melmevik.compose.profile.ProfilePhase
import org.melmevik.compose.render.BitmapTextureCache
import org.melmevik.compose.render.PolyBitmap

/**
 * Per-[PolyBitmap] GPU textures for `image` draw commands on the Blaze path — one
 * [AbstractTextureRef] per distinct source, reused across frames.
 */
internal object BitmapTextures {
    private val cache = BitmapTextureCache<AbstractTextureRef>(RELEASE_FRAMES)

    /** @return the cached texture for [bitmap], adopting a cached texture or uploading a new one on first use. */
    fun get(bitmap: PolyBitmap): AbstractTextureRef {
        val prev = cache.get(bitmap)
        if (prev != null) return prev.texture
        val host = FrameProfiler.active
        return if (host == null) {
            adopt(bitmap) ?: upload(bitmap)
        } else {
            // enter returns the previous profiler state, and the finally block restores it. This
            // unwinds the profiler correctly even if adopt or upload throws.
            val p = FrameProfiler.enter(host)
            host.begin(ProfilePhase.Upload)
            try {
                adopt(bitmap) ?: upload(bitmap)
            } finally {
                host.end()
                FrameProfiler.exit(p)
            }
        }
    }

    private fun adopt(bitmap: PolyBitmap): AbstractTextureRef? {
        val entry = cache.adopt(bitmap) ?: return null
        val texture = entry.texture
        val px = bitmap.pixels
        // memAlloc memory is off-heap and never garbage-collected, so the finally memFree is
        // required. flip sets position 0 and limit px.size before the write.
        val direct = MemoryUtil.memAlloc(px.size)
        try {
            direct.put(px).flip()
            if (FrameProfiler.enabled) {
                FrameProfiler.count(ProfileCounter.TextureUploads, 1L)
                FrameProfiler.count(ProfileCounter.TextureUploadBytes, px.size.toLong())
            }
            writeTexture(texture.texture, direct, 0, bitmap.width, bitmap.height)
        } finally {
            MemoryUtil.memFree(direct)
        }
        return texture
    }

    private fun upload(bitmap: PolyBitmap): AbstractTextureRef {
        val px = bitmap.pixels
        if (FrameProfiler.enabled) {
            FrameProfiler.count(ProfileCounter.TextureUploads, 1L)
            FrameProfiler.count(ProfileCounter.TextureUploadBytes, px.size.toLong())
        }
        val image = class_1011(bitmap.width, bitmap.height, false).apply {
            // The copy is sized by px.size rather than by width and height, straight into the
            // image's native buffer.
            MemoryUtil.memByteBuffer(method_67769(), px.size).put(px)
        }
        val ref = AbstractTextureRef(class_1043({ "polycompose_hud_image" }, image))
        cache.add(bitmap, ref)
        return ref
    }

    /**
     * The [PolyBitmap.Decoder] the Blaze binding installs: encoded image bytes → [PolyBitmap] with RGBA pixels.
     * `null` for data it can't decode.
     */
    val decoder: PolyBitmap.Decoder = PolyBitmap.Decoder { bytes ->
        runCatching {
            // Any decode failure becomes null through runCatching, and use closes the image either
            // way.
            class_1011.method_49277(bytes).use { img ->
                val w = img.method_4307()
                val px = ByteArray(w * img.method_4323() * 4)
                for (y in 0 until img.method_4323()) for (x in 0 until w) {
                    val argb = img.method_61940(x, y)
                    // The offset is row-major with four bytes per pixel; for example, x=2, y=1 at
                    // width 4 gives (1*4+2)*4=24. The value 0x80112233 is stored as 0x11, 0x22,
                    // 0x33, 0x80.
                    val o = (y * w + x) * 4
                    px[o] = (argb shr 16).toByte(); px[o + 1] = (argb shr 8).toByte()
                    px[o + 2] = argb.toByte(); px[o + 3] = (argb ushr 24).toByte()
                }
                PolyBitmap(w, img.method_4323(), px)
            }
        }.getOrNull()
    }

    /** An empty pin that holds nothing. */
    val unpinned: BitmapTextureCache<AbstractTextureRef>.Pin = cache.pin(emptyList(), false)

    fun pin(bitmaps: Collection<PolyBitmap>, hold: Boolean): BitmapTextureCache<AbstractTextureRef>.Pin = cache.pin(bitmaps, hold)

    /** Frame boundary: closes the textures the cache releases. */
    @JvmStatic
    fun endFrame() {
        // This closes the texture of every entry the cache releases at this frame boundary.
        cache.endFrame { it.texture.close() }
    }

    private const val RELEASE_FRAMES = 600L
}
