package org.melmevik.compose.effect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.isUnspecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import org.melmevik.compose.backend.drawBackdropGlass
import org.melmevik.compose.backend.drawPoly
import org.melmevik.compose.backend.PolyDrawCanvas
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.alphaByte
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

private const val DEFAULT_REFRACTION = 0.85f
private val DefaultBand = 22.dp
private val DefaultReach = 160.dp

// Direction toward the fixed resting light (up and to the left), so the top and left of every rim read brighter.
private val RestingLight = Offset(-0.57f, -0.82f)
private const val LIGHT_HEIGHT = 0.25f
private const val RIM_TILT_XY = 0.6f
private const val RIM_TILT_Z = 0.8f
// Below this added alpha a live rim point is left clear.
private const val MIN_LIGHT = 0.008f
private const val CELL = 32f

// Extra distance added to a panel's reach when deciding whether the light is near enough to draw.
private val GateSlack = 160.dp
private val DefaultGlowRadius = 90.dp
private const val GLOW_SIZE = 128
private const val FADE = 12f
// At or below this presence the cursor light is treated as gone.
private const val FADED = 0.002f
private const val SNAP = 0.02f
private const val NO_CELL = Int.MIN_VALUE

// Perimeters are memoized per size and stroke; the access-ordered cache keeps at most this many.
private const val RIM_CACHE = 256

// RGB channel mask, and the cap on a rim point's resting plus live alpha.
private const val RGB_MASK = 0xFFFFFF
private const val RIM_ALPHA_CAP = 0.7f

// How strongly the cursor light brightens the rim.
private const val LIGHT_GAIN = 0.4f

// White radial falloff used as the glow sprite, built on first use.
private val glowBitmap by lazy {
    val pixels = ByteArray(GLOW_SIZE * GLOW_SIZE * 4)
    for (y in 0 until GLOW_SIZE) for (x in 0 until GLOW_SIZE) {
        // Pixel centers map into (-1, 1): x = 0 gives -0.9922. Alpha is 1 at the center and falls
        // to 0 at the inscribed circle, and the corners stay clear.
        val dx = (x + 0.5f) / GLOW_SIZE * 2f - 1f
        val dy = (y + 0.5f) / GLOW_SIZE * 2f - 1f
        val at = (y * GLOW_SIZE + x) * 4
        // -1 is 0xFF, white.
        pixels[at] = -1; pixels[at + 1] = -1; pixels[at + 2] = -1
        pixels[at + 3] = alphaByte((1f - sqrt(dx * dx + dy * dy)).coerceAtLeast(0f)).toByte()
    }
    PolyBitmap(GLOW_SIZE, GLOW_SIZE, pixels)
}

private val rims = object : LinkedHashMap<RimKey, Perimeter>(64, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<RimKey, Perimeter>) =
        size > RIM_CACHE
}

/**
 * Glass panel for [shape]. With [frosted] the backdrop glass and [tint] are drawn behind the content unless
 * [opaque] returns true. Non-generic outlines get a resting rim stroked in [rimColor], and with [light] that rim is
 * re-lit in [lightColor] by the shared cursor light when it comes within [reach] of the panel.
 *
 * [tint], [rimColor], [lightColor], [alpha] and [opaque] are lambdas read at draw time.
 */
