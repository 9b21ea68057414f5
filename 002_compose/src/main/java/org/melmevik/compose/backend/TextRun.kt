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
internal class TextRun(
    val start: Int,
    val end: Int,
    val font: PolyFont,
    val style: SpanStyle,
    val spanColor: Color = Color.Unspecified,
    val spanDecoration: TextDecoration? = null,
    val spanShadow: Shadow? = null,
    val skew: Float = 0f,
    val scaleX: Float = 1f,
    val letter: Float = 0f,
    val bold: Float = 0f,
    val placeholder: Placeholder? = null,
    /** Brush of the span, if any; [brushAlpha] is its alpha, NaN when unset. */
    val spanBrush: Brush? = null,
    val brushAlpha: Float = Float.NaN,
    val shift: Float = 0f,
) {
    /** Vertical metrics of [font]. */
    val metrics: PolyFont.Metrics get() = font.metrics

    /** The total extra advance per char (letter spacing plus bold); 0 = plain. */
    val tracking: Float get() = letter + bold
}
