package org.melmevik.compose.minecraft.canvas

import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import net.minecraft.unmapped.C_06196994
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL21
import org.lwjgl.opengl.GL30
import org.lwjgl.opengl.GL32
import org.lwjgl.system.MemoryUtil
import org.melmevik.compose.minecraft.platform.RenderThread
import org.melmevik.compose.minecraft.preview.McFrameHooks
import org.melmevik.compose.minecraft.render.GpuBackend
import org.melmevik.compose.minecraft.render.RenderTargetFbo
import org.melmevik.compose.minecraft.render.gl.GlFbo
import org.melmevik.compose.render.PolyBitmap

object OffscreenReadback {
    val unsupportedReason: String? by lazy {
        // Asynchronous GPU readback of a framebuffer into a pixel pack buffer, polled once per
        // frame until the copy is ready.
        if (GpuBackend.isVulkan) "Readback needs OpenGL before Minecraft 1.21.8, and a non-OpenGL backend is active" else null
    }

    fun isSupported(): Boolean = unsupportedReason == null

    // RGBA8 readback
    private const val BYTES_PER_PIXEL = 4

    // Upper bound on frames to wait for a readback before reading it anyway
    private const val MAX_WAIT_FRAMES = 8

    private class Pending(
        val pbo: Int,
        val fence: Long, // 0 when no sync object is available
        val width: Int,
        val height: Int,
        val future: CompletableFuture<PolyBitmap>,
    ) {
        var frames = 0
    }

    private val pending = mutableListOf<Pending>()

    private var pollHook: AutoCloseable? = null

    // Flip rows (GL rows are bottom-up unless topDown) and un-premultiply alpha
    private fun flipped(
        src: ByteBuffer,
        width: Int,
        height: Int,
        topDown: Boolean = false,
    ): PolyBitmap {
        val row = width * BYTES_PER_PIXEL
        val bytes = ByteArray(row * height)
        val view = src.duplicate() // leave the source buffer's position untouched
        for (y in 0 until height) {
            view.position(y * row)
            // GL row y goes to row height-1-y. With height 4, row 0 becomes row 3.
            view.get(bytes, (if (topDown) y else height - 1 - y) * row, row)
        }
        // Un-premultiply colour channels; fully transparent and opaque pixels stay as they are
        for (i in 0 until bytes.size step BYTES_PER_PIXEL) {
            val a = bytes[i + 3].toInt() and 0xff
            when (a) {
                255, 0 -> {}
                else -> for (c in 0..2) {
                    val v = bytes[i + c].toInt() and 0xff
                    // Rounded division. With v=64 and a=128, (16320+64)/128 = 128. The cap guards
                    // colour above alpha: v=200 and a=100 gives 510, stored as 255.
                    bytes[i + c] = ((v * 255 + a / 2) / a).coerceAtMost(255).toByte()
                }
            }
        }
        return PolyBitmap(width, height, bytes)
    }


    // Create a PBO and issue glReadPixels into it on the render thread; completion is polled each frame
    @JvmStatic
    fun read(target: C_06196994): CompletableFuture<PolyBitmap> {
        val future = CompletableFuture<PolyBitmap>()
        // Unsupported backends fail the future at once, without touching GL.
        unsupportedReason?.let { return future.apply { completeExceptionally(UnsupportedOperationException(it)) } }
        val start = Runnable {
            try {
                begin(target, future)
            } catch (t: Exception) {
                future.completeExceptionally(t)
            }
        }
        // GL calls must run on the render thread. Calls made there start inline; others are
        // queued.
        if (RenderThread.isCurrent) start.run() else RenderThread.execute(start)
        return future
    }

    private fun begin(target: C_06196994, future: CompletableFuture<PolyBitmap>) {
        // This can only be used for GL
        val fbo = RenderTargetFbo.getFboId(target)
        // Throws IllegalStateException, which read() turns into an exceptional future.
        check(fbo > 0) { "Offscreen target has no framebuffer" }

        val w = target.f_30707394
        val h = target.f_78498832
        // Save the read framebuffer and pack buffer bindings so they can be restored
        val previousRead = GlFbo.binding(GL30.GL_READ_FRAMEBUFFER)
        val previousPack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING)
        val pbo = GL15.glGenBuffers()
        var fence = 0L // or a real gl sync object
        try {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pbo)
            // Long arithmetic, because 32768*32768*4 = 4294967296 overflows Int.
            GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, w.toLong() * h * BYTES_PER_PIXEL, GL15.GL_STREAM_READ)
            GlFbo.bind(GL30.GL_READ_FRAMEBUFFER, fbo)
            // with a pack buffer bound this is a GPU copy, not CPU readback
            GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L)
            // fence syncs need OpenGL 3.2
            if (GL.getCapabilities().OpenGL32) {
                fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0)
            }
        } catch (t: Exception) {
            // On success the buffer is owned by its Pending entry and deleted in finish().
            GL15.glDeleteBuffers(pbo)
            throw t
        } finally {
            GlFbo.bind(GL30.GL_READ_FRAMEBUFFER, previousRead)
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, previousPack)
        }
        pending += Pending(pbo, fence, w, h, future)
        if (pollHook == null) pollHook = McFrameHooks.beforeUi { poll() }
    }

    private fun ready(entry: Pending): Boolean {
        if (entry.frames >= MAX_WAIT_FRAMES) return true // timed out: read anyway
        if (entry.fence == 0L) {
            // without a fence, wait two frames before reading
            return entry.frames >= 2
        }
        // A zero timeout makes this a non-blocking check. GL_WAIT_FAILED counts as ready, so the
        // entry does not sit until the frame limit.
        val status = GL32.glClientWaitSync(entry.fence, 0, 0L)
        return status == GL32.GL_ALREADY_SIGNALED || status == GL32.GL_CONDITION_SATISFIED || status == GL32.GL_WAIT_FAILED
    }

    private fun poll() {
        val previousPack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING)
        try {
            val iterator = pending.toList().iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                // Counted before ready(): the first poll sees 1, so a fenceless entry is read on
                // its second poll and any entry on its eighth at the latest.
                entry.frames++
                if (!ready(entry)) continue
                pending.remove(entry)
                finish(entry)
            }
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, previousPack)
        }
        // The hook is dropped when nothing is pending; the next begin() registers it again.
        if (pending.isEmpty()) {
            pollHook?.close()
            pollHook = null
        }
    }

    private fun finish(entry: Pending) {
        // Copy the pixel pack buffer into client memory
        val size = entry.width * entry.height * BYTES_PER_PIXEL
        val bytes = MemoryUtil.memAlloc(size)
        try {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, entry.pbo)
            GL15.glGetBufferSubData(GL21.GL_PIXEL_PACK_BUFFER, 0L, bytes)
            // flipped() copies into a fresh ByteArray, so the bitmap does not keep the native
            // buffer freed below.
            entry.future.complete(flipped(bytes, entry.width, entry.height, topDown = false))
        } catch (t: Exception) {
            entry.future.completeExceptionally(t)
        } finally {
            MemoryUtil.memFree(bytes)
            // The fence and buffer are deleted whether the read succeeded or failed.
            if (entry.fence != 0L) GL32.glDeleteSync(entry.fence)
            GL15.glDeleteBuffers(entry.pbo)
        }
    }
}
