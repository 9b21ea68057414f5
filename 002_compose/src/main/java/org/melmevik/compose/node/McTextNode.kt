package org.melmevik.compose.node

import org.melmevik.compose.mc.McFontQueue
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.RenderContext

/** Padding around the live hand-off rect, multiplied by the text scale. */
private const val LIVE_PAD = 4f

/**
 * A block of text drawn with Minecraft glyphs through [PolyRenderer.mcText] (or
 * [PolyRenderer.mcTextOutline] when an outline is set). Multiple lines stack vertically.
 */
public class McTextNode : PolyNode() {
    private var currentText = ""

    /** The text to draw. Changing it marks the measurement dirty. While [textProvider] is set,
     *  the provider's value replaces it on each measure. */
    public var text: String
        get() = currentText
        set(value) {
            // Assigning the same text skips both the re-measure and the layout notice.
            if (currentText != value) {
                currentText = value
                markMeasureDirty()
            }
        }

    /** Passed through to the font measure and draw calls. Changing it marks the measurement dirty. */
    public var literal: Boolean = false
        set(value) {
            if (field != value) { field = value; markMeasureDirty() }
        }

    /**
     * Paint-only properties: changing them never marks the measurement dirty.
     */
    public var color: PolyColor = PolyColor.WHITE
    public var shadow: Boolean = true

    /** Text scale. Changing it marks the measurement dirty. */
    public var scale: Float = 1f
        set(value) {
            if (field != value) {
                field = value
                markMeasureDirty()
            }
        }

    /** A surrounding outline color; when set, takes precedence over [shadow]. */
    public var outlineColor: PolyColor? = null

    /**
     * A live text provider, sampled on each measure. Null (the default) keeps the static
     * [text]; setting it makes the node live content.
     */
    public var textProvider: (() -> String)? = null
        set(value) {
            // Read before assignment, so replacing one provider with another reports nothing.
            val wasLive = field != null
            field = value
            // Only entering or leaving the live set is reported.
            if (wasLive != (value != null)) liveChanged()
        }

    // Font revision of the last measurement; measureDirty tracks text, scale and literal changes.
    private var measuredFonts = -1
    private var measureDirty = true

    private fun markMeasureDirty() {
        measureDirty = true
        // Live text is re-measured in measureContent, so only static text reports a layout change.
        if (textProvider == null) layoutChanged()
    }

    override fun measureContent() {
        textProvider?.let {
            val next = it()
            // An unchanged provider value does not force a re-measure; a font revision change
            // still does.
            if (currentText != next) {
                currentText = next
                measureDirty = true
            }
        }
        if (measureDirty || measuredFonts != FontManager.revision) {
            remeasure()
            contentRevision++ // the displayed text may have changed (provider values included)
        }
    }

    public fun remeasure() {
        measuredFonts = FontManager.revision
        measureDirty = false
        // Single-line text skips building the line list.
        if (currentText.indexOf('\n') < 0 && currentText.indexOf('\r') < 0) {
            intrinsicWidth = McFontQueue.measureTextWidth(currentText, scale, literal)
            intrinsicHeight = McFontQueue.measureBlockHeight(1, scale)
        } else {
            // Width is the widest line and height comes from the line count: "ab\ncdef" measures
            // as wide as "cdef" and two lines tall.
            val lines = currentText.lines()
            intrinsicWidth = lines.maxOf { McFontQueue.measureTextWidth(it, scale, literal) }
            intrinsicHeight = McFontQueue.measureBlockHeight(lines.size, scale)
        }
    }

    override val hasLiveContent: Boolean get() = textProvider != null

    override val tracksChanges: Boolean get() = true

    override fun renderContent(ctx: RenderContext) {
        // Snapshots, so the color supplier and live callback close over these values rather than
        // the mutable properties.
        val c = color
        val outline = outlineColor
        val lit = literal
        val insets = style.padding
        val x = x + insets.left
        val y = y + insets.top
        // An outline with no chroma on either color falls to the last branch, which still draws
        // the outline.
        when {
            // Chroma without outline: the color is resolved per draw through the supplier.
            c.chroma && outline == null ->
                ctx.mcTextLive(text, x, y, { c.argb }, shadow, scale, lit)

            // Chroma with outline: drawn inside a padded live region keyed on both colors.
            outline != null && (c.chroma || outline.chroma) -> {
                val t = text
                if (t.isEmpty()) return
                // The pad scales with the text scale.
                val px = x
                val py = y
                val sh = shadow
                val sc = scale
                // At scale 2 the pad is 8, so the live rect starts 8 left of and above the text
                // and is intrinsicWidth + 16 wide.
                val pad = LIVE_PAD * sc
                ctx.renderer.live(
                    px - pad,
                    py - pad,
                    intrinsicWidth.coerceAtLeast(0f) + pad * 2f,
                    intrinsicHeight.coerceAtLeast(0f) + pad * 2f,
                    keyMix = { c.argb * 31 + outline.argb },
                ) { live -> draw(live, t, px, py, c, outline, sh, sc, lit) }
            }

            else -> draw(ctx.renderer, text, x, y, c, outline, shadow, scale, lit)
        }
    }

    private fun draw(
        renderer: PolyRenderer,
        text: String,
        x: Float,
        y: Float,
        color: PolyColor,
        outline: PolyColor?,
        shadow: Boolean,
        scale: Float,
        literal: Boolean,
    ) {
        if (text.isEmpty()) return
        // The outline replaces the shadow; shadow is ignored here.
        if (outline != null) renderer.mcTextOutline(text, x, y, color.argb, outline.argb, scale, literal)
        else renderer.mcText(text, x, y, color.argb, shadow, scale, literal)
    }
}
