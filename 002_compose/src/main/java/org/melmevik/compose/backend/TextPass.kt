/*
 * Decorates one renderer for a single pass and keeps no state of its own beyond the three
 * constructor values. Every call goes straight to r, so transforms, clips and save levels set
 * through the wrapper stay on r after the pass ends. Each text call decides per call between
 * stroking and filling: the stroke must be non-null and r must cast to a tessellator. Only the
 * seven-argument text and eight-argument mcText overloads reach that choice and the colour
 * override. Among the other calls, only rect takes the forced colour.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.drawscope.Stroke
import java.util.function.IntSupplier
import org.melmevik.compose.render.FilterQuality
import org.melmevik.compose.render.PolyBackdrop
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyEffectChain
import org.melmevik.compose.render.PolyFade
import org.melmevik.compose.render.PolyFont
import org.melmevik.compose.render.PolyGradient
import org.melmevik.compose.render.PolyPath
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.PolyShadow
import org.melmevik.compose.render.PolyTessellator

/**
 * Wraps a real renderer for a text stroke pass: when [stroke] is set and [r] is a [PolyTessellator],
 * [text]/[mcText] are redirected into [PolyTessellator.textStroke]/[PolyTessellator.mcTextStroke]
 * instead of filling the glyphs. [forced], when set, replaces the colour of [rect] and the routed text calls.
 * Everything else passes straight through to [r].
 */
