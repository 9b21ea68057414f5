/*
 * Measures and draws text through McFontQueue and the renderer, caching the measured size until
 * the text, scale, literal flag or FontManager revision changes. Static text requests layout as
 * soon as it changes, while text from textProvider is pulled inside measureContent on each pass
 * instead. Rendering takes one of three paths: live drawing for chroma text without an outline, a
 * live rect padded for the outline when either color is chroma, or a direct draw otherwise.
 */
package org.melmevik.compose.node

import androidx.compose.runtime.internal.StabilityInferred
import org.melmevik.compose.mc.McFontQueue
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.RenderContext

@StabilityInferred(parameters = 0)
class McTextNode : PolyNode() {
    private var currentText: String = ""

    var text: String
        get() = currentText
        set(value) {
            if (currentText != value) {
                currentText = value
                markMeasureDirty()
            }
        }

    var color: PolyColor = PolyColor.WHITE

    /** minecraft text shadow */
    var shadow = true

    var scale = 1f
        set(value) {
            if (field != value) {
                field = value
                markMeasureDirty()
            }
        }

    /** outline color, null for none */
    var outlineColor: PolyColor? = null

    var textProvider: (() -> String)? = null
        set(value) {
            // liveChanged fires only when the provider switches between null and non-null, not
            // when one provider replaces another.
            val wasLive = field != null
            field = value
            if (wasLive != (value != null)) liveChanged()
        }

    var literal = false
        set(value) {
            if (field != value) {
                field = value
                markMeasureDirty()
            }
        }

    override val hasLiveContent get() = textProvider != null

    override val tracksChanges get() = true

    /** FontManager revision the cached measurement belongs to */
    private var measuredFonts = -1

    /** whether the text must be measured again */
    private var measureDirty = true

    private fun markMeasureDirty() {
        measureDirty = true
        // live text is measured again on each pass by measureContent
        if (textProvider == null) layoutChanged()
    }

    override fun measureContent() {
        // pull the latest live text, then remeasure if it or the fonts changed
        textProvider?.let {
            // The provider is called once per measure pass, and an unchanged result leaves the
            // cache alone.
            val next = it()
            if (currentText != next) {
                currentText = next
                measureDirty = true
            }
        }
        // Measuring is skipped when nothing marked the text dirty and FontManager still has the
        // revision the cache was taken at.
        if (!measureDirty && measuredFonts == FontManager.revision) return
        remeasure()
        // contentRevision is bumped only after an actual remeasure, not on passes that hit the
        // cache.
        contentRevision++
    }

    fun remeasure() {
        measuredFonts = FontManager.revision
        measureDirty = false
        val t = currentText
        // Multi-line text takes the widest line as its width and a block height for the line
        // count, so "ab\ncd" is measured as two lines.
        if ('\n' in t || '\r' in t) {
            val lines = t.lines()
            intrinsicWidth = lines.maxOf { McFontQueue.measureTextWidth(it, scale, literal) }
            intrinsicHeight = McFontQueue.measureBlockHeight(lines.size, scale)
        } else {
            intrinsicWidth = McFontQueue.measureTextWidth(t, scale, literal)
            intrinsicHeight = McFontQueue.measureBlockHeight(1, scale)
        }
    }

    override fun renderContent(ctx: RenderContext) {
        val c = color
        val outline = outlineColor
        val lit = literal
        val insets = style.padding
        val x = x + insets.left
        val y = y + insets.top
        // The color lambda reads argb from the captured color each time the live text is drawn.
        if (c.chroma && outline == null) {
            ctx.mcTextLive(text, x, y, { c.argb }, shadow, scale, lit)
        } else if (outline != null && (c.chroma || outline.chroma)) {
            val t = text
            if (t.isEmpty()) return
            // the outline draws outside the measured box: grow the live rect to hold it
            val px = x
            val py = y
            val sh = shadow
            val sc = scale
            // The outline margin scales with the text, so at scale 2 the live rect grows by 8 on
            // every side.
            val pad = 4f * sc
            ctx.renderer.live(
                px - pad, py - pad,
                intrinsicWidth.coerceAtLeast(0f) + pad * 2f,
                intrinsicHeight.coerceAtLeast(0f) + pad * 2f,
                { c.argb * 31 + outline.argb },
            ) { draw(it, t, px, py, c, outline, sh, sc, lit) }
        } else {
            draw(ctx.renderer, text, x, y, c, outline, shadow, scale, lit)
        }
    }

    /**
     * Outline mode ignores the shadow flag, which is passed on only when there is no outline.
     */
    private fun draw(
        renderer: PolyRenderer,
        text: String,
        x: Float, y: Float,
        color: PolyColor, outline: PolyColor?, shadow: Boolean, scale: Float, literal: Boolean,
    ) {
        if (text.isEmpty()) return
        if (outline != null) {
            renderer.mcTextOutline(text, x, y, color.argb, outline.argb, scale, literal)
        } else {
            renderer.mcText(text, x, y, color.argb, shadow, scale, literal)
        }
    }
}