@Composable
fun Modifier.polyGlass(
    shape: Shape,
    frosted: Boolean = false,
    tint: () -> Color = remember { { Color.White.copy(alpha = 0.1f) } },
    rimColor: () -> Color = remember { { Color.White } },
    light: Boolean = true,
    lightColor: () -> Color = remember { { Color.White } },
    alpha: () -> Float = remember { { 1f } },
    band: Dp = DefaultBand,
    refraction: Float = DEFAULT_REFRACTION,
    reach: Dp = DefaultReach,
    opaque: () -> Boolean = remember { { LiquidGlassSettings.reduceTransparency } },
): Modifier {
    val density = LocalDensity.current
    val reachPx = with(density) { reach.toPx() }
    val colors = GlassColors(tint, rimColor, lightColor, opaque)
    // Without light, near is always false and the cursor is always Unspecified.
    if (!light) return glassSurface(shape, frosted, colors, alpha, band, refraction, reachPx,
        remember { { false } }, remember { { Offset.Unspecified } })
    // Bounds in window coordinates, matching the light position.
    var bounds by remember { mutableStateOf(Rect.Zero) }
    // The cursor is used out to twice reach, where the range falloff has dropped to 1 / 5.
    val range = reachPx * 2f
    // Panels farther than range plus the slack from the light skip the live light entirely.
    val slack = with(density) { GateSlack.toPx() }
    // derivedStateOf notifies readers only when the boolean flips, not on every bounds change.
    val near = remember(range, slack) { derivedStateOf { lightNear(bounds, range + slack) } }
    return onGloballyPositioned(remember {
        { coordinates: LayoutCoordinates -> bounds = Rect(coordinates.positionInWindow(), coordinates.size.toSize()) }
    })
        .graphicsLayer(remember<GraphicsLayerScope.() -> Unit> { {} })
        .glassSurface(shape, frosted, colors, alpha, band, refraction, reachPx,
            remember(near) { { near.value } }, remember(range) { { cursorNear(bounds, range) } })
}

/**
 * Glass fill split at [splitX]: the part left of it is drawn at [leftAlpha], the rest at [rightAlpha], each with
 * [tint]. Only the backdrop glass and tint are drawn, and neither when [opaque] returns true.
 */
fun Modifier.polyGlassSplit(
    shape: Shape,
    splitX: Dp,
    leftAlpha: Float,
    rightAlpha: Float,
    tint: () -> Color = { Color.White.copy(alpha = 0.1f) },
    band: Dp = DefaultBand,
    refraction: Float = DEFAULT_REFRACTION,
    opaque: () -> Boolean = { LiquidGlassSettings.reduceTransparency },
): Modifier = drawWithCache {
    val outline = shape.createOutline(size, layoutDirection, this)
    // Only the top-left radius is used, and non-rounded outlines get 0.
    val radius = (outline as? Outline.Rounded)?.roundRect?.topLeftCornerRadius?.x ?: 0f
    val bandPx = band.toPx()
    // Whole pixels clamped to [0, width]. A split past the width leaves the right part empty.
    val split = splitX.roundToPx().coerceIn(0, size.width.roundToInt()).toFloat()
    onDrawWithContent {
        // Opaque draws the content alone.
        if (opaque()) { drawContent(); return@onDrawWithContent }
        val fill = tint()
        clipRect(right = split) { drawBackdropGlass(size, radius, bandPx, refraction, leftAlpha); drawGlassTint(fill, radius, leftAlpha) }
        clipRect(left = split) { drawBackdropGlass(size, radius, bandPx, refraction, rightAlpha); drawGlassTint(fill, radius, rightAlpha) }
        drawContent()
    }
}

/**
 * Draws a soft glow of [color] around the cursor light over the content, clipped to [shape]'s corner radius, at
 * [strength] times the light's presence and [radius] in size. [isolate] puts the panel in its own graphics layer.
 */
@Composable
fun Modifier.polyGlassGlow(
    shape: Shape,
    strength: Float,
    radius: Dp = DefaultGlowRadius,
    color: Color = Color.White,
    isolate: Boolean = true,
): Modifier {
    // Bounds in window coordinates, matching the light position; the glow is only drawn within radius plus the slack.
    var bounds by remember { mutableStateOf(Rect.Zero) }
    val density = LocalDensity.current
    val reach = with(density) { radius.toPx() }
    val slack = with(density) { GateSlack.toPx() }
    // The color's alpha is dropped, and strength times presence sets the glow alpha.
    val rgb = color.toArgb() and RGB_MASK
    val near = remember(reach, slack) { derivedStateOf { lightNear(bounds, reach + slack) } }
    return then(if (isolate) Modifier.graphicsLayer(remember<GraphicsLayerScope.() -> Unit> { {} }) else Modifier)
        .onGloballyPositioned(remember {
            { coordinates: LayoutCoordinates -> bounds = Rect(coordinates.positionInWindow(), coordinates.size.toSize()) }
        })
        .drawWithCache(remember<CacheDrawScope.() -> DrawResult>(shape, near, reach, strength, rgb) {
            {
                val outline = shape.createOutline(size, layoutDirection, this)
                val corner = (outline as? Outline.Rounded)?.roundRect?.topLeftCornerRadius?.x ?: 0f
                val w = size.width
                val h = size.height
                onDrawWithContent {
                    drawContent()
                    if (near.value) drawLight(0f, 0f, w, h, { lightKey(cursorNear(bounds, reach), strength, rgb) }) { renderer ->
                        val cursor = cursorNear(bounds, reach)
                        if (cursor.isUnspecified) return@drawLight
                        val alpha = strength * PolyGlassLight.presence
                        if (alpha <= 0f) return@drawLight
                        renderer.save()
                        renderer.clipRRect(0f, 0f, w, h, corner)
                        // The sprite is a 2 * reach square centered on the cursor, so the glow
                        // fades out at reach.
                        renderer.image(glowBitmap, cursor.x - reach, cursor.y - reach, reach * 2f, reach * 2f,
                            0f, 0f, 1f, 1f, tinted(alpha, rgb))
                        renderer.restore()
                    }
                }
            }
        })
}

