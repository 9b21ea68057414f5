/*
 * Blends two shaders per pixel: prepare readies both inputs, then color samples each at the point
 * and combines them with mode.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.platform.PlatformShader

/** [src] blended onto [dst] with [mode]. */
internal class CompositeShader(
    private val dst: PlatformShader,
    private val src: PlatformShader,
    private val mode: BlendMode
) : PolyShader() {
    override fun prepare() {
        prepareShader(dst)
        prepareShader(src)
    }

    /**
     * Source comes first in the blendArgb call, destination second.
     */
    override fun color(x: Float, y: Float) =
        blendArgb(shaderColor(src, x, y), shaderColor(dst, x, y), mode)
}
