package org.melmevik.compose.host

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.IntSize
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.roundToInt
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.host.svg.Mat
import org.melmevik.compose.host.svg.SvgCanvas
import org.melmevik.compose.host.svg.SvgDoc
import org.melmevik.compose.render.PolyBitmap

/** UI oversampling factor; 1 by default. */
val LocalUiOversample: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

private const val MAX_SVG_RASTERS = 256

// Access-ordered LRU cache bounded at MAX_SVG_RASTERS entries via removeEldestEntry; not synchronized.
internal val svgRasters = object : LinkedHashMap<String, Raster>(64, 0.75f, true) {
    // Runs after each insert, so the map never keeps more than 256 entries.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Raster>) = size > MAX_SVG_RASTERS
}

// Second LRU cache with the same bound.
internal val contentRasters = object : LinkedHashMap<String, Raster>(64, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Raster>) = size > MAX_SVG_RASTERS
}

// Cached SVG sizes by key.
internal val svgSizes = ConcurrentHashMap<String, Size>()

// Regexes for the root element and its width/height/viewBox attributes.
internal val svgRoot = Regex("<svg\\b[^>]*>")

/**
 * The leading whitespace keeps "stroke-width" from matching. Only plain numbers with an optional
 * px match: width="24px" yields 24, while "50%" yields null from svgAttr.
 */
private fun svgAttrRegex(name: String) = Regex("\\s$name\\s*=\\s*[\"']\\s*([0-9.]+)\\s*(px)?\\s*[\"']")

internal val svgWidth = svgAttrRegex("width")

internal val svgHeight = svgAttrRegex("height")

/**
 * This captures the whole value. svgSeparators then splits "0 0 24 24" or "0,0,24,24" into four
 * parts.
 */
internal val svgViewBox = Regex("viewBox\\s*=\\s*[\"']([^\"']+)[\"']")

internal val svgSeparators = Regex("[\\s,]+")

internal fun svgAttr(el: String, attr: Regex): Float? = attr.find(el)?.groupValues?.get(1)?.toFloatOrNull()

/** An SVG rendered at one pixel size: the bitmap and its Compose image. */
class Raster(val bitmap: PolyBitmap) {
    val width: Int get() = bitmap.width
    val height: Int get() = bitmap.height
    val image: ImageBitmap = bitmap.asComposeImageBitmap()
}

/**
 * Paints an SVG document ([bytes]) by rasterising it with [SvgCanvas] at the pixel size it is drawn
 * at, times [scale] (oversampling), and drawing that raster scaled into the draw area.
 *
 * The intrinsic size is the root's width/height (or its viewBox size) in user units times
 * [density]; unspecified when the root gives neither. Rasters are cached by [key] and pixel size,
 * or, with a null [key], by the document's content.
 */
class OversampledSvgPainter(
    private val bytes: ByteArray,
    private val scale: Float,
    private val key: String?,
    private val density: Float,
) : Painter() {
    private val id: String = key ?: "content:${bytes.size}:${bytes.contentHashCode()}"
    private val rasters = if (key != null) svgRasters else contentRasters
    private val text: String by lazy { String(bytes, Charsets.UTF_8) }

    private var alpha = 1f
    private var colorFilter: ColorFilter? = null

    /** The root's size in user units, cached by [id]; [Size.Unspecified] when it gives none. */
    private val baseSize: Size = svgSizes.getOrPut(id) { rootSize(text) }

    override val intrinsicSize: Size =
        if (baseSize == Size.Unspecified) Size.Unspecified
        else Size(baseSize.width * density, baseSize.height * density)

    override fun applyAlpha(alpha: Float): Boolean {
        this.alpha = alpha
        return true
    }

    override fun applyColorFilter(colorFilter: ColorFilter?): Boolean {
        this.colorFilter = colorFilter
        return true
    }

    override fun DrawScope.onDraw() {
        // At least one pixel per side; e.g. 24 x 24 drawn at scale 2 rasterises 48 x 48.
        val pw = ceil(size.width * scale).toInt().coerceAtLeast(1)
        val ph = ceil(size.height * scale).toInt().coerceAtLeast(1)
        val cacheKey = "$id@${pw}x$ph"
        val raster = rasters[cacheKey] ?: render(pw, ph)?.also { rasters[cacheKey] = it } ?: return
        drawImage(
            raster.image,
            srcSize = IntSize(raster.width, raster.height),
            dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
            alpha = alpha,
            colorFilter = colorFilter,
        )
    }

    /** Renders the document into a [pw] x [ph] raster; null when it can't be parsed. */
    private fun render(pw: Int, ph: Int): Raster? {
        val doc = SvgDoc.parse(text) ?: return null
        val root = doc.root
        val p = doc.props(root)
        val vb = SvgCanvas.viewBox(p["viewBox"])
        val m = when {
            // The viewBox is fitted into the raster by preserveAspectRatio, as at any viewport size.
            vb != null -> SvgCanvas.viewBoxMatrix(vb, pw.toFloat(), ph.toFloat(), p["preserveAspectRatio"])
            baseSize != Size.Unspecified -> Mat.scale(pw / baseSize.width, ph / baseSize.height)
            else -> Mat.identity()
        }
        val vw = vb?.get(2) ?: if (baseSize != Size.Unspecified) baseSize.width else pw.toFloat()
        val vh = vb?.get(3) ?: if (baseSize != Size.Unspecified) baseSize.height else ph.toFloat()
        val acc = SvgCanvas(doc, pw, ph).render(root, m, vw, vh)
        // Premultiplied float RGBA to straight 8-bit RGBA.
        val px = ByteArray(pw * ph * 4)
        for (i in 0 until pw * ph) {
            val a = acc[i * 4 + 3]
            if (a <= 0f) continue
            for (c in 0 until 3) px[i * 4 + c] = (acc[i * 4 + c] / a * 255f).roundToInt().coerceIn(0, 255).toByte()
            px[i * 4 + 3] = (a * 255f).roundToInt().coerceIn(0, 255).toByte()
        }
        return Raster(PolyBitmap(pw, ph, px))
    }
}

/**
 * The root element's width and height in user units, each falling back to the viewBox size;
 * [Size.Unspecified] when either stays unknown.
 */
private fun rootSize(svg: String): Size {
    val el = svgRoot.find(svg)?.value ?: return Size.Unspecified
    val vb = svgViewBox.find(el)?.groupValues?.get(1)?.trim()?.split(svgSeparators)
        ?.mapNotNull { it.toFloatOrNull() }?.takeIf { it.size == 4 }
    val w = svgAttr(el, svgWidth) ?: vb?.get(2) ?: return Size.Unspecified
    val h = svgAttr(el, svgHeight) ?: vb?.get(3) ?: return Size.Unspecified
    return Size(w, h)
}