/** Resting rim brightness for the outward normal ([nx], [ny]): a base level, brighter where it faces
 * [RestingLight], and a little on the opposite side. */
internal fun restingLight(nx: Float, ny: Float): Float {
    // The dot product is at most about 1, so a rim facing the light reaches about 0.35, the
    // opposite side 0.13, and the sides 0.05.
    val facing = max(nx * RestingLight.x + ny * RestingLight.y, 0f)
    val facingRear = max(-(nx * RestingLight.x + ny * RestingLight.y), 0f)
    return 0.05f + 0.30f * facing * facing + 0.08f * facingRear * facingRear
}

// Packs [alpha] and the low 24 bits of [rgb] into an ARGB int.
internal fun tinted(alpha: Float, rgb: Int): Int = (alphaByte(alpha) shl 24) or (rgb and RGB_MASK)

private fun DrawScope.drawGlassTint(tint: Color, radius: Float, alpha: Float) {
    if (tint.alpha <= 0f || alpha <= 0f) return
    // Panel alpha is capped at 1, so the tint never exceeds its own alpha.
    drawRoundRect(color = tint.copy(alpha = tint.alpha * alpha.coerceAtMost(1f)),
        cornerRadius = CornerRadius(radius, radius))
}

// Whether the light's current cell lies within [range] of [bounds].
private fun lightNear(bounds: Rect, range: Float): Boolean {
    if (bounds.isEmpty) return false
    val cell = PolyGlassLight.cell ?: return false
    return distance(bounds, cell) <= range
}

// Cursor position relative to [bounds], or Unspecified when the light is unknown, faded or out of [range].
private fun cursorNear(bounds: Rect, range: Float): Offset {
    // sample runs before known, presence and position are read.
    PolyGlassLight.sample()
    if (!PolyGlassLight.known || bounds.isEmpty || PolyGlassLight.presence <= FADED) return Offset.Unspecified
    val position = PolyGlassLight.position
    if (distance(bounds, position) > range) return Offset.Unspecified
    // The result is local to bounds.
    return position - bounds.topLeft
}

// Key for a live light draw: cursor in eighths of a pixel, presence in 255 steps, color and the exact alpha bits.
private fun lightKey(cursor: Offset, alpha: Float, rgb: Int): Int {
    // Unspecified cursors all share key 0.
    if (cursor.isUnspecified) return 0
    // Quantized, so tiny moves give the same key: x = 10.06 and x = 10.0 both give 80.
    var hash = (cursor.x * 8f).roundToInt()
    hash = 31 * hash + (cursor.y * 8f).roundToInt()
    hash = 31 * hash + (PolyGlassLight.presence * 255f).roundToInt()
    hash = 31 * hash + rgb
    return 31 * hash + alpha.toRawBits()
}

private fun distance(bounds: Rect, p: Offset): Float {
    // Zero inside the rectangle. With bounds (0, 0, 100, 50) and p = (130, 90), dx = 30, dy = 40
    // and the distance is 50.
    val dx = max(max(bounds.left - p.x, p.x - bounds.right), 0f)
    val dy = max(max(bounds.top - p.y, p.y - bounds.bottom), 0f)
    return sqrt(dx * dx + dy * dy)
}

