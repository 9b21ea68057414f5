package org.melmevik.compose.backend

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import org.melmevik.compose.render.FontManager

/**
 * A Compose [Font] whose bytes are registered with `FontManager` under [key].
 */
class PolyFontSource internal constructor(
    val key: String,
    private val bytes: () -> ByteArray,
    override val weight: FontWeight,
    override val style: FontStyle,
) : Font {
    /** Registers the bytes unless a font is already registered under [key]. */
    internal fun register(): LoadedFace {
        // Registration is keyed by key alone, so later sources sharing a key reuse the first bytes
        // and never call their own loader.
        if (FontManager.fontData(key) == null) {
            FontManager.register(key, bytes())
        }
        // Only FontStyle.Italic sets the italic flag; every other style counts as upright.
        return LoadedFace(key, weight.weight, style == FontStyle.Italic)
    }

    /**
     * The bytes loader is not compared, so sources with the same key, weight and style are equal
     * even if they load different data.
     */
    override fun equals(other: Any?): Boolean =
        other is PolyFontSource && other.key == key && other.weight == weight && other.style == style

    override fun hashCode(): Int = 31 * (31 * key.hashCode() + weight.hashCode()) + style.hashCode()

    override fun toString(): String = "PolyFontSource($key, $weight, $style)"
}
