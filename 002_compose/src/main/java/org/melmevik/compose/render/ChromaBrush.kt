package org.melmevik.compose.render

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush

/** A brush that fills with the chroma [PolyColor] built from [base] and [speed], drawn by a [ChromaShader]. */
class ChromaBrush(val base: Int, val speed: Float) : ShaderBrush() {
    private val color = PolyColor(base, true, speed)
    fun argb() = color.argb

    override fun createShader(size: Size): Shader = Shader(ChromaShader(color))

    /**
     * Equality and hashCode use only base and speed, the two inputs of color.
     */
    override fun equals(other: Any?) = other is ChromaBrush && other.base == base && other.speed == speed
    override fun hashCode() = base * 31 + speed.hashCode()
    /**
     * toUInt keeps a high alpha byte from printing with a minus sign.
     */
    override fun toString() = "ChromaBrush(${base.toUInt().toString(16)}, $speed)"
}
