/*
 * Draws a one-line preview strip just above a keyboard rectangle: a bordered rounded panel, then
 * the field text or hint, an optional selection highlight and a caret. Every length is a constant
 * multiplied by unit, and the four Paint objects are built once and reused on every draw call.
 * Text is drawn in a clipped, translated canvas state whose horizontal scroll keeps the caret in
 * view.
 */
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
import org.melmevik.compose.text.minecraftFontFamily
import org.melmevik.compose.text.minecraftFontSize

/**
 * Renders a strip just above the on-screen keyboard so the player can see
 * what they are typing: the focused field's text (or its hint), selection
 * and caret.
 *
 * Display-only: it draws with `Paint` on a [Canvas] and takes no input.
 */
public class KeyboardPreview {

    /**
     * Density is 1 because sizes are already scaled through minecraftFontSize(unit); the measurer
     * is built on first use.
     */
    private val measurer: TextMeasurer by lazy {
        TextMeasurer(PolyText.createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr)
    }

    private val panel = Paint().apply { color = Color(0f, 0f, 0f, PANEL_ALPHA) }
    private val border = Paint().apply { color = Color(1f, 1f, 1f, BORDER_ALPHA) }
    private val caret = Paint().apply { color = Color.White }
    private val highlight = Paint().apply { color = Color(1f, 1f, 1f, HIGHLIGHT_ALPHA) }

    public fun draw(canvas: Canvas, keyboard: Rect, unit: Float, field: FieldPreview) {
        // With unit 2 and keyboard.top 100, the panel is 36 tall, bottom is 92 and top is 56.
        val height = PANEL_HEIGHT * unit
        val bottom = keyboard.top - GAP * unit
        val top = bottom - height
        // No room above the keyboard: skip drawing.
        if (top < 0f) return

        val left = keyboard.left
        val right = keyboard.right
        // The border is one unit larger on every side and painted first, so the panel covers it
        // and only a thin outline remains.
        canvas.drawRoundRect(
            left - unit, top - unit, right + unit, bottom + unit,
            RADIUS * unit + unit, RADIUS * unit + unit, border
        )
        canvas.drawRoundRect(
            left, top, right, bottom,
            RADIUS * unit, RADIUS * unit, panel
        )

        val pad = PADDING * unit
        val innerLeft = left + pad
        val innerRight = right - pad
        val width = innerRight - innerLeft
        if (width <= 0f) return

        // Masking emits one character per typed character, so selection indices still line up with
        // shown.
        val shown = if (field.password) MASK.toString().repeat(field.text.length) else field.text
        val showingHint = shown.isEmpty()
        val label = if (showingHint) field.hint.orEmpty() else shown

        val measured = if (label.isEmpty()) null else measure(label, unit, if (showingHint) HINT_ALPHA else 1f)
        // With no text to measure, the font size stands in for the line height, so the caret still
        // gets a height.
        val textHeight = measured?.size?.height?.toFloat() ?: minecraftFontSize(unit).value
        val textTop = top + (height - textHeight) / 2f

        // No selection under the hint; the caret then sits at the start.
        val selection = if (showingHint) null else field.selection
        // The caret follows the selection end, clamped to the shown text; with no selection it
        // sits after the last character.
        val caretIndex = selection?.end?.coerceIn(0, shown.length) ?: shown.length
        val caretX = if (!showingHint && measured != null) measured.getHorizontalPosition(caretIndex, true) else 0f
        val textWidth = measured?.size?.width?.toFloat() ?: 0f
        // The caret is at least one pixel wide; with a strip 100 wide, text 150 wide, caretX 140
        // and caret width 2, scroll is 42, inside 0..52.
        val caretWidth = maxOf(unit, 1f)

        // Scroll so the caret stays visible when the text is wider than the strip.
        val scroll = if (showingHint || textWidth + caretWidth <= width) 0f
            else (caretX + caretWidth - width).coerceIn(0f, textWidth + caretWidth - width)

        // save and restore bracket the clip and translate, so later drawing on this canvas is
        // unaffected.
        canvas.save()
        canvas.clipRect(innerLeft, top, innerRight, bottom, ClipOp.Intersect)
        canvas.translate(innerLeft - scroll, textTop)

        if (selection != null && !selection.collapsed && measured != null) {
            // min and max order the ends of a backward selection, and clamping keeps indices
            // within the shown text.
            val startX = measured.getHorizontalPosition(selection.min.coerceIn(0, shown.length), true)
            val endX = measured.getHorizontalPosition(selection.max.coerceIn(0, shown.length), true)
            canvas.drawRect(minOf(startX, endX), 0f, maxOf(startX, endX), textHeight, highlight)
        }

        if (measured != null) TextPainter.paint(canvas, measured)
        // Drawn after the text so the caret stays on top.
        canvas.drawRect(caretX, 0f, caretX + caretWidth, textHeight, caret)

        canvas.restore()
    }

    /**
     * Measures one unwrapped line, clipped rather than ellipsized, in the Minecraft font at the
     * given alpha.
     */
    private fun measure(text: String, unit: Float, alpha: Float): TextLayoutResult = measurer.measure(
        text = text,
        style = TextStyle(color = Color.White.copy(alpha = alpha), fontSize = minecraftFontSize(unit), fontFamily = minecraftFontFamily),
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1
    )

    /**
     * Sizes are in multiples of unit; alphas are colour channel values from 0 to 1.
     */
    public companion object {
        const val PANEL_HEIGHT = 18f
        const val GAP = 4f
        private const val RADIUS = 4f
        private const val PADDING = 6f
        private const val PANEL_ALPHA = 0.72f
        private const val BORDER_ALPHA = 0.18f
        private const val HIGHLIGHT_ALPHA = 0.3f
        private const val HINT_ALPHA = 0.45f
        private const val MASK = '*'
    }
}
