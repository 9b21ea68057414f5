/*
 * Hands out uniform buffers by call position: the nth buffer call after rewind uses slot n.
 * Callers must therefore repeat the same order and sizes each pass for slots to match.
 */
package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.buffers.GpuBuffer
import com.mojang.blaze3d.systems.RenderSystem
import org.lwjgl.system.MemoryStack

/**
 * [EffectUniforms] that keeps one uniform buffer per [buffer] call since the
 * last [rewind]. A slot whose data is unchanged is reused as is; changed data is
 * written into the existing buffer, and the buffer is recreated if that fails.
 */
internal class UniformSlots : EffectUniforms {
    /**
     * buffers and contents are parallel lists; contents[i] is a copy of the floats last written to
     * buffers[i].
     */
    private val buffers = ArrayList<GpuBuffer>()
    private val contents = ArrayList<FloatArray>()
    private var next = 0

    override fun buffer(data: FloatArray, count: Int): GpuBuffer {
        val i = next++
        if (i < buffers.size) {
            val old = contents[i]
            val buf = buffers[i]
            // A closed buffer or a different count skips straight to recreation.
            if (!buf.isClosed && old.size == count) {
                if (sameFloats(old, data, count)) return buf
                if (write(buf, data, count)) {
                    // The cached copy is updated only after a successful write, so it always
                    // matches the data the GPU buffer holds.
                    data.copyInto(old, 0, 0, count)
                    return buf
                }
            }
            buf.close()
            buffers[i] = uniformBuffer(data, count, WRITABLE)
            contents[i] = data.copyOf(count)
            return buffers[i]
        }
        val buffer = uniformBuffer(data, count, WRITABLE)
        buffers.add(buffer)
        contents.add(data.copyOf(count))
        return buffer
    }

    /**
     * Any exception counts as failure, and the caller then recreates the slot.
     */
    private fun write(buf: GpuBuffer, data: FloatArray, count: Int): Boolean =
        try {
            MemoryStack.stackPush().use { stack ->
                RenderSystem.getDevice().createCommandEncoder()
                    .writeToBuffer(buf.slice(), floats(stack, data, count))
            }
            true
        } catch (e: Exception) {
            false
        }

    /**
     * Keeps the buffers so the next pass can reuse them; release closes them.
     */
    fun rewind() { next = 0 }

    fun release() {
        for (b in buffers) b.close()
        buffers.clear()
        contents.clear()
        next = 0
    }

    /**
     * Compares only the first n floats, so both arrays need at least n elements.
     */
    private fun sameFloats(a: FloatArray, b: FloatArray, n: Int): Boolean {
        for (i in 0 until n) if (a[i] != b[i]) return false
        return true
    }

    private companion object {
        const val WRITABLE = 136
    }
}
