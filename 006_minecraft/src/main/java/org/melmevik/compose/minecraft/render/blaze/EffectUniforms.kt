package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.buffers.GpuBuffer

/** Uploads effect uniform data as a GPU buffer. */
internal interface EffectUniforms {
    /** [count] floats from [data] as a GPU uniform buffer. */
    fun buffer(data: FloatArray, count: Int): GpuBuffer
}