private fun cachedPerimeter(w: Float, h: Float, radius: Float, width: Float, lineStep: Float, cornerStep: Float): Perimeter =
    synchronized(rims) {
        rims.getOrPut(RimKey(w, h, radius, width, lineStep, cornerStep)) {
            // Half the stroke width is the inset, so the stroke stays inside the size.
            perimeter(w, h, radius, width / 2f, lineStep, cornerStep)
        }
    }

// Stroke points and outward normals around a rounded rectangle inset by [inset] (half the stroke width), sampled
// every [lineStep] along the edges and every [cornerStep] along the corners.
private fun perimeter(w: Float, h: Float, radius: Float, inset: Float, lineStep: Float, cornerStep: Float): Perimeter {
    val pts = ArrayList<Float>()
    val nrm = ArrayList<Float>()
    val l = inset; val t = inset; val r = w - inset; val b = h - inset
    // Radius is clamped to [0, half the shorter inset side]. With w = 100, h = 40, radius = 30 and
    // inset 1, cr = min(29, 19) = 19.
    val cr = min(max(radius - inset, 0f), min((r - l) / 2f, (b - t) / 2f))
    fun add(px: Float, py: Float, nx: Float, ny: Float) {
        pts.add(px); pts.add(py); nrm.add(nx); nrm.add(ny)
    }
    fun line(x0: Float, y0: Float, x1: Float, y1: Float, nx: Float, ny: Float) {
        val len = hypot(x1 - x0, y1 - y0)
        // At least one step, so a zero-length edge still adds its start point.
        val steps = max(1, ceil(len / lineStep).toInt())
        // The end point is left out because the next corner starts there, so joins are never
        // doubled.
        for (s in 0 until steps) add(x0 + (x1 - x0) * s / steps, y0 + (y1 - y0) * s / steps, nx, ny)
    }
    fun corner(cx: Float, cy: Float, from: Double) {
        // With no radius a corner is one point at the vertex, with the start-angle normal.
        if (cr <= 0f) { add(cx, cy, cos(from).toFloat(), sin(from).toFloat()); return }
        // Steps track the arc length, at least 2: cr = 19 and cornerStep = 3 give ceil(9.95) = 10.
        val steps = max(2, ceil(cr * PI / 2 / cornerStep).toInt())
        for (s in 0 until steps) {
            val a = from + PI / 2 * s / steps; val ca = cos(a).toFloat(); val sa = sin(a).toFloat()
            add(cx + ca * cr, cy + sa * cr, ca, sa)
        }
    }
    // Points run clockwise (y down) from the top edge, and each corner's arc begins where the
    // previous edge ends.
    line(l + cr, t, r - cr, t, 0f, -1f); corner(r - cr, t + cr, -PI / 2)
    line(r, t + cr, r, b - cr, 1f, 0f); corner(r - cr, b - cr, 0.0)
    line(r - cr, b, l + cr, b, 0f, 1f); corner(l + cr, b - cr, PI / 2)
    line(l, b - cr, l, t + cr, -1f, 0f); corner(l + cr, t + cr, PI)
    return Perimeter(pts.toFloatArray(), nrm.toFloatArray(),
        floatArrayOf(0f, 0f, w, h, radius))
}

