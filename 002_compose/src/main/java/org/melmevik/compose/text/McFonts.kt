/*
 * Holds the Minecraft font names and its 8-unit cell geometry, and scales that geometry to a
 * PolyFont's size. scale divides the font size by the cell, and metrics and width multiply by that
 * factor, with width measured through McFontQueue. Source is the Font that font families list
 * under the two Minecraft names. A Shadow with an unspecified color and the marker blur radius
 * selects the Minecraft shadow style.
 */
package org.melmevik.compose.text

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import org.melmevik.compose.mc.McFontQueue
import org.melmevik.compose.render.PolyFont

object McFonts {
    const val REGULAR = "polycompose:minecraft"

    const val BOLD = "polycompose:minecraft-bold"

    const val CELL = 8f

    const val ASCENT = 7f

    const val SHADOW_MARK = -8f

    fun isMinecraft(name: String): Boolean = name == REGULAR || name == BOLD

    private const val DESCENT = 2f
    private const val STRIKEOUT = 3.5f
    private const val ALPHA = -0x1000000
    private const val SHADOW_RGB = 0xFCFCFC

    /**
     * A 16-unit font gives scale 2, so metrics reports an ascent of -14, a descent of 4 and a
     * strikeout position of -7.
     */
    fun scale(font: PolyFont): Float = font.size / CELL

    fun width(font: PolyFont, text: String): Float {
        val s = scale(font)
        // Bold text with no § codes gets a §l prefix so that its width is measured as bold. Any
        // text that already contains § codes is measured as given.
        return if (font.name == BOLD && '§' !in text) McFontQueue.measureTextWidth("§l$text", s, false)
        else McFontQueue.measureTextWidth(text, s, true)
    }

    fun metrics(font: PolyFont): PolyFont.Metrics {
        val s = scale(font)
        return PolyFont.Metrics(
            ascent = -ASCENT * s,
            descent = DESCENT * s,
            leading = 0f,
            underlinePosition = s,
            underlineThickness = s,
            strikeoutPosition = -STRIKEOUT * s,
            strikeoutThickness = s,
        )
    }

    /**
     * Two Sources are equal when their key and weight are equal, even if they are separate
     * instances.
     */
    internal class Source(val key: String, override val weight: FontWeight) : Font {
        override val style: FontStyle get() = FontStyle.Normal
        override fun equals(other: Any?): Boolean =
            other is Source && other.key == key && other.weight == weight
        override fun hashCode(): Int = key.hashCode() * 31 + weight.hashCode()
        override fun toString(): String = "MinecraftFont($key)"
    }

    // A shadow with an unspecified color and the marker blur radius requests Minecraft-style shadow rendering.
    fun isShadow(shadow: Shadow?): Boolean =
        shadow != null && shadow.color == Color.Unspecified && shadow.blurRadius == SHADOW_MARK

    // Keeps the alpha and darkens each color channel to a quarter.
    fun shadowArgb(argb: Int): Int = argb and ALPHA or ((argb and SHADOW_RGB) ushr 2)
}
