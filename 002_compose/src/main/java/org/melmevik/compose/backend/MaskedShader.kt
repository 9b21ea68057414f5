/*
 * Shader that combines the source shader's color with the gradient's color at each point using
 * DstIn blending. prepare() readies only the source.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.platform.PlatformShader
import org.melmevik.compose.render.PolyFade

internal class MaskedShader(
    val color: GradientShader,
    val mask: PolyFade,
    val source: PlatformShader
) : PolyShader() {

    override fun prepare() = prepareShader(source)

    override fun color(x: Float, y: Float): Int =
        blendArgb(shaderColor(source, x, y), color.color(x, y), BlendMode.DstIn)
}
