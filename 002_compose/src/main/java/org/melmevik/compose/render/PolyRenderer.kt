package org.melmevik.compose.render

import java.util.function.IntSupplier
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Graphics backend the Compose renderer draws through.
 *
 * Implementations translate the drawing calls and [PolyPath]s to whichever platform graphics state they own.
 */
interface PolyRenderer {
    fun rect(x: Float, y: Float, w: Float, h: Float, color: Int, radius: Float)

    /**
     * Fills a rect with a rounded-rect hole punched through it.
     */
    fun rectWithHole(
        x: Float, y: Float, w: Float, h: Float,
        holeX: Float, holeY: Float, holeW: Float, holeH: Float,
        holeRadius: Float, color: Int,
    )

    fun rectGradient(x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient, radius: Float)

    fun shadow(x: Float, y: Float, w: Float, h: Float, radius: Float, shadow: PolyShadow)

    /** The inverse of [rectWithHole]: only the shadow ink that falls outside the hole rounded-rect.
     * Implementations that can't clip to an outside-of-an-rrect region can ignore the hole and just [shadow] normally,
     * which is what the default does. */
    fun shadowWithHole(
        x: Float, y: Float, w: Float, h: Float,
        radius: Float, shadow: PolyShadow,
        holeX: Float, holeY: Float, holeW: Float, holeH: Float,
        holeRadius: Float,
    ) = shadow(x, y, w, h, radius, shadow)

    fun rectStroke(x: Float, y: Float, w: Float, h: Float, color: Int, strokeWidth: Float, radius: Float)

    fun rectStrokeGradient(
        x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient,
        strokeWidth: Float, radius: Float,
    )

    fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, strokeWidth: Float)

    fun fillPath(path: PolyPath, color: Int)

    /**
     * Without gradient support, the gradient is reduced to the single color it has at the rect's
     * center.
     */
    fun fillPathGradient(path: PolyPath, x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient) {
        fillPath(path, gradient.colorAt(x + w / 2, y + h / 2, x, y, w, h))
    }

    /**
     * Strokes the interleaved xy [points] as a polyline, closing it back to the first point when [closed].
     * The default draws one [line] per segment and ignores [cap] and [join].
     */
    fun strokePolyline(
        points: FloatArray,
        closed: Boolean,
        color: Int,
        strokeWidth: Float,
        cap: Int,
        join: Int = JOIN_MITER,
    ) {
        // n counts xy pairs, so a trailing odd value is ignored. Open polylines have n-1 segments
        // and closed ones have n. An empty array draws nothing either way.
        val n = points.size / 2
        val segs = if (closed) n else n - 1
        var i = 0
        while (i < segs) {
            // Wraps to 0 only on the closing segment of a closed polyline.
            val j = (i + 1) % n
            line(points[i * 2], points[i * 2 + 1], points[j * 2], points[j * 2 + 1], color, strokeWidth)
            i++
        }
    }

    fun strokePolylineGradient(
        points: FloatArray,
        closed: Boolean,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        gradient: PolyGradient,
        strokeWidth: Float,
        cap: Int,
        join: Int,
    ) {
        // As with fillPathGradient, the stroke is drawn in the gradient's center color.
        strokePolyline(points, closed, gradient.colorAt(x + w / 2, y + h / 2, x, y, w, h), strokeWidth, cap, join)
    }

    fun strokePolyline(
        points: FloatArray,
        closed: Boolean,
        color: Int,
        strokeWidth: Float,
        cap: Int,
        join: Int,
        miterLimit: Float,
    ) {
        // The default drops miterLimit and forwards everything else.
        strokePolyline(points, closed, color, strokeWidth, cap, join)
    }

    fun strokePolylineGradient(
        points: FloatArray,
        closed: Boolean,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        gradient: PolyGradient,
        strokeWidth: Float,
        cap: Int,
        join: Int,
        miterLimit: Float,
    ) {
        // The default drops miterLimit and forwards everything else.
        strokePolylineGradient(points, closed, x, y, w, h, gradient, strokeWidth, cap, join)
    }

    /**
     * Strokes [points]/[normals] as a ring with per-vertex [colors]. The default draws one [line] per segment,
     * skipping segments whose both ends are fully transparent.
     */
    fun strokeColorRing(
        points: FloatArray,
        normals: FloatArray,
        colors: IntArray,
        strokeWidth: Float,
        shape: FloatArray? = null,
    ) {
        // Raster fallback: each quad's color is its midpoint so the stroke gradient still reads correctly.
        val n = colors.size
        // n comes from colors, so points must hold at least 2*n values. The ring always closes
        // from the last vertex back to the first.
        var i = 0
        while (i < n) {
            val j = (i + 1) % n
            // ushr 24 extracts the alpha byte. A segment is skipped only when both ends have zero
            // alpha.
            if (colors[i] ushr 24 != 0 || colors[j] ushr 24 != 0) {
                line(
                    points[i * 2], points[i * 2 + 1],
                    points[j * 2], points[j * 2 + 1],
                    PolyGradient.lerpArgb(colors[i], colors[j], 0.5f),
                    strokeWidth,
                )
            }
            i++
        }
    }

    fun text(text: String, x: Float, y: Float, color: Int, font: PolyFont)

    /**
     * Draws text with per-character spacing (extra advance after each char). The default walks codepoints and draws
     * each one separately. [letterSpacing] may be negative.
     */
    fun text(text: String, x: Float, y: Float, color: Int, font: PolyFont, letterSpacing: Float) {
        // Zero spacing keeps the whole string in a single text call instead of per-codepoint
        // draws.
        if (letterSpacing == 0f) return text(text, x, y, color, font)
        var cx = x
        var i = 0
        while (i < text.length) {
            // Slices by codepoint so a surrogate pair is drawn and measured as one character,
            // never split into halves.
            val ch = text.substring(i, i + Character.charCount(text.codePointAt(i)))
            text(ch, cx, y, color, font)
            // Each advance is the measured glyph width plus the spacing. A negative spacing pulls
            // glyphs into overlap.
            cx += font.measureTextWidth(ch) + letterSpacing
            i += ch.length
        }
    }

    /**
     * Draws text with [letterSpacing] and a horizontal glyph slant of [skewX].
     */
    fun text(text: String, x: Float, y: Float, color: Int, font: PolyFont, letterSpacing: Float, skewX: Float) {
        // Default ignores the skew.
        text(text, x, y, color, font, letterSpacing)
    }

    /** Draws text as an outline [width] px wide. */
    fun textOutline(text: String, x: Float, y: Float, color: Int, font: PolyFont, width: Float)

    /**
     * Draws text using Minecraft's font. [text] may carry Minecraft `§` format codes. [scale] scales the glyphs.
     */
    fun mcText(text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float)

    /** Outlined variant of [mcText], drawn with [outlineColor]. */
    fun mcTextOutline(text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float)

    /**
     * Live [mcText]: reads [color] at draw time.
     */
    fun mcTextLive(text: String, x: Float, y: Float, color: () -> Int, shadow: Boolean, scale: Float) {
        // color() is called inside the live block so its value is read at draw time, not when this
        // is recorded.
        live { it.mcText(text, x, y, color(), shadow, scale) }
    }

    /**
     * Java-visible Minecraft text helpers. When [literal] is set, `§` format codes are stripped rather than rendered.
     */
    fun mcText(text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float, literal: Boolean) =
        mcText(if (literal) text.replace("§", "") else text, x, y, color, shadow, scale)

    /**
     * Literal mode removes only the `§` character, so the code letter after it stays visible.
     * Example: "§aHi" draws as "aHi".
     */
    fun mcTextOutline(text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float, literal: Boolean) =
        mcTextOutline(if (literal) text.replace("§", "") else text, x, y, color, outlineColor, scale)

    /**
     * Minecraft text for Java callers that may ask for the x origin to be snapped. The default ignores [snapX].
     */
    fun mcText(
        text: String,
        x: Float,
        y: Float,
        color: Int,
        shadow: Boolean,
        scale: Float,
        literal: Boolean,
        snapX: Boolean,
    ) =
        mcText(text, x, y, color, shadow, scale, literal)

    /**
     * Outline variant of the [snapX] [mcText] overload. The default ignores [snapX].
     */
    fun mcTextOutline(
        text: String,
        x: Float,
        y: Float,
        color: Int,
        outlineColor: Int,
        scale: Float,
        literal: Boolean,
        snapX: Boolean,
    ) =
        mcTextOutline(text, x, y, color, outlineColor, scale, literal)

    /** Java-visible live text helper overloads, see the literal variants above. */
    fun mcTextLive(text: String, x: Float, y: Float, color: () -> Int, shadow: Boolean, scale: Float, literal: Boolean) {
        // The literal path goes through the stripping mcText overload. The non-literal path reuses
        // the plain live variant.
        if (literal) live { it.mcText(text, x, y, color(), shadow, scale, true) } else mcTextLive(text, x, y, color, shadow, scale)
    }

    /**
     * IntSupplier adapter for Java callers. The supplier is read each time the lambda runs.
     */
    fun mcTextLive(text: String, x: Float, y: Float, color: IntSupplier, shadow: Boolean, scale: Float, literal: Boolean) =
        mcTextLive(text, x, y, { color.asInt }, shadow, scale, literal)

    fun image(
        bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float,
        filterQuality: FilterQuality = FilterQuality.Low,
    ) = image(bitmap, x, y, w, h, 0f, 0f, 1f, 1f, -1, filterQuality)

    /**
     * Draws a sub-rect of [bitmap] -- the UV rect (u0, v0, u1, v1) in normalized 0..1 coords -- into the dest rect
     * (x, y, w, h), multiplied by [tint] (argb; `0xFFFFFFFF` = no tint).
     */
    fun image(
        bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float,
        u0: Float, v0: Float, u1: Float, v1: Float, tint: Int,
        filter: FilterQuality = FilterQuality.Low,
    )

    /** Draws [draw] as live content whose values are read at draw time. */
    fun live(draw: (PolyRenderer) -> Unit)

    /** Live content bound to a region and a [key]; the default ignores both and calls [live]. */
    fun live(
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        key: () -> Int,
        draw: (PolyRenderer) -> Unit,
    ) {
        live(draw)
    }

    /**
     * Same adapter for the keyed live region. The key is read through the supplier on every call.
     */
    fun live(
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        key: IntSupplier,
        draw: (PolyRenderer) -> Unit,
    ) = live(x, y, w, h, { key.asInt }, draw)

    /**
     * Draws a live-blurred backdrop pane [x,y,w,h] with [radius] corners; [alpha] is the pane's opacity.
     * Default no-op.
     */
    fun backdropGlass(
        x: Float, y: Float, w: Float, h: Float,
        radius: Float, band: Float, refraction: Float,
        alpha: Float,
    ) {
    }

    /** Draws an unclipped live backdrop rect. Default no-op. */
    fun backdrop(x: Float, y: Float, w: Float, h: Float, alpha: Float) {}

    /**
     * Renderer capability flags for backdrop/effect features ([EFFECT_BEHIND], [EFFECT_GAME_FRAME], [EFFECT_LAYER],
     * [EFFECT_CUSTOM]).
     */
    fun effectSupport(): Int = 0

    /**
     * Draws a backdrop effect over the region [x,y,w,h].
     *
     * Default: a source-1 backdrop with an empty chain draws [backdrop] clipped to the rounded rect; anything else
     * fills the rect with the fallback color, its alpha scaled by [alpha].
     */
    fun backdropEffect(
        x: Float, y: Float, w: Float, h: Float, radius: Float,
        backdrop: PolyBackdrop, alpha: Float,
    ) {
        // Only a plain source-1 backdrop with no effects can be drawn by the default. The
        // save/restore pair keeps the rounded clip from leaking into later draws.
        if (backdrop.source == 1 && backdrop.chain.isEmpty) {
            save()
            clipRRect(x, y, w, h, radius)
            backdrop(x, y, w, h, alpha)
            restore()
            return
        }
        val argb = backdrop.fallbackColor
        // Example: a fallback alpha of 0x80 (128) at alpha 0.5 gives 64. The clamp keeps an
        // out-of-range alpha from overflowing the 8-bit alpha slot, and a result of 0 skips the
        // draw.
        val a = ((argb ushr 24).toFloat() * alpha.coerceIn(0f, 1f)).roundToInt()
        if (a != 0) rect(x, y, w, h, (a shl 24) or (argb and 0x00FFFFFF), radius)
    }

    /**
     * The default keeps only the alpha, ignoring the region, radius and chain. It still pushes a
     * layer so the caller's restore stays balanced.
     */
    fun saveLayerEffect(
        x: Float, y: Float, w: Float, h: Float, radius: Float,
        chain: PolyEffectChain, alpha: Float,
    ) = saveLayerAlpha(alpha)

    /**
     * Effect layer composited through [mode]. The default ignores [mode].
     */
    fun saveLayerEffect(
        x: Float, y: Float, w: Float, h: Float, radius: Float,
        chain: PolyEffectChain, alpha: Float, mode: Int,
    ) = saveLayerEffect(x, y, w, h, radius, chain, alpha)

    /**
     * Every save and every saveLayer* push must be matched by exactly one restore.
     */
    fun save()
    fun restore()

    /** Pushes an isolated layer whose every subsequent draw is multiplied by [alpha]. */
    fun saveLayerAlpha(alpha: Float)

    /**
     * Pushes [alpha] multiplied into the current alpha.
     */
    fun saveAlpha(alpha: Float) {
        // Default: an isolated alpha layer.
        saveLayerAlpha(alpha)
    }

    /**
     * Pushes a fade described by [fade] onto the current alpha.
     */
    fun saveLayerFade(fade: PolyFade) {
        save() // default ignores the fade; the save keeps the matching restore balanced
    }

    /** Pushes an isolated group composited at [alpha] through [mode]. */
    fun saveLayerBlend(alpha: Float, mode: Int) {
        // Default: ignore the mode and use a plain alpha layer.
        saveLayerAlpha(alpha)
    }

    /** Whether this backend actually composites [mode]. */
    fun blend(mode: Int): Boolean = mode == BLEND_SRC_OVER

    /** Toggles anti-aliasing for subsequent solid geometry paints. Default no-op. */
    fun antiAlias(enabled: Boolean) {}

    /**
     * The accumulated device transform, or null when none is in effect or the backend has no notion of one.
     */
    fun deviceTransform(): FloatArray? = null

    /**
     * Device pixels per logical pixel, the larger axis scale of [deviceTransform] ([sx, sy, tx, ty]); 1 when there is none.
     */
    fun deviceScale(): Float {
        val t = deviceTransform() ?: return 1f
        // Taking the larger absolute value of the first two entries keeps a mirrored transform
        // (negative entry) from giving a negative scale.
        return max(abs(t[0]), abs(t[1]))
    }

    /**
     * Width of one device pixel in logical units, for hairline strokes.
     */
    fun hairlineWidth(): Float {
        val scale = deviceScale()
        // A zero or negative scale falls back to 1 so the hairline width never divides by zero.
        // Example: a device scale of 2 gives a 0.5-unit hairline.
        return if (scale > 0f) 1f / scale else 1f
    }

    /** Direction-aware variant of [hairlineWidth]; the default ignores the direction. */
    fun hairlineWidth(dx: Float, dy: Float): Float = hairlineWidth()

    /**
     * Draws indexed screen-space triangles: three vertex indices (into [positions], interleaved xy) per triangle, with
     * per-vertex [colors] and, when [bitmap] + [uvs] (interleaved per vertex) are given, a texture.
     * This default fills one triangle `fillPath` at a time, flat-filled with the first vertex's [colors] and any
     * bitmap or UVs ignored.
     */
    fun triangles(
        positions: FloatArray,
        colors: IntArray,
        indices: IntArray,
        bitmap: PolyBitmap? = null,
        uvs: FloatArray? = null,
    ) {
        var t = 0
        // Only whole triples are drawn. One or two leftover indices at the end are ignored.
        while (t + 2 < indices.size) {
            val a = indices[t]
            // A fresh path per triangle keeps each fill separate, so overlapping triangles are
            // filled independently.
            val path = PolyPath().apply {
                moveTo(positions[a * 2], positions[a * 2 + 1])
                lineTo(positions[indices[t + 1] * 2], positions[indices[t + 1] * 2 + 1])
                lineTo(positions[indices[t + 2] * 2], positions[indices[t + 2] * 2 + 1])
                close()
            }
            // Each triangle is flat-filled with its first vertex's color. Colors at the other two
            // vertices are ignored.
            fillPath(path, colors[a])
            t += 3
        }
    }

    /** Composes a translate into the current transform. */
    fun translate(dx: Float, dy: Float)

    /**
     * animatedScale forwards here unless a backend overrides it.
     */
    fun scale(sx: Float, sy: Float)

    /** Composes a rotation (degrees) into the current transform. Default no-op. */
    fun rotate(degrees: Float) {}

    /** Composes a shear into the current transform. Default no-op. */
    fun skew(sx: Float, sy: Float) {}

    /** Scale used by animations; defaults to [scale]. */
    fun animatedScale(sx: Float, sy: Float) = scale(sx, sy)

    fun clipRect(x: Float, y: Float, w: Float, h: Float)

    /** Clips to a rounded rect. */
    fun clipRRect(x: Float, y: Float, w: Float, h: Float, radius: Float)

    /** Difference (hole-punch) clip: excludes the rect from what subsequent draws paint. Default no-op. */
    fun clipOutRect(x: Float, y: Float, w: Float, h: Float) {}

    /** Clips to a polygon given as interleaved xy [points]. Default: the polygon's bounding rect. */
    fun clipPolygon(points: FloatArray) {
        var l = Float.MAX_VALUE
        var t = Float.MAX_VALUE
        var r = -Float.MAX_VALUE
        var b = -Float.MAX_VALUE
        var i = 0
        // Reads points in xy pairs, so points must have an even length.
        while (i < points.size) {
            l = min(l, points[i]); r = max(r, points[i])
            t = min(t, points[i + 1]); b = max(b, points[i + 1])
            i += 2
        }
        // The bounding rect contains the whole polygon, so this over-clips concave or rotated
        // shapes but never cuts into them.
        clipRect(l, t, r - l, b - t)
    }

    /**
     * Clips to a path's fill. Default: a single outline clips through [clipPolygon], several outlines clip to their
     * joint bounding rect, which over-clips but never under-clips. Difference clips leave all content visible
     * (the fail-open direction).
     */
    fun clipPath(path: PolyPath, difference: Boolean) {
        if (difference) return // fail open: drawing more is a visual glitch, drawing less is a hole
        val outlines = path.outlines()
        if (outlines.size == 1) { // a single outline clips as a polygon
            clipPolygon(outlines[0])
            return
        }
        // Bounds span every outline. With no outlines, l stays above r, which the check below
        // catches.
        var l = Float.MAX_VALUE
        var t = Float.MAX_VALUE
        var r = -Float.MAX_VALUE
        var b = -Float.MAX_VALUE
        for (p in outlines) {
            var i = 0
            while (i < p.size) {
                l = min(l, p[i]); r = max(r, p[i])
                t = min(t, p[i + 1]); b = max(b, p[i + 1])
                i += 2
            }
        }
        if (l > r) clipRect(0f, 0f, 0f, 0f) // empty path → clip nothing visible
        else clipRect(l, t, r - l, b - t)
    }

    /**
     * Cap, join and blend values are plain ints passed straight through to the drawing calls.
     * EFFECT_* values are distinct bits that effectSupport combines with `or`.
     */
    companion object {
        /** Stroke cap style. 0=butt 1=round 2=square. */
        const val CAP_BUTT = 0
        /**
         * CAP_* values are passed as the cap argument of strokePolyline.
         */
        const val CAP_ROUND = 1
        const val CAP_SQUARE = 2

        /** Stroke join style. 0=miter 1=round 2=bevel. */
        const val JOIN_MITER = 0
        /**
         * JOIN_* values are passed as the join argument. JOIN_MITER is the strokePolyline default.
         */
        const val JOIN_ROUND = 1
        const val JOIN_BEVEL = 2

        /** Renderer capability flag for backdrop effect support. */
        const val EFFECT_BEHIND = 1
        /** Renderer capability flag for backdrop effect support. */
        const val EFFECT_GAME_FRAME = 2
        /** Renderer capability flag for backdrop effect support. */
        const val EFFECT_LAYER = 4
        /** Renderer capability flag for backdrop effect support. */
        const val EFFECT_CUSTOM = 8

        /** Source drawn over the destination. */
        const val BLEND_SRC_OVER = 0
        /** Source replaces the destination. */
        const val BLEND_SRC = 1
        /** Destination survives at (1 - source alpha). */
        const val BLEND_DST_OUT = 2
        /** Destination masked to source coverage. */
        const val BLEND_DST_IN = 3
        /** Saturating add. */
        const val BLEND_PLUS = 4
        /** Source kept only over destination coverage. */
        const val BLEND_SRC_IN = 5
        /** Source kept only outside destination coverage. */
        const val BLEND_SRC_OUT = 6
        /** Source kept only over destination coverage, destination elsewhere. */
        const val BLEND_SRC_ATOP = 7
        /** Destination painted over the source. */
        const val BLEND_DST_OVER = 8
        /** Destination kept only over source coverage, source elsewhere. */
        const val BLEND_DST_ATOP = 9
        /** Non-overlapping union. */
        const val BLEND_XOR = 10
        /** Multiplicative blend. */
        const val BLEND_MODULATE = 11
        /** Inverse multiply. */
        const val BLEND_SCREEN = 12
    }
}
