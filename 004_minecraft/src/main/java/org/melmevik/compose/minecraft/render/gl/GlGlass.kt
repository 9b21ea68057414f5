package org.melmevik.compose.minecraft.render.gl

import java.nio.ByteBuffer
import java.util.HashMap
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
 * GL-side glass state for the host: the frame's render target bookkeeping, the lifetime of the
 * backdrop effects in [GlEffects], and asynchronous average-tint sampling through PBO reads.
 */
@Suppress("LargeClass")
object GlGlass {
    /**
     * Sampling failures are logged here too, next to the effect failure in fail.
     */
    private val LOG = LoggerFactory.getLogger(GlGlass::class.java)

    /** True once [fail] has run. */
    var failed = false
        private set

    // ---- the frame's render target --------------------------------------------------------

    /** The framebuffer being rendered into between [begin] and [end]; -1 otherwise. */
    var target = -1
        private set

    /** The source framebuffer passed to [begin]. */
    var source = -1
        private set

    var targetW = 0
        private set
    var targetH = 0
        private set

    /** Set by [begin], cleared by [takeFresh]. */
    private var fresh = false

    /** Record the frame's render target, its size and the source framebuffer. */
    fun begin(target: Int, w: Int, h: Int, source: Int) {
        this.target = target
        this.source = source
        targetW = w
        targetH = h
        fresh = true
        // Idle sample slots are swept at most once per second.
        if (slots.isNotEmpty()) {
            val now = System.nanoTime()
            // At most one sweep per SWEEP_NANOS (one second), so the slot scan does not run every
            // frame.
            if (now - sweptAt > SWEEP_NANOS) {
                sweptAt = now
                sweep(now)
            }
        }
    }

    /** Clear the render target recorded by [begin]. */
    fun end() {
        target = -1
    }

    /** True when [begin] has run since the last call; clears the flag. */
    fun takeFresh(): Boolean {
        val value = fresh
        fresh = false
        return value
    }