internal class TextPass(
    val r: PolyRenderer,
    private val stroke: Stroke?,
    private val forced: Int?
) : PolyRenderer {

    // Routed primitives: [forced] recolours them, and text is stroked when a stroke is active.
    override fun rect(x: Float, y: Float, w: Float, h: Float, color: Int, radius: Float) = r.rect(x, y, w, h, forced ?: color, radius)
    /**
     * With stroke null, or r not a tessellator, this is a plain fill in either the caller's colour
     * or the forced one. For example, a forced value with a null stroke still recolours a normal
     * fill.
     */
    override fun text(text: String, x: Float, y: Float, color: Int, font: PolyFont, letterSpacing: Float, skewX: Float) {
        // The safe cast gives null for any renderer that is not a tessellator, and that null sends
        // the call to the fill branch below.
        val t = r as? PolyTessellator
        // Of the Compose Stroke, only its width is passed on; its cap, join, miter and path effect
        // do not reach textStroke.
        if (stroke != null && t != null) t.textStroke(text, x, y, forced ?: color, font, letterSpacing, skewX, stroke.width)
        else r.text(text, x, y, forced ?: color, font, letterSpacing, skewX)
    }
    /**
     * Same routing as text above, but the stroke branch takes no width, so a stroke's size never
     * reaches this path. Only a non-null stroke matters here.
     */
    override fun mcText(text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float, literal: Boolean, snapX: Boolean) {
        // The cast is repeated for each call rather than stored, so the choice of fill or stroke
        // always follows the current r.
        val t = r as? PolyTessellator
        // The shadow flag is not passed to mcTextStroke, so a stroked run is drawn without the
        // shadow the caller asked for.
        if (stroke != null && t != null) t.mcTextStroke(text, x, y, forced ?: color, scale, literal, snapX)
        else r.mcText(text, x, y, forced ?: color, shadow, scale, literal, snapX)
    }

    // Pure pass-throughs to [r].
    override fun rectWithHole(x: Float, y: Float, w: Float, h: Float, holeX: Float, holeY: Float, holeW: Float, holeH: Float, holeRadius: Float, color: Int) = r.rectWithHole(x, y, w, h, holeX, holeY, holeW, holeH, holeRadius, color)
    /**
     * Gradient fills keep their own gradient; forced only replaces the solid colour of rect.
     */
    override fun rectGradient(x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient, radius: Float) = r.rectGradient(x, y, w, h, gradient, radius)
    /**
     * Shadows keep their own colour data in PolyShadow and are never recoloured by this pass.
     */
    override fun shadow(x: Float, y: Float, w: Float, h: Float, radius: Float, shadow: PolyShadow) = r.shadow(x, y, w, h, radius, shadow)
    override fun shadowWithHole(x: Float, y: Float, w: Float, h: Float, radius: Float, shadow: PolyShadow, holeX: Float, holeY: Float, holeW: Float, holeH: Float, holeRadius: Float) = r.shadowWithHole(x, y, w, h, radius, shadow, holeX, holeY, holeW, holeH, holeRadius)
    /**
     * The outline colour goes through unchanged, unlike rect, where forced takes over.
     */
    override fun rectStroke(x: Float, y: Float, w: Float, h: Float, color: Int, strokeWidth: Float, radius: Float) = r.rectStroke(x, y, w, h, color, strokeWidth, radius)
    override fun rectStrokeGradient(x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient, strokeWidth: Float, radius: Float) = r.rectStrokeGradient(x, y, w, h, gradient, strokeWidth, radius)
    /**
     * Lines, paths and polylines draw with the caller's colour and width whatever the stroke or
     * forced values are.
     */
    override fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, strokeWidth: Float) = r.line(x1, y1, x2, y2, color, strokeWidth)
    override fun fillPath(path: PolyPath, color: Int) = r.fillPath(path, color)
    override fun fillPathGradient(path: PolyPath, x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient) = r.fillPathGradient(path, x, y, w, h, gradient)
    /**
     * Both polyline overloads forward cap, join and, in the longer one, miterLimit exactly as
     * given.
     */
    override fun strokePolyline(points: FloatArray, closed: Boolean, color: Int, strokeWidth: Float, cap: Int, join: Int) = r.strokePolyline(points, closed, color, strokeWidth, cap, join)
    override fun strokePolyline(points: FloatArray, closed: Boolean, color: Int, strokeWidth: Float, cap: Int, join: Int, miterLimit: Float) = r.strokePolyline(points, closed, color, strokeWidth, cap, join, miterLimit)
    override fun strokePolylineGradient(points: FloatArray, closed: Boolean, x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient, strokeWidth: Float, cap: Int, join: Int) = r.strokePolylineGradient(points, closed, x, y, w, h, gradient, strokeWidth, cap, join)
    override fun strokePolylineGradient(points: FloatArray, closed: Boolean, x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient, strokeWidth: Float, cap: Int, join: Int, miterLimit: Float) = r.strokePolylineGradient(points, closed, x, y, w, h, gradient, strokeWidth, cap, join, miterLimit)
    /**
     * The colours array is forwarded as given, one colour per entry, with no forced override.
     */
    override fun strokeColorRing(points: FloatArray, normals: FloatArray, colors: IntArray, strokeWidth: Float, shape: FloatArray?) = r.strokeColorRing(points, normals, colors, strokeWidth, shape)
    /**
     * These shorter text overloads skip the routing above, so they are neither stroked nor
     * recoloured.
     */
    override fun text(text: String, x: Float, y: Float, color: Int, font: PolyFont) = r.text(text, x, y, color, font)
    override fun text(text: String, x: Float, y: Float, color: Int, font: PolyFont, letterSpacing: Float) = r.text(text, x, y, color, font, letterSpacing)
    /**
     * Outlined text draws through r's own outline path, not textStroke, even when a stroke is set.
     */
    override fun textOutline(text: String, x: Float, y: Float, color: Int, font: PolyFont, width: Float) = r.textOutline(text, x, y, color, font, width)
    /**
     * The shorter mcText overloads go straight to r with the caller's colour and shadow flag.
     */
    override fun mcText(text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float) = r.mcText(text, x, y, color, shadow, scale)
    override fun mcText(text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float, literal: Boolean) = r.mcText(text, x, y, color, shadow, scale, literal)
    /**
     * Each outline overload passes both the fill and outline colours unchanged.
     */
    override fun mcTextOutline(text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float) = r.mcTextOutline(text, x, y, color, outlineColor, scale)
    override fun mcTextOutline(text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float, literal: Boolean) = r.mcTextOutline(text, x, y, color, outlineColor, scale, literal)
    override fun mcTextOutline(text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float, literal: Boolean, snapX: Boolean) = r.mcTextOutline(text, x, y, color, outlineColor, scale, literal, snapX)
    /**
     * Live text hands the colour lambda to r as is, so forced cannot affect colours it supplies
     * later.
     */
    override fun mcTextLive(text: String, x: Float, y: Float, color: () -> Int, shadow: Boolean, scale: Float) = r.mcTextLive(text, x, y, color, shadow, scale)
    override fun mcTextLive(text: String, x: Float, y: Float, color: () -> Int, shadow: Boolean, scale: Float, literal: Boolean) = r.mcTextLive(text, x, y, color, shadow, scale, literal)
    /**
     * The IntSupplier form is forwarded in the same way as the lambda forms.
     */
    override fun mcTextLive(text: String, x: Float, y: Float, color: IntSupplier, shadow: Boolean, scale: Float, literal: Boolean) = r.mcTextLive(text, x, y, color, shadow, scale, literal)
    /**
     * Bitmaps and the tint in the UV overload are drawn unchanged.
     */
    override fun image(bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float, filterQuality: FilterQuality) = r.image(bitmap, x, y, w, h, filterQuality)
    override fun image(bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float, u0: Float, v0: Float, u1: Float, v1: Float, tint: Int, filterQuality: FilterQuality) = r.image(bitmap, x, y, w, h, u0, v0, u1, v1, tint, filterQuality)
    /**
     * The draw lambda is given to r as is; this wrapper does not wrap the renderer passed into it.
     */
    override fun live(draw: (PolyRenderer) -> Unit) = r.live(draw)
    /**
     * The key supplier and bounds go through untouched, so any reuse r bases on key is unaffected
     * by this pass.
     */
    override fun live(x: Float, y: Float, w: Float, h: Float, key: () -> Int, draw: (PolyRenderer) -> Unit) = r.live(x, y, w, h, key, draw)
    override fun live(x: Float, y: Float, w: Float, h: Float, key: IntSupplier, draw: (PolyRenderer) -> Unit) = r.live(x, y, w, h, key, draw)
    /**
     * Backdrop effects read what r has already drawn and are not recoloured.
     */
    override fun backdropGlass(x: Float, y: Float, w: Float, h: Float, radius: Float, band: Float, refraction: Float, alpha: Float) = r.backdropGlass(x, y, w, h, radius, band, refraction, alpha)
    override fun backdrop(x: Float, y: Float, w: Float, h: Float, alpha: Float) = r.backdrop(x, y, w, h, alpha)
    // Capability and device queries answer from the wrapped renderer.
    override fun effectSupport(): Int = r.effectSupport()
    /**
     * Effect support is answered by r alone, so callers testing it see r's capabilities.
     */
    override fun backdropEffect(x: Float, y: Float, w: Float, h: Float, radius: Float, backdrop: PolyBackdrop, alpha: Float) = r.backdropEffect(x, y, w, h, radius, backdrop, alpha)
    /**
     * Layer effects open on r, and the matching restore must also reach r through this wrapper or
     * directly.
     */
    override fun saveLayerEffect(x: Float, y: Float, w: Float, h: Float, radius: Float, chain: PolyEffectChain, alpha: Float) = r.saveLayerEffect(x, y, w, h, radius, chain, alpha)
    override fun saveLayerEffect(x: Float, y: Float, w: Float, h: Float, radius: Float, chain: PolyEffectChain, alpha: Float, mode: Int) = r.saveLayerEffect(x, y, w, h, radius, chain, alpha, mode)
    /**
     * Save and restore act on r's stack, so every save made during the pass must be balanced
     * before r is used elsewhere.
     */
    override fun save() = r.save()
    override fun restore() = r.restore()
    override fun saveLayerAlpha(alpha: Float) = r.saveLayerAlpha(alpha)
    override fun saveAlpha(alpha: Float) = r.saveAlpha(alpha)
    override fun saveLayerFade(fade: PolyFade) = r.saveLayerFade(fade)
    override fun saveLayerBlend(alpha: Float, mode: Int) = r.saveLayerBlend(alpha, mode)
    /**
     * The Boolean result is r's own answer, returned without change.
     */
    override fun blend(mode: Int): Boolean = r.blend(mode)
    override fun antiAlias(enabled: Boolean) = r.antiAlias(enabled)
    /**
     * A null transform from r is passed back as null.
     */
    override fun deviceTransform(): FloatArray? = r.deviceTransform()
    override fun deviceScale(): Float = r.deviceScale()
    /**
     * Hairline widths come from r's current transform, so any scale set through this wrapper
     * counts.
     */
    override fun hairlineWidth(): Float = r.hairlineWidth()
    override fun hairlineWidth(dx: Float, dy: Float): Float = r.hairlineWidth(dx, dy)
    /**
     * Triangle colours and the optional bitmap and UVs reach r untouched.
     */
    override fun triangles(positions: FloatArray, colors: IntArray, indices: IntArray, bitmap: PolyBitmap?, uvs: FloatArray?) = r.triangles(positions, colors, indices, bitmap, uvs)
    /**
     * Transforms change r itself, so they outlast this wrapper unless a restore undoes them.
     */
    override fun translate(dx: Float, dy: Float) = r.translate(dx, dy)
    override fun scale(sx: Float, sy: Float) = r.scale(sx, sy)
    override fun rotate(degrees: Float) = r.rotate(degrees)
    override fun skew(sx: Float, sy: Float) = r.skew(sx, sy)
    /**
     * animatedScale is passed with the same arguments as scale.
     */
    override fun animatedScale(sx: Float, sy: Float) = r.animatedScale(sx, sy)
    /**
     * Clips are applied to r's current state and, like transforms, last until a restore on r.
     */
    override fun clipRect(x: Float, y: Float, w: Float, h: Float) = r.clipRect(x, y, w, h)
    override fun clipRRect(x: Float, y: Float, w: Float, h: Float, radius: Float) = r.clipRRect(x, y, w, h, radius)
    override fun clipPolygon(points: FloatArray) = r.clipPolygon(points)
    override fun clipOutRect(x: Float, y: Float, w: Float, h: Float) = r.clipOutRect(x, y, w, h)
    /**
     * The difference flag is forwarded as given, choosing whether r clips to the path or to its
     * outside.
     */
    override fun clipPath(path: PolyPath, difference: Boolean) = r.clipPath(path, difference)
}
