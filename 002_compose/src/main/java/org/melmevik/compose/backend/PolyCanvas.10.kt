package org.melmevik.compose.backend

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import org.melmevik.compose.render.FilterQuality
import org.melmevik.compose.render.placeBlur
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.FilterQuality as FQ

class PolyCanvas : PolyDrawCanvas {

    override fun drawImageRect(
        image: ImageBitmap, srcOffset: IntOffset, srcSize: IntSize,
        dstOffset: IntOffset, dstSize: IntSize, paint: Paint,
    ) {
        val dx = dstOffset.x.toFloat()
        val dy = dstOffset.y.toFloat()
        val mode = paint.blendMode
        // Clear is handled before the cast below, so it works with any Paint and fills the
        // destination rect instead of drawing the image.
        if (mode == BlendMode.Clear) { drawRect(dx, dy, dx + dstSize.width, dy + dstSize.height, paint); return }
        // Any other paint must be a PolyPaint, or the cast throws.
        paint as PolyPaint
        fun draw(p: PolyPaint) = drawImage(
            image,
            srcOffset.x.toFloat(),
            srcOffset.y.toFloat(),
            srcSize.width.toFloat(),
            srcSize.height.toFloat(),
            dx,
            dy,
            dstSize.width.toFloat(),
            dstSize.height.toFloat(),
            p
        )
        // applies the paint's blend mode around the draw; Dst draws nothing
        fun drawBlended(p: PolyPaint) {
            val blendMode = p.blendMode
            if (blendMode == BlendMode.SrcOver) {
                draw(p)
                return
            }
            when (blendMode) {
                BlendMode.Dst -> Unit
                BlendMode.Clear -> {
                    val cleared = solid(p, 1f)
                    if (r.blend(2)) {
                        try { draw(cleared) } finally { r.blend(0) }
                    }
                }
                else -> {
                    val m = blendOf(blendMode)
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
        // Anti-aliasing is switched off only around this draw and turned back on in finally, even
        // if drawing throws.
        if (paint.isAntiAlias) drawBlended(paint) else {
            r.antiAlias(false)
            try {
                drawBlended(paint)
            } finally { r.antiAlias(true) }
        }
    }

    private fun drawImage(
        image: ImageBitmap, srcX: Float, srcY: Float, srcW: Float, srcH: Float,
        dstX: Float, dstY: Float, dstW: Float, dstH: Float, paint: PolyPaint,
    ) {
        // Images that are not PolyImageBitmap, or that hold no bitmap, draw nothing.
        val src = image as? PolyImageBitmap ?: return
        var bitmap = src.bitmap ?: return
        var sx = srcX
        var sy = srcY
        var sw = srcW
        var sh = srcH
        var dx = dstX
        var dy = dstY
        var dw = dstW
        var dh = dstH
        val blur = imageBlur
        // Blur swaps in a new bitmap and both rectangles, so every later step must read the
        // replaced values.
        val place = if (blur > 0f) placeBlur(bitmap, blur, sx, sy, sw, sh, dx, dy, dw, dh) else null
        if (place != null) {
            bitmap = place.bitmap
            sx = place.srcX
            sy = place.srcY
            sw = place.srcW
            sh = place.srcH
            dx = place.x
            dy = place.y
            dw = place.w
            dh = place.h
        }
        // White tint carrying the paint alpha; alpha 0.5 gives 127, so 0x7FFFFFFF.
        var tint: Int = ((paint.alpha * 255f).toInt().coerceIn(0, 255) shl 24) or 0xFFFFFF
        when (val f = paint.colorFilter?.let { PolyPaint.filterPlatform(it) }) {
            is MatrixFilter -> bitmap = recolored(bitmap, f.matrix)
            is TintFilter -> {
                val c = f.color.toArgb()
                when (f.blendMode) {
                    // destination unchanged
                    BlendMode.Dst -> Unit
                    // keep only pixels covered by the source: whiten the bitmap, then tint it
                    BlendMode.SrcIn -> {
                        if (!isWhite(bitmap)) bitmap = recolored(bitmap, WHITEN)
                        tint = withAlpha(c, paint.alpha)
                    }
                    // plain coverage blend with the paint's alpha
                    BlendMode.Modulate -> tint = withAlpha(c, paint.alpha)
                    // opaque bitmap: tint by the multiplied colour; otherwise tint the pixels themselves
                    BlendMode.Multiply -> if (isOpaque(bitmap)) tint = multiplied(f.color, paint.alpha)
                    else bitmap = tinted(bitmap, c, f.blendMode)
                    else -> bitmap = tinted(bitmap, c, f.blendMode)
                }
            }
            else -> Unit
        }
        val texW = bitmap.width.toFloat()
        val texH = bitmap.height.toFloat()
        val filter = when (paint.filterQuality) {
            // A blurred placement is never sampled with None; it uses at least Low.
            FQ.None -> if (place != null) FilterQuality.Low else FilterQuality.None
            FQ.Low -> FilterQuality.Low
            FQ.Medium -> FilterQuality.Medium
            else -> FilterQuality.High
        }
        // UVs are normalised by the size of the bitmap actually drawn, which may be the blurred or
        // recoloured one; e.g. sx=16, sw=32 on a 64-wide texture gives u 0.25 to 0.75.
        r.image(
            bitmap,
            dx, dy, dw, dh,
            sx / texW, sy / texH, (sx + sw) / texW, (sy + sh) / texH,
            tint, filter
        )
    }

    private fun withAlpha(c: Int, alpha: Float): Int {
        // E.g. 0x80FF0000 at alpha 0.5 gives 0x40FF0000.
        val a = ((c ushr 24) * alpha).toInt().coerceIn(0, 255)
        return (a shl 24) or (c and 0xFFFFFF)
    }

    // the paint's alpha packed with the colour's channels weighted by the colour's own alpha
    private fun multiplied(c: Color, alpha: Float): Int {
        // E.g. colour alpha 0.5, red 1.0 gives channel 127.
        fun ch(fullAlpha: Float, c: Float): Int = ((fullAlpha * c) * 255f).toInt().coerceIn(0, 255)
        return ((alpha * 255f).toInt().coerceIn(0, 255) shl 24) or
                (ch(c.alpha, c.red) shl 16) or (ch(c.alpha, c.green) shl 8) or ch(c.alpha, c.blue)
    }
}
