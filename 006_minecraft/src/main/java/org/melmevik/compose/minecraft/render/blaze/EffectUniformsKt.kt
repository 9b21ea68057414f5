@file:JvmName("EffectUniformsKt")

package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.buffers.GpuBuffer
import com.mojang.blaze3d.systems.RenderSystem
import org.lwjgl.system.MemoryStack
import java.nio.ByteBuffer

/** Copies [count] floats from [data] into a stack-allocated buffer, flipped for reading. */
@PublishedApi
internal fun floats(stack: MemoryStack, data: FloatArray, count: Int): ByteBuffer {
    // Takes count * 4 bytes from the stack, so 16 floats use 64 bytes; count must not exceed
    // data.size.
    val bytes = stack.malloc(count * Float.SIZE_BYTES)
    for (i in 0 until count) bytes.putFloat(data[i])
    // After flip, position is 0 and limit is the written length, so only count floats are read.
    return bytes.flip()
}

/**
 * Uploads [data]'s first [count] elements as a GPU uniform buffer with the given [usage] flags.
 * Callers own the returned buffer.
 */
internal inline fun uniformBuffer(
    data: FloatArray,
    count: Int,
    usage: Int = 128,
): GpuBuffer = MemoryStack.stackPush().use { stack ->
    val device = RenderSystem.getDevice()
    // The stack frame is popped when use returns, so createBuffer must consume the bytes before
    // then.
    device.createBuffer(
        { "PolyCompose effect uniforms" },
        usage,
        floats(stack, data, count),
    )
}