    /**
     * Log the failure, rebind the render target and unbind the 2D texture, then release every
     * runtime resource.
     */
    fun fail(cause: Throwable) {
        LOG.warn("PolyCompose backdrop effects are unavailable", cause)
        failed = true
        // The recorded target is rebound only while a frame is open (target is -1 after end),
        // leaving the frame's framebuffer bound once the effects are gone.
        if (target >= 0) GlFbo.bind(GL30.GL_FRAMEBUFFER, target)
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0)
        release()
    }

    /**
     * Warm the effect programs, restoring the previously bound program afterwards. Returns true
     * right away once [failed] is set.
     */
    fun warm(): Boolean {
        if (failed) {
            return true
        }
        // The previous program is restored in finally, so it comes back even when warming throws.
        val previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM)
        return try {
            GlEffects.warm()
        } finally {
            GL20.glUseProgram(previousProgram)
        }
    }

    /** Delete every runtime resource. */
    fun release() {
        GlEffects.release()
        releaseSample()
    }

    // ---- dominant-tint sampling ---------------------------------------------------------
    // Each key owns a PBO. The sampled rect is blitted into a shared 8x8 texture, read into the
    // key's PBO without waiting, and published once the read has completed on a later frame.

    private class Slot(val pbo: Int) {
        var pending = false
        /**
         * The HostEvents frame the read was issued on; resolve only reads it back on a later
         * frame.
         */
        var frame = 0L
        var usedAt = 0L
        /**
         * Zero when no fence was created (no GL 3.2 sync support); ready then treats the slot as
         * complete.
         */
        var fence = 0L
    }

    /** Sample key for the global backdrop. */
    object Global

    /** Sample key for an effect spec. */
    class Key(val spec: GlEffects.Spec)

    private var sampleTex = 0
    private var sampleFbo = 0
    private val slots = HashMap<Any, Slot>()
    private var anyPending = false
    private var sampleFailures = 0
    private var sampleRetryAt = 0L
    private var sampleDisabled = false

    /** Idle slots are deleted this long after their last use. */
    private const val IDLE_NANOS = 5_000_000_000L

    private const val SWEEP_NANOS = 1_000_000_000L
    private var sweptAt = 0L

    /** Cap on sample slots; a new key past it evicts the oldest idle slot. */
    private const val MAX_SLOTS = 16
    private const val SAMPLE = 8
    /**
     * 8 * 8 pixels * 4 bytes = 256 bytes, matching each PBO's size.
     */
    private val sampleBytes: ByteBuffer by lazy { BufferUtils.createByteBuffer(SAMPLE * SAMPLE * 4) }

    /** Failures before sampling is disabled; earlier ones retry after a growing delay. */
    private const val MAX_SAMPLE_FAILURES = 3
    private const val RETRY_NANOS = 5_000_000_000L

    private var syncChecked = false
    private var syncSupported = false

    private fun releaseSample() {
        // Fences are deleted before their buffers; clearing anyPending stops resolve from visiting
        // removed slots.
        if (sampleFbo != 0) GlFbo.delete(sampleFbo)
        if (sampleTex != 0) GL11.glDeleteTextures(sampleTex)
        for (slot in slots.values) {
            deleteFence(slot)
            GL15.glDeleteBuffers(slot.pbo)
        }
        slots.clear()
        anyPending = false
        sampleFbo = 0
        sampleTex = 0
    }

    private fun sweep(now: Long) {
        val iterator = slots.values.iterator()
        while (iterator.hasNext()) {
            val slot = iterator.next()
            // Pending slots survive the sweep because their PBO still has a read in flight.
            if (!slot.pending && now - slot.usedAt > IDLE_NANOS) {
                deleteFence(slot)
                GL15.glDeleteBuffers(slot.pbo)
                iterator.remove()
            }
        }
    }

    /** Evict the stalest IDLE slot; pending slots are never dropped (a fence is in flight). */
    private fun evictOldest() {
        var oldestKey: Any? = null
        var oldestAt = Long.MAX_VALUE
        for ((key, slot) in slots) {
            if (!slot.pending && slot.usedAt < oldestAt) {
                oldestAt = slot.usedAt
                oldestKey = key
            }
        }
        // Nothing is evicted when every slot is pending; sample then sees the cap still reached
        // and skips the key.
        val slot = slots.remove(oldestKey ?: return) ?: return
        deleteFence(slot)
        GL15.glDeleteBuffers(slot.pbo)
    }

    private fun syncSupported(): Boolean {
        if (!syncChecked) {
            syncChecked = true
            // Checked once; any failure to query capabilities counts as unsupported.
            syncSupported = runCatching { GL.getCapabilities().OpenGL32 }.getOrDefault(false)
        }
        return syncSupported
    }

    private fun ready(slot: Slot): Boolean {
        if (slot.fence == 0L) return true
        // A zero timeout polls without blocking. GL_WAIT_FAILED also counts as ready, so a slot
        // cannot stay pending forever.
        val status = GL32.glClientWaitSync(slot.fence, 0, 0L)
        return status == GL32.GL_ALREADY_SIGNALED || status == GL32.GL_CONDITION_SATISFIED ||
            status == GL32.GL_WAIT_FAILED
    }

    private fun deleteFence(slot: Slot) {
        if (slot.fence == 0L) return
        // The field is zeroed before deleting so a repeated call never deletes the same sync
        // twice.
        val fence = slot.fence
        slot.fence = 0L
        GL32.glDeleteSync(fence)
    }

    /** Publish every completed read. */
    fun resolve() {
        if (!anyPending) return

        // The pack buffer binding is saved on the first completed read and restored at the end.
        val frame = HostEvents.frame
        var still = false
        // -1 marks "not saved yet", since real bindings are never negative.
        var restorePack = -1
        try {
            for ((key, slot) in slots) {
                if (!slot.pending) continue
                // Only reads issued on an earlier frame whose fence has completed.
                if (slot.frame < frame && ready(slot)) {
                    slot.pending = false
                    deleteFence(slot)
                    if (restorePack < 0) restorePack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING)
                    GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, slot.pbo)
                    sampleBytes.clear()
                    GL15.glGetBufferSubData(GL21.GL_PIXEL_PACK_BUFFER, 0L, sampleBytes)
                    // RGBA bytes become opaque ARGB; the read alpha byte is ignored. Bytes 10 20
                    // 30 80 (hex) give 0xFF102030.
                    val color = IntArray(SAMPLE * SAMPLE) { i ->
                        val base = i * 4
                        (0xFF shl 24) or
                            ((sampleBytes[base].toInt() and 0xFF) shl 16) or
                            ((sampleBytes[base + 1].toInt() and 0xFF) shl 8) or
                            (sampleBytes[base + 2].toInt() and 0xFF)
                    }
                    // Route the colors by key type.
                    when (key) {
                        is Int -> PolyLiquidSamples.publish(key, color)
                        is BackdropSample.Region -> key.publish(color)
                        else -> BackdropSample.publish(color)
                    }
                } else {
                    still = true
                }
            }
            anyPending = still
        } catch (throwable: Throwable) {
            sampleFailed(throwable)
            // The finally block still restores the pack binding after this return.
            return
        } finally {
            if (restorePack >= 0) GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, restorePack)
        }
    }

    /**
     * Issue an average-tint read of [rect] from [fbo] for [key]. A new key allocates once,
     * evicting the stalest idle slot at the [MAX_SLOTS] cap. Pending slots are not written.
     * Failures retry after a delay and disable sampling after [MAX_SAMPLE_FAILURES].
     */
    fun sample(fbo: Int, rect: IntArray, flip: Boolean, key: Any) {
        // rect is x0, y0, x1, y1; an empty or inverted rect is skipped.
        if (sampleDisabled || !GlFbo.canBlit || rect[2] <= rect[0] || rect[3] <= rect[1]) return
        val now = System.nanoTime()
        // After a failure, calls are ignored until the retry time passes.
        if (now < sampleRetryAt) return
        // Pack state changed below; restored in finally.
        val restorePack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING)
        val restoreRowLength = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH)
        val restoreSkipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS)
        val restoreSkipPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS)
        val restoreAlignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT)
        try {
            if (sampleTex == 0) {
                sampleTex = GL11.glGenTextures()
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, sampleTex)
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR)
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR)
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, SAMPLE, SAMPLE, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null as ByteBuffer?)
                sampleFbo = GlFbo.gen()
                GlFbo.bind(GL30.GL_FRAMEBUFFER, sampleFbo)
                GlFbo.attachColor(sampleTex)
                check(GlFbo.status() == GL30.GL_FRAMEBUFFER_COMPLETE) { "tint sample framebuffer is incomplete" }
            }
            var slot = slots[key]
            if (slot == null) {
                if (slots.size >= MAX_SLOTS) evictOldest()
                // Eviction can fail when every slot is pending, so the key is dropped for this
                // call.
                if (slots.size >= MAX_SLOTS) return
                slot = Slot(GL15.glGenBuffers())
                slots[key] = slot
                GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, slot.pbo)
                GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, (SAMPLE * SAMPLE * 4).toLong(), GL15.GL_STREAM_READ)
            }
            // Stamped before the pending check, so a key still being requested is never swept as
            // idle.
            slot.usedAt = now
            if (slot.pending) return // its previous read is still in flight
            // Downsample the rect into the 8x8 sample texture; [flip] inverts the destination rows.
            GlFbo.bind(GL30.GL_READ_FRAMEBUFFER, fbo)
            GlFbo.bind(GL30.GL_DRAW_FRAMEBUFFER, sampleFbo)
            // With flip the destination runs from y=8 down to y=0, mirroring the rows; otherwise 0
            // to 8.
            val top = if (flip) SAMPLE else 0
            GlFbo.blit(rect[0], rect[1], rect[2], rect[3], 0, top, SAMPLE, SAMPLE - top, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR)
            // Read the 8x8 result into the slot's PBO without waiting for it.
            GlFbo.bind(GL30.GL_READ_FRAMEBUFFER, sampleFbo)
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, slot.pbo)
            // Tightly packed rows for the read.
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0)
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0)
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0)
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1)
            // With a pack buffer bound, the last argument is an offset into the PBO, so the call
            // returns without waiting for the pixels.
            GL11.glReadPixels(0, 0, SAMPLE, SAMPLE, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L)
            if (syncSupported()) slot.fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0)
            slot.pending = true
            slot.frame = HostEvents.frame
            anyPending = true
            // A success resets the count, so only consecutive failures lead to disabling.
            sampleFailures = 0
        } catch (throwable: Throwable) {
            sampleFailed(throwable)
        } finally {
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, restoreRowLength)
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, restoreSkipRows)
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, restoreSkipPixels)
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, restoreAlignment)
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, restorePack)
        }
    }

    private fun sampleFailed(cause: Throwable) {
        sampleFailures++
        // Release partially created resources before retrying or disabling.
        releaseSample()
        if (sampleFailures >= MAX_SAMPLE_FAILURES) {
            sampleDisabled = true
            LOG.warn("PolyCompose glass tint sampling is unavailable", cause)
        } else {
            // The delay grows with each failure: 5 s after the first, 10 s after the second; the
            // third disables sampling.
            sampleRetryAt = System.nanoTime() + RETRY_NANOS * sampleFailures
            LOG.warn("PolyCompose glass tint sampling failed; retrying later", cause)
        }
    }
}
