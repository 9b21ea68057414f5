package org.melmevik.compose.minecraft.render

import androidx.compose.runtime.internal.StabilityInferred
import com.mojang.blaze3d.systems.RenderSystem
import net.minecraft.class_10865
import net.minecraft.class_10868
import net.minecraft.class_276

/**
 * Resolves the GL framebuffer (FBO) and color-texture ids behind a `class_276`. Off the GL backend
 * there are no such ids and these return `-1`.
 */
@StabilityInferred(parameters = 1)
internal object RenderTargetFbo {

    /**
     * The GL framebuffer id for [frameBuffer]'s color attachment, or `-1` if the device or its color
     * texture is not a GL one.
     */
    fun getFboId(frameBuffer: class_276): Int {
        val device = RenderSystem.getDevice()
        // Any non-GL device has no framebuffer ids.
        if (device !is class_10865) return -1
        val texture = frameBuffer.method_30277() as? class_10868 ?: return -1
        // Callers treat a result of 0 or below as no usable framebuffer (see
        // OffscreenTarget.resolve).
        return texture.method_68426(device.method_68401(), frameBuffer.method_30278())
    }

    /**
     * The GL color-attachment texture id for [frameBuffer], or -1 if its color texture is not a GL one.
     */
    fun getColorTexId(frameBuffer: class_276): Int =
        (frameBuffer.method_30277() as? class_10868)?.method_68427() ?: -1
}
