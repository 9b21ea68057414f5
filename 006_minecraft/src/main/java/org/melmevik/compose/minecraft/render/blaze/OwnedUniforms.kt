package org.melmevik.compose.minecraft.render.blaze

import androidx.compose.runtime.internal.StabilityInferred
import com.mojang.blaze3d.buffers.GpuBuffer

// Uniform provider that owns the buffers it creates: each one is allocated fresh and kept until close().
@StabilityInferred(parameters = 0)
internal class OwnedUniforms : EffectUniforms {
    private val owned = ArrayList<GpuBuffer>()

    /**
     * Every call allocates a new buffer, and none is freed before close().
     */
    override fun buffer(data: FloatArray, count: Int): GpuBuffer = uniformBuffer(data, count).also { owned += it }

    // Close every buffer created by this provider.
    fun close() {
        owned.forEach { it.close() }
        // Clearing the list stops a second close() from closing the same buffers again.
        owned.clear()
    }
}
