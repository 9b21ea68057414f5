package org.melmevik.compose.minecraft.render.gl

import java.nio.ByteBuffer
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL20
import org.lwjgl.opengl.GL21
import org.lwjgl.opengl.GL30
import org.lwjgl.opengl.GL32
import org.melmevik.compose.host.BackdropSample
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.render.PolyLiquidSamples
import org.slf4j.LoggerFactory

/**
 * Shared state + lifecycle for the real-backdrop glass pipeline.
 */
internal object GlGlass {
    private val LOG = LoggerFactory.getLogger(GlGlass::class.java)

    class Key(val spec: GlEffects.Spec)

    object Global

    var targetW = 0
        private set
    var targetH = 0
        private set

    /** Set by [fail]; from then on [warm] reports done without touching GL. */
    var failed = false
        private set

    /** Render target of the current frame, or -1 outside [begin]/[end]. */
    var target = -1
        private set

    /** The 8x8 texture + FBO the backdrop is blitted into for tint sampling. */
    private var sampleTex = 0
    private var sampleFbo = 0

    /** Set at [begin], consumed once by [takeFresh]. */
    private var fresh = false

    /** Disable backdrop effects after a failure and free their GL resources. */
    fun fail(e: Throwable) {
        LOG.warn("PolyCompose backdrop effects are unavailable", e)
        failed = true
        // Inside a frame, the frame's render target is rebound before resources are freed.
        if (target >= 0) GlFbo.bind(GL30.GL_FRAMEBUFFER, target)
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0)
        release()
    }

    /**
     * Warm the shared effect shaders, restoring the current program afterwards.
     */
    fun warm(): Boolean {
        // After a failure this reports warm-up as done, so callers stop retrying.
        if (failed) return true
        val previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM)
        // The previous program is restored even if warming throws.
        try { return GlEffects.warm() } finally { GL20.glUseProgram(previousProgram) }
    }

    /** Free the shared effect resources and the tint sampler; also called from [fail]. */
    fun release() {
        GlEffects.release()
        releaseSampleState()
    }

    private const val sample = 8          // tint readback resolution (8x8)
    private const val maxSlots = 16       // bounded sampler slots
    private const val sampleFailureLimit = 3
    private const val sampleRetryNs = 5_000_000_000L

    /**
     * Non-blocking backdrop sampler. Each slot is one key's own 8x8 readback (one PBO + an
     * optional fence). Once the slot cap is reached, the least-recently-used ready slot is evicted.
     */
    private const val idleNs = 5_000_000_000L     // drop a slot a shape hasn't used for 5s
    private const val sweepNs = 1_000_000_000L    // sweep idle slots at most once per second
    private class Slot(val pbo: Int) {
        var pending = false
        var frame = 0L
        var lastUsedNs = 0L
        var fence = 0L
    }
    private val sampleSlots = HashMap<Any, Slot>()
    private var sampleAny = false
    private var sampleFailures = 0
    private var sampleRetryAt = 0L
    private var sampleDisabled = false
    private var lastSweepNs = 0L
    private var syncProbed = false
    private var syncSupported = false
    /**
     * 8*8 pixels at 4 bytes each gives 256 bytes, reused for every resolve.
     */
    private val sampleBytes: ByteBuffer by lazy { BufferUtils.createByteBuffer(sample * sample * 4) }

    private fun evictOldestReady() {
        var oldestKey: Any? = null
        var oldestUsed = Long.MAX_VALUE
        for ((k, s) in sampleSlots) {
            if (!s.pending && s.lastUsedNs < oldestUsed) { oldestKey = k; oldestUsed = s.lastUsedNs }
        }
        val victim = oldestKey ?: return
        val s = sampleSlots.remove(victim) ?: return
        deleteFenceSlot(s)
        GL15.glDeleteBuffers(s.pbo)
    }

    private fun deleteFenceSlot(s: Slot) {
        val f = s.fence
        if (f == 0L) return
        s.fence = 0L
        GL32.glDeleteSync(f)
    }

    /**
     * Bracket one renderer frame.
     */
    fun begin(target: Int, w: Int, h: Int) {
        this.target = target
        targetW = w
        targetH = h
        fresh = true
        // Drop idle sampler slots at most once per second.
        if (sampleSlots.isNotEmpty()) {
            val now = System.nanoTime()
            if (now - lastSweepNs > sweepNs) {
                lastSweepNs = now
                sweepStaleSlots(now)
            }
        }
    }

    /**
     * Close one renderer frame.
     */
    fun end() {
        target = -1
    }

    /** Returns whether this is the first call since [begin], clearing the flag. */
    fun takeFresh(): Boolean = fresh.also { fresh = false }

    /**
     * Resolve every ready per-shape sampler slot and hand its colours to its publisher:
     * an `Int` key goes to [PolyLiquidSamples], a [BackdropSample.Region] key to that region,
     * and any other key to [BackdropSample].
     */
    fun resolve() {
        if (!sampleAny) return
        val now = HostEvents.frame
        var anyStill = false
        var prevPack = -1
        try {
            for ((key, slot) in sampleSlots) {
                if (!slot.pending) continue
                // A result is never read in the frame its readback was issued, even when its fence
                // has signalled. Without sync support this one-frame delay is the only wait before
                // mapping the PBO.
                if (slot.frame < now && slotReady(slot)) {
                    slot.pending = false
                    deleteFenceSlot(slot)
                    // The caller's pack binding is queried once, and only if some slot is read;
                    // the finally block restores it.
                    if (prevPack < 0) prevPack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING)
                    GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, slot.pbo)
                    val raw = sampleBytes
                    raw.clear()
                    GL15.glGetBufferSubData(GL21.GL_PIXEL_PACK_BUFFER, 0L, raw)
                    val colors = IntArray(sample * sample)
                    for (i in colors.indices) {
                        val o = i * 4                                 // GL_RGBA
                        val r = raw[o].toInt() and 0xFF
                        val g = raw[o + 1].toInt() and 0xFF
                        val b = raw[o + 2].toInt() and 0xFF
                        // Alpha is forced opaque and the bytes are packed as ARGB. For example,
                        // bytes 10, 20, 30 give 0xFF0A141E.
                        colors[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                    }
                    when (key) {
                        is Int -> PolyLiquidSamples.publish(key, colors)
                        is BackdropSample.Region -> key.publish(colors)
                        else -> BackdropSample.publish(colors)
                    }
                } else {
                    anyStill = true
                }
            }
            // This is reached only when the loop finishes. Clearing it lets later calls return
            // early until sample launches another readback.
            sampleAny = anyStill
        } catch (e: Throwable) {
            sampleFailed(e)
        } finally {
            if (prevPack >= 0) GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, prevPack)
        }
    }

    /**
     * Blit one key's backdrop rectangle into the shared 8x8 FBO and launch an async PBO
     * readback into that key's slot — never blocking. At most [maxSlots] keys hold a slot;
     * when none can be freed, the key keeps its last tint.
     */
    fun sample(fbo: Int, rect: IntArray, flip: Boolean, key: Any) {
        if (sampleDisabled) return
        // rect is x0, y0, x1, y1. Empty or inverted rectangles are skipped.
        if (!GlFbo.canBlit || rect[2] <= rect[0] || rect[3] <= rect[1]) return
        val now = System.nanoTime()
        if (now < sampleRetryAt) return
        val prevPack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING)
        val prevRowLength = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH)
        val prevSkipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS)
        val prevSkipPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS)
        val prevAlignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT)
        try {
            // The 8x8 target texture and its FBO are created lazily.
            if (sampleTex == 0) {
                sampleTex = GL11.glGenTextures()
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, sampleTex)
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR)
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR)
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, sample, sample, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null as java.nio.ByteBuffer?)
                sampleFbo = GlFbo.gen()
                GlFbo.bind(GL30.GL_FRAMEBUFFER, sampleFbo)
                GlFbo.attachColor(sampleTex)
                // Throwing here routes to sampleFailed, which frees the partly created texture and
                // FBO.
                if (GlFbo.status() != GL30.GL_FRAMEBUFFER_COMPLETE) throw IllegalStateException("tint sample framebuffer is incomplete")
            }
            var slot = sampleSlots[key]
            if (slot == null) {
                // Only a slot with no readback in flight is evicted. Deleting a pending PBO would
                // lose its result.
                if (sampleSlots.size >= maxSlots) evictOldestReady()     // LRU-free oldest; never a pending one
                // When all 16 slots are pending, a new key gets no slot on this call and its last
                // published tint stays.
                if (sampleSlots.size >= maxSlots) return                 // all pending: keep last tints
                slot = Slot(GL15.glGenBuffers())
                sampleSlots[key] = slot
                GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, slot.pbo)
                GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, (sample * sample * 4).toLong(), GL15.GL_STREAM_READ)
            }
            // This is stamped before the pending check, so a key whose read is still in flight
            // counts as in use for eviction and the idle sweep.
            slot.lastUsedNs = now
            if (slot.pending) return   // last read still in flight; keep the last tint
            // Blit the rectangle into the 8x8 FBO, flipped vertically when [flip] is set.
            GlFbo.bind(GL30.GL_READ_FRAMEBUFFER, fbo)
            GlFbo.bind(GL30.GL_DRAW_FRAMEBUFFER, sampleFbo)
            // With flip set, the destination runs from y=8 down to y=0, which reverses the rows
            // during the same blit that downscales the rectangle to 8x8.
            val sy0 = if (flip) sample else 0
            GlFbo.blit(rect[0], rect[1], rect[2], rect[3], 0, sy0, sample, sample - sy0, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR)
            GlFbo.bind(GL30.GL_READ_FRAMEBUFFER, sampleFbo)
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, slot.pbo)
            // Pack state is reset so the PBO receives exactly 8*8*4 = 256 tightly packed bytes,
            // matching sampleBytes. The caller's values are put back in finally.
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0)
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0)
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0)
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1)
            // The last argument is an offset into the bound PBO, so the call queues the copy and
            // returns without waiting for the pixels.
            GL11.glReadPixels(0, 0, sample, sample, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L)
            if (slotSyncAvailable()) {
                // A fence is created only on GL 3.2. Otherwise the slot keeps fence 0 and relies
                // on the frame delay.
                slot.fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0)
            }
            slot.pending = true
            slot.frame = HostEvents.frame
            sampleAny = true
            // One successful launch resets the failure count, so only consecutive failures lead to
            // disabling.
            sampleFailures = 0
        } catch (e: Throwable) {
            sampleFailed(e)
        } finally {
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, prevRowLength)
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, prevSkipRows)
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, prevSkipPixels)
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, prevAlignment)
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, prevPack)
        }
    }

    /** Drop sampler slots not used for [idleNs]; called at most once per [sweepNs] from [begin]. */
    private fun sweepStaleSlots(now: Long) {
        val it = sampleSlots.values.iterator()
        while (it.hasNext()) {
            val s = it.next()
            // Pending slots are kept so that in-flight readbacks are not destroyed.
            if (!s.pending && now - s.lastUsedNs > idleNs) {
                deleteFenceSlot(s)
                GL15.glDeleteBuffers(s.pbo)
                it.remove()
            }
        }
    }

    private fun slotSyncAvailable(): Boolean {
        if (!syncProbed) {
            syncProbed = true
            // The probe runs once. If the capabilities cannot be read, sync is treated as
            // unsupported.
            syncSupported = runCatching { GL.getCapabilities().OpenGL32 }.getOrDefault(false)
        }
        return syncSupported
    }

    /** Slot-scoped fence check; legacy/no-sync falls back to the frame-delayed PBO readback. */
    private fun slotReady(slot: Slot): Boolean {
        val f = slot.fence
        if (f == 0L) return true
        // A zero timeout only polls the fence, so resolve never stalls the frame. A failed wait
        // counts as ready so that a slot cannot stay pending forever, where it could be neither
        // evicted nor swept.
        val status = GL32.glClientWaitSync(f, 0, 0L)
        return status == GL32.GL_ALREADY_SIGNALED ||
            status == GL32.GL_CONDITION_SATISFIED ||
            status == GL32.GL_WAIT_FAILED
    }

    private fun sampleFailed(e: Throwable) {
        sampleFailures++
        releaseSampleState()
        if (sampleFailures >= sampleFailureLimit) {
            sampleDisabled = true
            LOG.warn("PolyCompose glass tint sampling is unavailable", e)
        } else {
            // The back-off grows with each failure: 5s after the first and 10s after the second.
            // The third failure disables sampling.
            sampleRetryAt = System.nanoTime() + sampleRetryNs * sampleFailures
            LOG.warn("PolyCompose glass tint sampling failed; retrying later", e)
        }
    }

    private fun releaseSampleState() {
        if (sampleFbo != 0) GlFbo.delete(sampleFbo)
        if (sampleTex != 0) GL11.glDeleteTextures(sampleTex)
        // This frees every slot, pending ones included, so results not yet resolved are dropped.
        for (s in sampleSlots.values) { deleteFenceSlot(s); GL15.glDeleteBuffers(s.pbo) }
        sampleSlots.clear()
        sampleAny = false
        sampleFbo = 0
        sampleTex = 0
    }

}
