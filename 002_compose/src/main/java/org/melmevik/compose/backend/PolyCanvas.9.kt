package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TileMode
import java.util.function.IntSupplier
import kotlin.math.min
import org.melmevik.compose.render.ChromaShader
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.PolyShadow

internal class PolyCanvas(private val c: PolyComposeCanvas) : PolyDrawCanvas {

    private val r: PolyRenderer
        get() = c.renderer

    private var fadePushed = false

    private fun shape(x: Float, y: Float, w: Float, h: Float, radius: Float, paint: PolyPaint) {
        // Zero or negative sizes draw nothing, strokes included.
        if (w <= 0f || h <= 0f) return
        val style = paint.style
        val shader = paint.shader
        val s = shader?.platformShader
        val blur = when {
            paint.blur > 0f -> paint.blur
            // imageBlur at or below 0.5 gives no blur. Otherwise it is rescaled, e.g. 1.65 becomes
            // (1.65 - 0.5) / 0.57735 ≈ 1.99. It applies only to shaderless fills.
            style == PaintingStyle.Fill && s == null -> imageBlur.let { if (it > 0.5f) (it - 0.5f) / 0.57735f else 0f }
            else -> 0f
        }
        if (blur > 0f) {
            // A blurred shape is drawn only as a shadow in the paint colour, so the shader, stroke
            // and path effect are ignored.
            r.shadow(x, y, w, h, radius, PolyShadow(PolyColor(paint.argb()), blur, 0f, 0f, 0f))
            return
        }

        if (s is ChromaShader) { chromaShape(x, y, w, h, radius, paint, s.color); return }

        val stroke = style == PaintingStyle.Stroke
        if (paint.pathEffect.reshapes(stroke)) {
            fillOrStroke(outline(x, y, w, h, radius), paint)
            return
        }
        if (stroke) {
            // A square corner needs a miter limit of at least √2. Below that, or with a non-miter
            // join, the corners are not square, so the rect stroker can't draw them.
            val anglesOnly = radius <= 0f && (paint.strokeJoin != StrokeJoin.Miter ||
                    paint.strokeMiterLimit * paint.strokeMiterLimit < 2f)
            // Non-mitered sharp corners and shaders the rect stroke can't take go through the contour stroker
            if (anglesOnly || !(s == null || (s is GradientShader && s.tile == TileMode.Clamp) || s is MaskedShader)) {
                val contours = outline(x, y, w, h, radius).allContours()
                strokeContours(contours, CLOSED, paint)
                return
            }
        }
        val sw = if (stroke) strokeWidthOf(paint) else 0f
        when (s) {
            null -> if (stroke) r.rectStroke(x, y, w, h, paint.argb(), sw, radius) else r.rect(x, y, w, h, paint.argb(), radius)
            else -> {
                if (paint.alpha < 1f) r.saveLayerAlpha(paint.alpha) else r.save()
                // shaderBrush sets fadePushed when it pushes a layer of its own
                fadePushed = false
                val brush = shaderBrush(s, x, y, w, h, paint.colorFilter)
                // Read this straight after shaderBrush, because only that call may set it.
                val faded = fadePushed
                if (brush != null) {
                    if (stroke) r.rectStrokeGradient(x, y, w, h, brush, sw, radius)
                    else r.rectGradient(x, y, w, h, brush, radius)
                }
                // The brush's own layer is restored first so the saves unwind in reverse order.
                if (faded) r.restore()
                r.restore()
            }
        }
    }

    private fun chromaShape(x: Float, y: Float, w: Float, h: Float, radius: Float, paint: PolyPaint, color: PolyColor) {
        val stroke = paint.style == PaintingStyle.Stroke
        val sw = strokeWidthOf(paint)
        val alpha = paint.alpha
        fun tinted(): Int = color.withAlpha(alpha).rgba.toInt()
        // tinted() runs again inside the callback, so each live redraw uses the current chroma
        // colour.
        r.live(x, y, w, h, IntSupplier { tinted() }) { renderer ->
            val argb = tinted()
            when {
                stroke && sw > 0.9f -> renderer.rectStroke(x, y, w, h, argb, sw, radius)
                radius > 0.5f -> renderer.rect(x, y, w, h, argb, radius)
                stroke && min(w, h) > 2 * sw + 0.5f ->
                    renderer.rect(x + sw, y + sw, w - 2 * sw, h - 2 * sw, argb, 0f)
                else -> renderer.rect(x, y, w, h, argb, 0f)
            }
        }
    }

    override fun drawImage(image: ImageBitmap, topLeftOffset: Offset, paint: Paint) {
        val iw = image.width.toFloat()
        val ih = image.height.toFloat()
        if (paint.blendMode == BlendMode.Clear) {
            drawRect(
                topLeftOffset.x,
                topLeftOffset.y,
                topLeftOffset.x + iw,
                topLeftOffset.y + ih,
                paint,
            )
            return
        }
        // Any paint reaching this line must be a PolyPaint, or the cast throws.
        val p = paint as PolyPaint
        fun draw(target: PolyPaint) {
            image(image, 0f, 0f, iw, ih, topLeftOffset.x, topLeftOffset.y, iw, ih, target)
        }
        fun blended() {
            val mode = p.blendMode
            when (mode) {
                BlendMode.SrcOver -> draw(p)
                BlendMode.Dst -> {}
                BlendMode.Clear -> {
                    val opaque = solid(p, 1f)
                    // If the renderer rejects the mode, nothing is drawn.
                    if (r.blend(2)) {
                        // The blend resets to 0 even if the draw throws.
                        try { draw(opaque) } finally { r.blend(0) }
                    }
                }
                else -> {
                    val m = blendOf(mode)
                    if (m >= 0 && r.blend(m)) {
                        if (r.blend(m)) {
                            try { draw(p) } finally { r.blend(0) }
                        }
                    } else {
                        r.blend(0)
                        if (!masks(p)) draw(p)
                    }
                }
            }
        }
        if (!p.isAntiAlias) {
            // Anti-aliasing is set back to true afterwards, whatever it was before.
            r.antiAlias(false)
            try { blended() }
            finally { r.antiAlias(true) }
            return
        }
        blended()
    }

}

private val CLOSED = listOf(true)
