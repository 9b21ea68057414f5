/*
 * Draws one string, with an optional offset shadow, at the node's padded origin. Setters that
 * change size mark the measurement dirty, and every setter reports a layout change. measureContent
 * recomputes the intrinsic size only when the node is dirty or FontManager.revision has moved.
 * Chroma colors are drawn through a live callback; other colors go straight to the context.
 */
package org.melmevik.compose.node

import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyFont
import org.melmevik.compose.render.RenderContext

class TextNode : PolyNode() {
    var text: String = ""
        set(value) { if (field != value) { field = value; measureDirty = true; layoutChanged() } }
    var color: PolyColor = PolyColor.WHITE
        set(value) { if (field != value) { field = value; layoutChanged() } }
    var fontSize: Float = 12f
        set(value) { if (field != value) { field = value; measureDirty = true; layoutChanged() } }
    var shadow: Boolean = false
        set(value) { if (field != value) { field = value; layoutChanged() } }
    var shadowColor: PolyColor = PolyColor(0x80000000.toInt())
        set(value) { if (field != value) { field = value; layoutChanged() } }
    var shadowOffset: Float = 1f
        set(value) { if (field != value) { field = value; layoutChanged() } }
    var fontName: String? = null
        set(value) { if (field != value) { field = value; measureDirty = true; layoutChanged() } }

    private var measureDirty = true
    /**
     * The FontManager revision used by the last measurement; any difference triggers a remeasure.
     */
    private var measuredFonts = -1

    /**
     * Always tracked, so attach never adds it to the untracked count.
     */
    override val tracksChanges: Boolean get() = true

    private var cachedFont: PolyFont? = null

    private fun font(): PolyFont {
        // A null name falls back to a fixed key; the cached font is reused only when both name and
        // size match.
        val name = fontName ?: "__default__"
        val c = cachedFont
        if (c != null && c.name == name && c.size == fontSize) return c
        val f = PolyFont(name, fontSize)
        cachedFont = f
        return f
    }

    override fun measureContent() {
        if (measureDirty || measuredFonts != FontManager.revision) remeasure()
    }

    fun remeasure() {
        measureDirty = false
        measuredFonts = FontManager.revision
        val font = font()
        intrinsicWidth = font.measureTextWidth(text)
        val fm = font.metrics
        // Height spans ascent to descent; for example, ascent -9 and descent 3 give 12.
        intrinsicHeight = fm.descent - fm.ascent
    }

    override fun renderContent(ctx: RenderContext) {
        val font = font()
        val pad = style.padding
        val px = x + pad.left
        // Subtracting the negative ascent puts the text top at the padded edge: y=0, pad.top=2 and
        // ascent -9 give a baseline of 11.
        val baseline = y + pad.top - font.metrics.ascent
        val c = color
        val sc = shadowColor
        val sh = shadow
        // Values are copied now for the live callback, which skips zero-alpha colors and empty
        // text.
        if (c.chroma || (sh && sc.chroma)) {
            val t = text
            val off = shadowOffset
            ctx.renderer.live { r ->
                if (sh && sc.alpha != 0 && t.isNotEmpty()) r.text(t, px + off, baseline + off, sc.argb, font)
                if (c.alpha != 0 && t.isNotEmpty()) r.text(t, px, baseline, c.argb, font)
            }
            return
        }
        // The shadow is drawn before the text so the text lands on top.
        if (shadow) ctx.text(text, px + shadowOffset, baseline + shadowOffset, shadowColor, font)
        ctx.text(text, px, baseline, color, font)
    }
}
