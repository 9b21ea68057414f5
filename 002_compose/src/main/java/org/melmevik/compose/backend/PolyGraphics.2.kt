/*
 * PolyGraphics implements Compose's PlatformGraphics factory on top of the PolyBitmap,
 * PolyGradient and PolyEffect render types, returning its own canvas, paint, path, bitmap, shader,
 * effect and filter objects. Canvases draw through a BitmapRenderer that is stored on the target
 * bitmap and shared by later canvases for it. The gradient factories check the color and stop
 * lists, turn degenerate geometry into a solid or clear shader, and otherwise wrap a
 * GradientShader. createCompositeShader and transformShader work together: a DstIn of two clamped
 * gradients becomes a MaskedShader, which transformShader takes apart and rebuilds. Render effects
 * build up as an ordered ChainEffect list, with NoEffect standing for an empty list.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageBitmapConfig
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathIterator
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.StampedPathEffectStyle
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.colorspace.ColorSpace
import androidx.compose.ui.graphics.platform.PlatformBlurFilter
import androidx.compose.ui.graphics.platform.PlatformColorFilter
import androidx.compose.ui.graphics.platform.PlatformGraphics
import androidx.compose.ui.graphics.platform.PlatformRenderEffect
import androidx.compose.ui.graphics.platform.PlatformShader
import androidx.compose.ui.graphics.toArgb
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyEffect
import org.melmevik.compose.render.PolyGradient
import kotlin.math.max

internal object PolyGraphics : PlatformGraphics {

    override fun createCanvas(image: ImageBitmap): Canvas {
        // Only PolyImageBitmap images are accepted; any other ImageBitmap implementation makes
        // this cast throw ClassCastException.
        val target = image as PolyImageBitmap
        // The bitmap's renderer is created on first use and kept on the bitmap.
        val renderer = target.renderer ?: BitmapRenderer(target).also { target.renderer = it }
        return PolyCanvas(renderer)
    }

    override fun createPaint(): Paint = PolyPaint()

    /**
     * Blend support is decided by isPortableBlend, while every tile mode is reported as supported.
     */
    override fun isBlendModeSupported(blendMode: BlendMode): Boolean = isPortableBlend(blendMode)
    override fun isTileModeSupported(tileMode: TileMode): Boolean = true

    override fun createPath(): Path = PolyComposePath()
    override fun createPathIterator(path: Path, conicEvaluation: PathIterator.ConicEvaluation, tolerance: Float): PathIterator =
        PolyPathIterator(path, conicEvaluation, tolerance)

    override fun createPathMeasure(): PathMeasure = PolyPathMeasure()

    override fun createImageBitmap(width: Int, height: Int, config: ImageBitmapConfig, hasAlpha: Boolean, colorSpace: ColorSpace): ImageBitmap {
        // Each pixel takes four bytes, with alpha as the fourth byte; a 2×1 image has 8 bytes,
        // with alphas at indices 3 and 7.
        val pixels = ByteArray(width * height * 4) // zeroed: transparent black
        if (!hasAlpha) {
            // Opaque images start with every pixel's alpha at 0xFF.
            for (i in 3 until pixels.size step 4) pixels[i] = 0xFF.toByte()
        }
        return PolyImageBitmap(PolyBitmap(width, height, pixels), config, hasAlpha).owned()
    }

    /**
     * A null result from PolyBitmap.decode turns into an IllegalStateException whose message gives
     * the input size.
     */
    override fun decodeImageBitmap(bytes: ByteArray): ImageBitmap =
        PolyImageBitmap(
            PolyBitmap.decode(bytes) ?: error("cannot decode image (${bytes.size} bytes)")
        )

    override fun createLinearGradientShader(from: Offset, to: Offset, colors: List<Color>, colorStops: List<Float>?, tileMode: TileMode): Shader {
        validateColorStops(colors, colorStops)
        // Endpoints closer than DEGENERATE_GRADIENT are treated as coincident, because the
        // gradient would have no usable direction.
        if ((to - from).getDistance() <= DEGENERATE_GRADIENT) return degenerateGradient(colors, colorStops, tileMode, from)
        return Shader(GradientShader(PolyGradient.Points(colors.map { polyColor(it) }, colorStops, from.x, from.y, to.x, to.y), null, 0f, tileMode))
    }

    override fun createRadialGradientShader(center: Offset, radius: Float, colors: List<Color>, colorStops: List<Float>?, tileMode: TileMode): Shader {
        validateColorStops(colors, colorStops)
        if (radius <= DEGENERATE_GRADIENT) return degenerateGradient(colors, colorStops, tileMode, center)
        // The radial gradient holds only colors and stops; its center and radius go to
        // GradientShader, which has no such geometry for the linear case (null, 0f).
        return Shader(GradientShader(PolyGradient.Radial(colors.map { polyColor(it) }, colorStops), center, radius, tileMode))
    }

    override fun createSweepGradientShader(center: Offset, colors: List<Color>, colorStops: List<Float>?): Shader {
        validateColorStops(colors, colorStops)
        // No tile mode is passed here, so GradientShader falls back to its default for that
        // parameter.
        return Shader(GradientShader(PolyGradient.Sweep(colors.map { polyColor(it) }, colorStops), center, 0f))
    }

    private fun validateColorStops(colors: List<Color>, colorStops: List<Float>?) {
        if (colorStops == null) {
            // When stops are given, only equal length is checked, so empty or single-color lists
            // can get through; degenerateGradient handles the empty case.
            require(colors.size >= 2) { "colors must have length of at least 2 if colorStops is omitted." }
        } else {
            require(colors.size == colorStops.size) { "colors and colorStops arguments must have equal length." }
        }
    }

    /** Gradients whose endpoints coincide (linear) or whose radius is zero (radial) have
     *  no direction or profile: they draw as the last color under clamp (or with a single
     *  color), as the mean color under the other tile modes, and transparent under decal. */
    private fun degenerateGradient(colors: List<Color>, colorStops: List<Float>?, tileMode: TileMode, at: Offset): Shader {
        // Decal draws nothing outside a zero-size ramp, and an empty color list has no color to
        // show, so both give a clear shader.
        if (colors.isEmpty() || tileMode == TileMode.Decal) return Shader(ClearShader)
        val argb = when {
            tileMode == TileMode.Clamp || colors.size == 1 -> colors.last().toArgb()
            else -> averageColor(colors, colorStops)
        }
        // A one-color ramp is the same everywhere, so an arbitrary one-pixel horizontal direction
        // from the given point is enough.
        return Shader(GradientShader(PolyGradient.Points(
            colors = listOf(PolyColor(argb)),
            stops = null,
            x0 = at.x, y0 = at.y,
            x1 = at.x + 1f, y1 = at.y,
        ), null, 0f))
    }

    /** Stop-weighted average of the color ramp. */
    private fun averageColor(colors: List<Color>, colorStops: List<Float>?): Int {
        // Each segment adds both of its end colors, each weighted by half the segment's width (a
        // trapezoid rule); with no stops, red to blue gives a weight of 0.5 each, so A=255,
        // R=127.5→128, B=127.5→128.
        val segments = colors.size - 1
        val acc = FloatArray(4)
        fun add(c: Int, weight: Float) {
            // Channel i is read from bit 24−8i, so the order is alpha, red, green, blue, the same
            // order used to pack the result.
            for (i in 0..3) acc[i] += ((c ushr (24 - i * 8)) and 0xFF) * weight
        }
        for (i in 0 until segments) {
            val c0 = colors[i].toArgb()
            val c1 = colors[i + 1].toArgb()
            val span: Float
            if (colorStops == null) {
                span = 1f / segments
            } else {
                // Stops are clamped to [0,1] and each segment has at least zero width.
                val s0 = colorStops.subList(0, i + 1).maxOf { it }.coerceIn(0f, 1f)
                val s1 = colorStops[i + 1].coerceIn(s0, 1f)
                // The stretch before the first stop is filled with the first color; for example,
                // stops [0.25, 0.75] give each color 0.25 from the edge plus 0.25 from the middle
                // segment.
                if (i == 0 && s0 > 0f) add(c0, s0)
                if (i == segments - 1 && s1 < 1f) add(c1, 1f - s1)
                span = s1 - s0
            }
            add(c0, span / 2f)
            add(c1, span / 2f)
        }
        var argb = 0
        // Adding 0.5 and then truncating rounds each weighted channel to the nearest integer
        // before it is clamped to 0..255 and packed.
        for (i in 0..3) argb = argb or ((acc[i] + 0.5f).toInt().coerceIn(0, 255) shl (24 - i * 8))
        return argb
    }

    override fun createImageShader(image: ImageBitmap, tileModeX: TileMode, tileModeY: TileMode): Shader =
        Shader(ImageShader(image, tileModeX, tileModeY))

    override fun createCompositeShader(destination: Shader, source: Shader, blendMode: BlendMode): Shader =
        Shader(composite(destination.platformShader, source.platformShader, blendMode))

    private fun composite(dst: PlatformShader, src: PlatformShader, mode: BlendMode): PlatformShader {
        // Src and Dst each ignore the other shader, so that shader is returned unchanged.
        if (mode == BlendMode.Src) return src
        if (mode == BlendMode.Dst) return dst
        // A DstIn of two clamped gradients becomes the destination's colors masked by the
        // source's fade; everything else is composited generically.
        val color = (dst as? GradientShader)?.takeIf { it.tile == TileMode.Clamp }
        val mask = (src as? GradientShader)?.takeIf { it.tile == TileMode.Clamp }?.fade(1f)
        return if (mode == BlendMode.DstIn && color != null && mask != null) {
            // The original source shader is kept as well, so that transformShader can transform it
            // and composite it again.
            MaskedShader(color, mask, src)
        } else {
            CompositeShader(dst, src, mode)
        }
    }

    override fun transformShader(shader: Shader, matrix: Matrix): Shader {
        // An identity transform returns the shader unchanged, and a non-invertible transform makes
        // the shader draw nothing.
        val affine = affineOf(matrix)
        if (affine.contentEquals(IDENTITY)) return shader
        val inverse = invertAffine(affine) ?: return Shader(ClearShader)
        // A masked shader is rebuilt from its transformed color and source.
        val platform = shader.platformShader
        if (platform is MaskedShader) {
            // Sending the transformed parts back through composite lets it decide again between a
            // MaskedShader and a generic CompositeShader.
            return Shader(composite(
                transformedShader(platform.color, affine, inverse),
                transformedShader(platform.source, affine, inverse),
                BlendMode.DstIn,
            ))
        }
        return Shader(transformedShader(platform, affine, inverse))
    }

    override fun createBlurRenderEffect(renderEffect: RenderEffect?, radiusX: Float, radiusY: Float, edgeTreatment: TileMode): PlatformRenderEffect {
        // Negative radii count as zero; when both are zero no blur stage is added, and every edge
        // treatment except Decal clamps the edges.
        val rx = max(radiusX, 0f)
        val ry = max(radiusY, 0f)
        val blur = if (rx > 0f || ry > 0f) PolyEffect.Blur(rx, ry, clampEdges = edgeTreatment != TileMode.Decal) else null
        return renderEffect.chained(blur)
    }

    override fun createOffsetRenderEffect(renderEffect: RenderEffect?, offset: Offset): PlatformRenderEffect {
        val stage = if (offset.x != 0f || offset.y != 0f) PolyEffect.Offset(offset.x, offset.y) else null
        return renderEffect.chained(stage)
    }

    private fun RenderEffect?.chained(stage: PolyEffect?): PlatformRenderEffect {
        // Only the stages of an earlier ChainEffect are carried forward; NoEffect and a null
        // effect both start from an empty list.
        val prior = (this?.platformRenderEffect as? ChainEffect)?.items ?: emptyList()
        return when {
            // Stages keep their order of creation; a blur followed by a non-zero offset gives
            // ChainEffect [Blur, Offset], while a zero offset on no prior effect gives NoEffect.
            stage == null -> if (prior.isEmpty()) NoEffect else ChainEffect(prior)
            else -> ChainEffect(prior + stage)
        }
    }

    override fun createBlurFilter(radius: Float): PlatformBlurFilter = BlurFilter(radius)

    /**
     * A paint that is not a PolyPaint is left untouched; a null or non-BlurFilter filter sets its
     * blur radius to 0.
     */
    override fun setBlurFilter(paint: Paint, blur: PlatformBlurFilter?) {
        (paint as? PolyPaint)?.blur = (blur as? BlurFilter)?.radius ?: 0f
    }

    override fun createTintColorFilter(color: Color, blendMode: BlendMode): PlatformColorFilter =
        TintFilter(color, blendMode)

    override fun createColorMatrixColorFilter(colorMatrix: ColorMatrix): PlatformColorFilter =
        MatrixFilter(colorMatrix)

    /**
     * Multiply sits on the diagonal and add sits in the offset column, scaled to 0..255 (add.red
     * 0.5 adds 127.5 to red); alpha passes through unchanged.
     */
    override fun createLightingColorFilter(multiply: Color, add: Color): PlatformColorFilter = MatrixFilter(
        ColorMatrix(
            floatArrayOf(
                multiply.red, 0f, 0f, 0f, add.red * 255f,
                0f, multiply.green, 0f, 0f, add.green * 255f,
                0f, 0f, multiply.blue, 0f, add.blue * 255f,
                0f, 0f, 0f, 1f, 0f,
            )
        )
    )

    /**
     * Filters other than MatrixFilter report the identity matrix.
     */
    override fun colorMatrixFromFilter(filter: PlatformColorFilter): ColorMatrix =
        (filter as? MatrixFilter)?.matrix ?: ColorMatrix()

    /**
     * A non-positive radius gives NoPathEffect, which createChainPathEffect then drops from
     * chains.
     */
    override fun createCornerPathEffect(radius: Float): PathEffect =
        if (radius > 0f) CornerEffect(radius) else NoPathEffect

    override fun createDashPathEffect(intervals: FloatArray, phase: Float): PathEffect =
        DashEffect(intervals, phase)

    override fun createChainPathEffect(outer: PathEffect, inner: PathEffect): PathEffect = when {
        // Identity checks against NoPathEffect collapse the chain down to the effect that actually
        // does something.
        outer === NoPathEffect -> inner
        inner === NoPathEffect -> outer
        else -> ChainPathEffect(outer, inner)
    }

    // Each contour of the shape is copied together with its closed flag.
    override fun createStampedPathEffect(shape: Path, advance: Float, phase: Float, style: StampedPathEffectStyle): PathEffect {
        val poly = shape as PolyComposePath
        val contours = poly.allContours()
        // Writing !(advance > 0f) also turns away a NaN advance, and a shape with no contours has
        // nothing to stamp.
        if (!(advance > 0f) || contours.isEmpty()) return NoPathEffect
        return StampEffect(
            contours.map { it.copyOf() },
            BooleanArray(contours.size) { poly.closedAt(it) },
            advance,
            phase,
            style,
        )
    }

    /**
     * Colors reach PolyColor as packed ARGB ints, which is what all the gradient factories use.
     */
    internal fun polyColor(c: Color): PolyColor = PolyColor(c.toArgb())

    /**
     * 1/32768, about 3.05e-5, is the length or radius at or below which a gradient counts as
     * degenerate.
     */
    private const val DEGENERATE_GRADIENT = 1f / (1 shl 15)
}
