package org.melmevik.compose.backend

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.TextDecoration
import org.melmevik.compose.render.PolyFont

/** One contiguous span of text from [start] to [end] with its resolved font and style. [shift] is
 *  the per-span baseline-shift delta. */
class TextRun(
    val start: Int,
    val end: Int,
    val font: PolyFont,
    val style: SpanStyle,
    color: Color = Color.Unspecified,
    decoration: TextDecoration? = null,
    shadow: Shadow? = null,
    skewX: Float = 0f,
    val scaleX: Float = 1f,
    tracking: Float = 0f,
    fauxBoldWidth: Float = 0f,
    val placeholder: Placeholder? = null,
    /** Brush of the span, if any; [brushAlpha] is its alpha, NaN when unset. */
    brush: Brush? = null,
    val brushAlpha: Float = Float.NaN,
    val shift: Float = 0f,
) {
    val spanColor: Color = color
    val spanDecoration: TextDecoration? = decoration
    val spanShadow: Shadow? = shadow
    val skew: Float = skewX
    /** Letter spacing per char. */
    val letter: Float = tracking
    /** Faux-bold width; 0 = none. */
    val bold: Float = fauxBoldWidth
    val spanBrush: Brush? = brush

    /** Vertical metrics of [font]. */
    val metrics: PolyFont.Metrics get() = font.metrics

    /** The total extra advance per char (letter spacing plus bold); 0 = plain. */
    val tracking: Float get() = letter + bold
}
