package org.melmevik.compose.minecraft.compat.controlify

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextPainter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import org.melmevik.compose.backend.PolyText
import org.melmevik.compose.text.MinecraftFontFamily
import org.melmevik.compose.text.minecraftFontSize

/**
 * Draws a small text-field box just above the on-screen keyboard, mirroring the focused field
 * described by a [FieldPreview]: its text (masked for password fields), a dimmed placeholder when
 * empty, the selection highlight and the caret.
 */
internal class KeyboardPreview {

    /** A persistent [TextMeasurer] anchored to the bundled Minecraft font. */
    private val measurer: TextMeasurer by lazy {
        // With Density(1f), one sp equals one pixel, so the font size passed to measure is used
        // directly as the text height.
        TextMeasurer(PolyText.createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr)
    }

    private val panel = Paint().apply { color = Color(0f, 0f, 0f, PANEL_ALPHA) }
    private val border = Paint().apply { color = Color(1f, 1f, 1f, BORDER_ALPHA) }
    private val caret = Paint().apply { color = Color.White }
    private val highlight = Paint().apply { color = Color(1f, 1f, 1f, HIGHLIGHT_ALPHA) }

    /**
     * Draws the preview of [field] above [keyboard]. [unit] scales the GUI-px sizes below.
     */
    fun draw(canvas: Canvas, keyboard: Rect, unit: Float, field: FieldPreview) {
        // For example, at unit 2 the box is 36 px tall and its bottom sits 8 px above the
        // keyboard's top edge.
        val boxH = PANEL_HEIGHT * unit
        val bottom = keyboard.top - GAP * unit
        val top = bottom - boxH
        // Not enough room above the keyboard (tiny window or a huge keyboard) — skip rather than
        // draw the box off-screen.
        if (top < 0f) return

        val left = keyboard.left
        val right = keyboard.right
        val radius = RADIUS * unit
        // The border is drawn one unit larger on every side and under the panel, so only a
        // one-unit rim shows; its radius grows by the same unit to keep the corners concentric.
        canvas.drawRoundRect(left - unit, top - unit, right + unit, bottom + unit, radius + unit, radius + unit, border)
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, panel)

        val padding = PADDING * unit
        val clipLeft = left + padding
        val clipRight = right - padding
        val innerW = clipRight - clipLeft
        // Padding on both sides can exceed a very narrow keyboard's width, leaving no room for
        // text.
        if (innerW <= 0f) return

        // Password fields show a full-length mask instead of their text.
        val masked = if (field.password) MASK.toString().repeat(field.text.length) else field.text
        // An empty focused field still shows its placeholder — dimmed — and the caret sits at the
        // start of it.
        val showHint = masked.isEmpty()
        val display = if (showHint) field.hint.orEmpty() else masked
        // A field with no text and no placeholder has nothing to lay out.
        val result = if (display.isEmpty()) null else measure(display, unit, if (showHint) HINT_ALPHA else 1f)
        // With nothing laid out, the font size stands in for the line height so the caret still
        // has height.
        val textH = result?.size?.height?.toFloat() ?: minecraftFontSize(unit).value
        val textTop = top + (boxH - textH) / 2f

        // The caret tracks the cursor; no selection info means the caret sits at the end.
        val selection = if (showHint) null else field.selection
        val caretIndex = selection?.end?.coerceIn(0, masked.length) ?: masked.length
        // While the placeholder shows, the caret is pinned before it.
        val caretX = if (showHint || result == null) 0f else result.getHorizontalPosition(caretIndex, true)
        val textW = result?.size?.width?.toFloat() ?: 0f

        // Slide the text (and caret with it) left once it outgrows the box so the caret stays in
        // view.
        val caretW = maxOf(unit, 1f)
        // For example, with innerW 100, textW 150, caretW 2 and the caret at the end (150), scroll
        // is 52, which is also the clamp maximum, so the caret lands on the right edge.
        val scroll = when {
            showHint || (textW + caretW) <= innerW -> 0f
            else -> (caretX + caretW - innerW).coerceIn(0f, textW + caretW - innerW)
        }

        canvas.save()
        canvas.clipRect(clipLeft, top, clipRight, bottom, ClipOp.Intersect)
        // Selection, text and caret share this frame: the origin is the clip's left edge shifted
        // left by scroll.
        canvas.translate(clipLeft - scroll, textTop)
        // The highlight goes down before the text so glyphs paint over it. The mask has the same
        // length as the text, so selection indices apply unchanged; they are clamped in case they
        // exceed the length.
        if (selection != null && !selection.collapsed && result != null) {
            val s = result.getHorizontalPosition(selection.min.coerceIn(0, masked.length), true)
            val e = result.getHorizontalPosition(selection.max.coerceIn(0, masked.length), true)
            canvas.drawRect(minOf(s, e), 0f, maxOf(s, e), textH, highlight)
        }
        if (result != null) TextPainter.paint(canvas, result)
        canvas.drawRect(caretX, 0f, caretX + caretW, textH, caret)
        // Restoring undoes both the clip and the translate.
        canvas.restore()
    }

    private fun measure(text: String, unit: Float, alpha: Float): TextLayoutResult =
        measurer.measure(
            text,
            style = TextStyle(
                color = Color.White.copy(alpha = alpha),
                fontSize = minecraftFontSize(unit),
                fontFamily = MinecraftFontFamily,
            ),
            softWrap = false,
            maxLines = 1,
            overflow = TextOverflow.Clip,
        )

    companion object {
        /** Box height in GUI px. */
        const val PANEL_HEIGHT = 18f

        /** GUI px between the box and the keyboard's top edge. */
        const val GAP = 4f

        private const val RADIUS = 4f
        private const val PADDING = 6f
        private const val PANEL_ALPHA = 0.72f
        private const val BORDER_ALPHA = 0.18f
        private const val HINT_ALPHA = 0.45f
        private const val HIGHLIGHT_ALPHA = 0.3f
        private const val MASK = '*' // used when the focused field is a password box
    }
}