// Shared drawing for polyGlass: optional backdrop glass and tint behind the content, then the resting rim and,
// while [near] holds, the cursor light on top.
private fun Modifier.glassSurface(
    shape: Shape,
    frosted: Boolean,
    colors: GlassColors,
    alpha: () -> Float,
    band: Dp,
    refraction: Float,
    reach: Float,
    near: () -> Boolean,
    cursor: () -> Offset,
): Modifier = drawWithCache {
    val outline = shape.createOutline(size, layoutDirection, this)
    val radius = (outline as? Outline.Rounded)?.roundRect?.topLeftCornerRadius?.x ?: 0f
    val bandPx = band.toPx()
    val width = 1.dp.toPx()
    // Generic outlines get no rim.
    val rim = if (outline is Outline.Generic) null
    else cachedPerimeter(size.width, size.height, radius, width, 8.dp.toPx(), 3.dp.toPx())
    // Per-point colors reused by the live rim light.
    val lit = rim?.let { IntArray(it.size) }
    // The live area reaches this far past each side: a 2 px stroke gives 3 px.
    val fringe = width / 2f + 2f
    onDrawWithContent {
        val a = alpha()
        if (frosted && !colors.opaque()) {
            drawBackdropGlass(size, radius, bandPx, refraction, a)
            // Tint alpha follows the panel alpha.
            val tint = colors.tint()
            if (tint.alpha > 0f && a > 0f) drawOutline(outline, tint.copy(alpha = tint.alpha * a.coerceAtMost(1f)))
        }
        drawContent()
        if (rim == null || lit == null || a <= 0f) return@onDrawWithContent
        val rimColor = colors.rim()
        drawRestingRim(rim, width, a * rimColor.alpha, rimColor.toArgb() and RGB_MASK)
        val lightColor = colors.light()
        val lightRgb = lightColor.toArgb() and RGB_MASK
        // This is panel alpha times the light color's alpha.
        val presenceAlpha = a * lightColor.alpha
        if (near()) drawLight(-fringe, -fringe, size.width + fringe * 2f,
            size.height + fringe * 2f, { lightKey(cursor(), presenceAlpha, lightRgb) }) { renderer ->
            val c = cursor()
            if (!c.isUnspecified) renderer.drawRimLight(rim, lit, c, reach, width, presenceAlpha, lightRgb)
        }
    }
}

// Draws [block] through the poly renderer's live path over the given area, keyed by [key].
private fun DrawScope.drawLight(x: Float, y: Float, w: Float, h: Float, key: () -> Int, block: (PolyRenderer) -> Unit) {
    drawPoly {
        renderer.live(x, y, w, h, key, block)
    }
}

// Strokes the resting rim when drawing onto a PolyDrawCanvas.
private fun DrawScope.drawRestingRim(rim: Perimeter, width: Float, alpha: Float, rgb: Int) {
    val colors = rim.restingColors(alpha, rgb)
    val canvas = drawContext.canvas
    // The resting rim is drawn only on a PolyDrawCanvas.
    val poly = canvas as? PolyDrawCanvas ?: return
    poly.polyOp { operations -> operations.renderer.strokeColorRing(rim.points, rim.normals, colors, width, rim.shape) }
}

// Brightens the rim toward the cursor on top of the resting light, scaled by the light's presence; points it
// barely brightens stay clear, and nothing is stroked when no point is lit.
private fun PolyRenderer.drawRimLight(rim: Perimeter, colors: IntArray, cursor: Offset, reach: Float, width: Float, alpha: Float, rgb: Int) {
    val presence = PolyGlassLight.presence
    if (presence <= 0f) return
    val n = rim.size
    val px = rim.points
    val nrm = rim.normals
    val resting = rim.resting
    // Light height above the panel: with reach 160 px, lift is 40 px.
    val lift = reach * LIGHT_HEIGHT
    val lift2 = lift * lift
    val rangeInv = 1f / (reach * reach)
    var any = false
    for (i in 0 until n) {
        val dx = cursor.x - px[i * 2]
        val dy = cursor.y - px[i * 2 + 1]
        val d2 = dx * dx + dy * dy
        // The lift term tilts the light toward the viewer, so points facing slightly away from the
        // cursor still catch some light.
        val facing = max((nrm[i * 2] * dx + nrm[i * 2 + 1] * dy) * RIM_TILT_XY + lift * RIM_TILT_Z, 0f)
        val r2 = 1f + d2 * rangeInv
        // Falls off as 1 / (d² + lift²) and again by 1 / (1 + d² / reach²). With the cursor on a
        // point, facing is 0.8 * lift, so boost = 0.4 * 0.64 = 0.256 * presence at any reach.
        val boost = LIGHT_GAIN * facing * facing / (d2 + lift2) / r2 * presence
        val restingAlpha = resting[i] * alpha
        // Resting plus boost is capped at 0.7 before the panel alpha is applied.
        val total = min(resting[i] + boost, RIM_ALPHA_CAP) * alpha
        // Alpha that, drawn over the resting stroke, brings the point up to the total.
        val merged = 1f - (1f - total) / (1f - restingAlpha)
        // A zero color leaves the point clear; any is set only if some point gets a color.
        colors[i] = if (merged < MIN_LIGHT) 0 else { any = true; tinted(merged, rgb) }
    }
    if (any) strokeColorRing(px, nrm, colors, width, rim.shape)
}
