/*
 * Text node whose setters ignore equal values and report a layout change. Changes to text, size or
 * font name also mark the bounds dirty. measureContent remeasures only when the bounds are dirty
 * or FontManager.revision has moved. renderContent paints at the baseline with an optional shadow,
 * using a live block whenever a used colour has chroma.
 */
package org.melmevik.compose.node

import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyFont
import org.melmevik.compose.render.RenderContext

/**
 * A text element.
 *
 * [measureContent] sets [intrinsicWidth]/[intrinsicHeight] to the text's measured size from
 * the font.
 */
public class TextNode : PolyNode() {
    public var text: String = ""
        set(value) {
            if (field == value) return
            field = value
            textBoundsDirty = true
            layoutChanged()
        }

    public var color: PolyColor = PolyColor.WHITE
        set(value) {
            if (field == value) return
            field = value
            // Colour does not affect measured size, so the bounds stay clean.
            layoutChanged()
        }
    public var fontSize: Float = 12f
        set(value) {
            if (field == value) return
            field = value
            textBoundsDirty = true
            layoutChanged()
        }
    public var shadow: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            layoutChanged()
        }
    public var shadowColor: PolyColor = PolyColor(0x80000000.toInt())
        set(value) {
            if (field == value) return
            field = value
            layoutChanged()
        }
    public var shadowOffset: Float = 1f
        set(value) {
            if (field == value) return
            field = value
            layoutChanged()
        }

    public var fontName: String? = null
        set(value) {
            if (field == value) return
            field = value
            textBoundsDirty = true
            layoutChanged()
        }

    override val tracksChanges: Boolean get() = true

    private var textBoundsDirty: Boolean = true
    /**
     * FontManager.revision seen at the last measure; a newer revision forces a remeasure even when
     * the bounds are clean.
     */
    private var measuredFonts: Int = -1

    private var cachedFont: PolyFont? = null
    /**
     * The cached font is reused while its name and size match; a null fontName looks up the
     * "__default__" name. Changing fontSize from 12 to 14 builds a new PolyFont.
     */
    private fun font(): PolyFont {
        val name = fontName ?: "__default__"
        cachedFont?.let { if (it.name == name && it.size == fontSize) return it }
        return PolyFont(name, fontSize).also { cachedFont = it }
    }

    override fun measureContent() {
        if (!textBoundsDirty && measuredFonts == FontManager.revision) return
        remeasure()
    }

    /**
     * Measures unconditionally and clears both staleness checks. With an ascent of -9 and a
     * descent of 3, intrinsicHeight is 12.
     */
    public fun remeasure() {
        textBoundsDirty = false
        measuredFonts = FontManager.revision
        val font = font()
        intrinsicWidth = font.measureTextWidth(text)
        val m = font.getMetrics()
        intrinsicHeight = m.descent - m.ascent
    }

    override fun renderContent(ctx: RenderContext) {
        val font = font()
        val left = x + style.padding.left
        val top = y + style.padding.top
        // Text paints from its baseline, not its box top: `top` is the ascent line.
        val baseline = top - font.getMetrics().ascent
        val c = color
        val sc = shadowColor
        val sh = shadow
        // When neither the text colour nor the enabled shadow colour has chroma, drawing goes
        // straight through ctx. The shadow is drawn first so the text paints over it.
        if (!c.chroma && (!sh || !sc.chroma)) {
            if (sh) ctx.text(text, left + shadowOffset, baseline + shadowOffset, sc, font)
            ctx.text(text, left, baseline, c, font)
            return
        }
        val t = text
        val off = shadowOffset
        // Text and offset are copied into locals for the deferred block, which skips zero-alpha
        // colours and empty text.
        ctx.renderer.live { r ->
            if (sh && sc.alpha != 0 && t.isNotEmpty()) r.text(t, left + off, baseline + off, sc.argb, font)
            if (c.alpha != 0 && t.isNotEmpty()) r.text(t, left, baseline, c.argb, font)
        }
    }
}
