/*
 * Draws glass-like surfaces in Compose: a frosted backdrop with a tint, a thin rim lit from a
 * fixed resting direction, and a rim highlight plus a radial glow that follow the shared pointer
 * light in PolyGlassLight. Each lit modifier stores its window bounds from onGloballyPositioned
 * and computes a derived "near" flag from them, so the light path runs only close to the pointer.
 * At draw time the light position is turned into local coordinates. Rim geometry is sampled once
 * per size and corner set into a Perimeter of points and outward normals, held in a shared LRU
 * cache and recoloured per sample each frame.
 */
package org.melmevik.compose.effect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.isUnspecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.melmevik.compose.backend.PolyDrawCanvas
import org.melmevik.compose.backend.clipTo
import org.melmevik.compose.backend.drawBackdropGlass
import org.melmevik.compose.backend.drawPoly
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.alphaByte

private const val DEFAULT_REFRACTION = 0.85f

/**
 * Roughly unit-length direction toward the upper left in screen coordinates (y grows downward);
 * restingLight brightens rim normals that face it.
 */
private val RestingLight = Offset(-0.57f, -0.82f)

/**
 * Height of the pointer light above the surface as a fraction of reach; it keeps the lamp term
 * finite when the pointer sits on a rim sample.
 */
private const val LIGHT_HEIGHT = 0.25f

/**
 * Weights that mix the in-plane pointer direction with the fixed lift in drawRimLight's facing
 * term.
 */
private const val RIM_TILT_XY = 0.6f
private const val RIM_TILT_Z = 0.8f

/**
 * Over-alpha below this leaves a rim sample fully transparent.
 */
private const val MIN_LIGHT = 0.008f

private const val CELL = 32f

/**
 * Extra distance added to the near gate so it opens before the pointer is within the drawing
 * range.
 */
private val GateSlack = 160.dp

private const val GLOW_SIZE = 128
private const val FADE = 12f
private const val FADED = 0.002f
private const val SNAP = 0.02f

private const val NO_CELL = Int.MIN_VALUE

/**
 * Most perimeters kept in the rims LRU map before the least recently used one is evicted.
 */
private const val RIM_CACHE = 256

private const val RGB_MASK = 0xFFFFFF

/**
 * Upper limit on resting plus lamp alpha for a rim sample, applied before scaling by the surface
 * amount.
 */
private const val RIM_ALPHA_CAP = 0.7f

private const val LIGHT_GAIN = 0.4f

private val DefaultBand = 22.dp

private val DefaultReach = 160.dp

/**
 * Glass surface modifier; when light is true it also tracks its window bounds and draws a
 * pointer-following rim highlight inside its own graphics layer.
 */
@Composable
fun Modifier.polyGlass(
    shape: Shape,
    frosted: Boolean = false,
    tint: () -> Color = { Color.Transparent },
    rimColor: () -> Color = { Color.White },
    light: Boolean = true,
    lightColor: () -> Color = { Color.White },
    alpha: () -> Float = { 1f },
    band: Dp = DefaultBand,
    refraction: Float = DEFAULT_REFRACTION,
    reach: Dp = DefaultReach,
    opaque: () -> Boolean = { LiquidGlassSettings.reduceTransparency },
): Modifier {
    val density = LocalDensity.current
    val reachPx = with(density) { reach.toPx() }
    // Colour lambdas are wrapped without being invoked, so they are read on each draw and not at
    // composition.
    val colors = GlassColors(tint, rimColor, lightColor, opaque)

    // Without light there is no bounds tracking and no layer: the gate is always false and the
    // cursor is always unspecified.
    if (!light) {
        return glassSurface(shape, frosted, colors, alpha, band, refraction, reachPx, near = { false }, cursor = { Offset.Unspecified },)
    }

    var bounds by remember { mutableStateOf(Rect.Zero) }
    // The cursor is reported up to twice the reach from the bounds; for example, a reach of 160 px
    // gives 320 px.
    val range = reachPx * 2f
    val slack = with(density) { GateSlack.toPx() }

    // Remembered per range and slack; derivedStateOf recomputes when the bounds state changes, and
    // readers see only the boolean result. The gate is wider than the cursor range by the slack.
    val near = remember(range, slack) { derivedStateOf { lightNear(bounds, range + slack) } }

    // Bounds are in window coordinates, matching the pointer position that cursorNear subtracts
    // from.
    return this.onGloballyPositioned { bounds = Rect(it.positionInWindow(), it.size.toSize()) }
        .graphicsLayer { /* draw into its own layer */ }
        .glassSurface(shape, frosted, colors, alpha, band, refraction, reachPx, near = { near.value }, cursor = { cursorNear(bounds, range) },)
}

/**
 * Frosted glass with separate opacities left and right of splitX; the content is drawn on top
 * afterwards.
 */
fun Modifier.polyGlassSplit(shape: Shape, splitX: Dp, leftAlpha: Float, rightAlpha: Float, tint: () -> Color = { Color.Transparent }, band: Dp = DefaultBand, refraction: Float = DEFAULT_REFRACTION, opaque: () -> Boolean = { LiquidGlassSettings.reduceTransparency },): Modifier = drawWithCache {
    val outline = shape.createOutline(size, layoutDirection, this)
    // Only the top-left corner's x radius is used; any outline that is not rounded gets square
    // corners.
    val radius = (outline as? Outline.Rounded)?.roundRect?.topLeftCornerRadius?.x ?: 0f
    val bandPx = band.toPx()
    // The split is rounded to a whole pixel and clamped to the width; for example, 50 dp at
    // density 2 is 100 px, and with a width of 80 it becomes 80.
    val split = splitX.roundToPx().coerceIn(0, size.width.roundToInt()).toFloat()
    onDrawWithContent {
        // With reduced transparency only the content is drawn.
        if (opaque()) {
            drawContent()
            return@onDrawWithContent
        }
        val fill = tint()
        // Equal alphas are drawn in one unclipped pass; zero draws no glass.
        if (leftAlpha == rightAlpha) {
            if (leftAlpha > 0f) {
                drawBackdropGlass(size, radius, bandPx, refraction, leftAlpha)
                drawGlassTint(fill, radius, leftAlpha)
            }
        } else {
            // Each side is drawn only when its clip is non-empty and its alpha is positive, so a
            // split at 0 or at the full width draws just one side.
            if (split > 0f && leftAlpha > 0f) {
                clipRect(right = split) {
                    drawBackdropGlass(size, radius, bandPx, refraction, leftAlpha)
                    drawGlassTint(fill, radius, leftAlpha)
                }
            }
            if (split < size.width && rightAlpha > 0f) {
                clipRect(left = split) {
                    drawBackdropGlass(size, radius, bandPx, refraction, rightAlpha)
                    drawGlassTint(fill, radius, rightAlpha)
                }
            }
        }

        drawContent()
    }
}

/**
 * Pointer-following glow over the content, clipped to [shape] and tinted with [color].
 * Drawn only while the pointer light is near the element.
 */
@Composable
fun Modifier.polyGlassGlow(shape: Shape, strength: Float, radius: Dp = DefaultGlowRadius, color: Color = Color.White, isolate: Boolean = true,): Modifier {
    // Window bounds, written after layout and read by the gate and by cursorNear.
    var bounds by remember { mutableStateOf(Rect.Zero) }
    val density = LocalDensity.current
    val reach = with(density) { radius.toPx() }
    val slack = with(density) { GateSlack.toPx() }
    // The colour's alpha is dropped; visibility comes from strength and light presence alone.
    val rgb = color.toArgb() and 0xFFFFFF
    val near = remember(reach, slack) {
        derivedStateOf {
            lightNear(bounds, reach + slack)
        }
    }

    return this
        .then(
            if (isolate) {
                // With isolate the glow is drawn inside its own graphics layer.
                Modifier.graphicsLayer {}
            } else {
                Modifier
            },
        ).onGloballyPositioned {
            bounds = Rect(it.positionInWindow(), it.size.toSize())
        }.drawWithCache {
            val outline = shape.createOutline(size, layoutDirection, this)
            // A generic outline's path is reused as is; other outlines are converted to a new path
            // once per cache pass.
            val clip =
                (outline as? Outline.Generic)?.path
                    ?: Path().also { it.addOutline(outline) }
            val w = size.width
            val h = size.height

            onDrawWithContent {
                // The glow goes over the content, and only while the gate is open.
                drawContent()
                if (!near.value) {
                    return@onDrawWithContent
                }

                // The key changes when the cursor (at 1/8 px), presence, strength or colour
                // changes.
                drawLight(
                    0f,
                    0f,
                    w,
                    h,
                    key = { lightKey(cursorNear(bounds, reach), strength, rgb) },
                ) { r ->
                    val center = cursorNear(bounds, reach)
                    // Unspecified means the pointer is out of range, unknown or faded.
                    if (center.isUnspecified) {
                        return@drawLight
                    }
                    val alpha = strength * PolyGlassLight.presence
                    if (alpha <= 0f) {
                        return@drawLight
                    }
                    // The clip is scoped between save and restore so it does not leak into later
                    // drawing.
                    r.save()
                    r.clipTo(clip)
                    // A square of side 2·reach centred on the pointer; for example, with a reach
                    // of 90 and the pointer at (100, 40) it covers x 10..190 and y −50..130.
                    r.image(
                        GlowBitmap,
                        center.x - reach,
                        center.y - reach,
                        reach * 2f,
                        reach * 2f,
                        0f,
                        0f,
                        1f,
                        1f,
                        tinted(alpha, rgb),
                    )
                    r.restore()
                }
            }
        }
}

/** Fill, rim, and pointer light for one surface. */
private fun Modifier.glassSurface(shape: Shape, frosted: Boolean, colors: GlassColors, opacity: () -> Float, band: Dp, refraction: Float, reach: Float, near: () -> Boolean, cursor: () -> Offset,): Modifier = drawWithCache {
    val outline = shape.createOutline(size, layoutDirection, this)
    // The frosted body uses only the top-left radius; the rim uses all four radii.
    val radius = (outline as? Outline.Rounded)?.roundRect?.topLeftCornerRadius?.x ?: 0f
    val bandPx = band.toPx()

    val rimWidth = 1.dp.toPx()
    // Corner x radii in the order top-left, top-right, bottom-right, bottom-left; this order
    // matches perimeter's indices c[0]..c[3].
    val radii =
        (outline as? Outline.Rounded)?.roundRect?.let {
            listOf(
                it.topLeftCornerRadius.x,
                it.topRightCornerRadius.x,
                it.bottomRightCornerRadius.x,
                it.bottomLeftCornerRadius.x,
            )
        } ?: listOf(0f, 0f, 0f, 0f)

    // Generic outlines get no rim. Other outlines sample the rim every 8 dp along straight edges
    // and every 3 dp along arcs.
    val rimPerimeter =
        if (outline is Outline.Generic) {
            null
        } else {
            cachedPerimeter(size.width, size.height, radii, rimWidth, 8.dp.toPx(), 3.dp.toPx())
        }

    // One colour slot per rim sample, allocated once per cache pass and overwritten by
    // drawRimLight each frame.
    val lit = rimPerimeter?.let { IntArray(it.size) }

    // The live layer extends past the bounds by half the rim width plus 2 px; for example, a 2 px
    // rim gives 3 px on each side.
    val bleed = rimWidth / 2f + 2f

    onDrawWithContent {
        val amount = opacity()

        // The backdrop and tint are drawn under the content and are skipped when the surface must
        // be opaque.
        if (frosted && !colors.opaque()) {
            drawBackdropGlass(size, radius, bandPx, refraction, amount)

            val fill = colors.tint()
            if (fill.alpha > 0f && amount > 0f) {
                // The tint alpha is multiplied by the opacity capped at 1.
                drawOutline(outline, fill.copy(alpha = fill.alpha * amount.coerceAtMost(1f)))
            }
        }

        drawContent()

        // Both are null together, for generic outlines.
        if (rimPerimeter == null || lit == null) {
            return@onDrawWithContent
        }
        if (amount <= 0f) {
            return@onDrawWithContent
        }

        val restingRim = colors.rim()
        // Drawn every frame, even without a pointer, using the rim colour's alpha times the
        // opacity.
        drawRestingRim(rimPerimeter, rimWidth, amount * restingRim.alpha, restingRim.toArgb() and 0xFFFFFF)

        val glow = colors.light()
        val rgb = glow.toArgb() and 0xFFFFFF
        val glowA = amount * glow.alpha

        // The live rim light is set up only while the gate is open; the cursor can still be
        // unspecified inside it.
        if (near()) {
            drawLight(
                -bleed,
                -bleed,
                size.width + bleed * 2f,
                size.height + bleed * 2f,
                key = { lightKey(cursor(), glowA, rgb) },
            ) { r ->
                val at = cursor()
                if (!at.isUnspecified) {
                    r.drawRimLight(rimPerimeter, lit, at, reach, rimWidth, glowA, rgb)
                }
            }
        }
    }
}

/** Tint over the frosted body, scaled by [opacity]. */
private fun DrawScope.drawGlassTint(tint: Color, radius: Float, opacity: Float) {
    // Nothing is drawn when the result would be invisible.
    if (tint.alpha <= 0f || opacity <= 0f) {
        return
    }
    val faded = tint.copy(alpha = tint.alpha * opacity.coerceAtMost(1f))
    drawRoundRect(color = faded, cornerRadius = CornerRadius(radius, radius))
}

/**
 * Access-ordered map, so every get moves an entry to the end; removeEldestEntry then drops the
 * least recently used entry once there are more than RIM_CACHE entries.
 */
private val rims = object : LinkedHashMap<RimKey, Perimeter>(64, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<RimKey, Perimeter>?): Boolean = size > RIM_CACHE
}

/**
 * The global map is locked for both lookup and insert. The inset is half the stroke width, so the
 * samples lie on the stroke's centre line.
 */
private fun cachedPerimeter(w: Float, h: Float, radii: List<Float>, width: Float, lineStep: Float, cornerStep: Float,): Perimeter = synchronized(rims) {
    rims.getOrPut(RimKey(w, h, radii, width, lineStep, cornerStep)) {
        perimeter(w, h, radii, width / 2f, lineStep, cornerStep)
    }
}

/**
 * Samples the rounded rectangle clockwise in screen coordinates: top edge, top-right arc, right
 * edge, and so on, ending with the top-left arc. Each segment leaves out its end point, so joints
 * are not duplicated.
 */
fun perimeter(w: Float, h: Float, radii: List<Float>, inset: Float, lineStep: Float, cornerStep: Float,): Perimeter {
    val points = ArrayList<Float>()
    val normals = ArrayList<Float>()

    val l = inset
    val t = inset
    val r = w - inset
    val b = h - inset

    // Radii are measured on the inset line and floored at zero.
    val c = radii.map { (it - inset).coerceAtLeast(0f) }

    // A single scale shrinks all corners so no side is overfilled; for example, a 40 px side with
    // 30 px corners at both ends gives k = 40/60, which makes each corner 20 px.
    val k = minOf(
        perimeterFit(r - l, c[0], c[1]),
        perimeterFit(b - t, c[1], c[2]),
        perimeterFit(r - l, c[2], c[3]),
        perimeterFit(b - t, c[3], c[0]),
    )

    val tl = c[0] * k
    val tr = c[1] * k
    val br = c[2] * k
    val bl = c[3] * k

    // The normals point outward: up on the top edge, right on the right edge, and so on. Arc start
    // angles run −π/2, 0, π/2 and π, each sweeping a quarter turn.
    perimeterLine(lineStep, points, normals, l + tl, t, r - tr, t, 0f, -1f)
    perimeterCorner(cornerStep, points, normals, r - tr, t + tr, tr, -PI / 2.0)
    perimeterLine(lineStep, points, normals, r, t + tr, r, b - br, 1f, 0f)
    perimeterCorner(cornerStep, points, normals, r - br, b - br, br, 0.0)
    perimeterLine(lineStep, points, normals, r - br, b, l + bl, b, 0f, 1f)
    perimeterCorner(cornerStep, points, normals, l + bl, b - bl, bl, PI / 2.0)
    perimeterLine(lineStep, points, normals, l, b - bl, l, t + tl, -1f, 0f)
    perimeterCorner(cornerStep, points, normals, l + tl, t + tl, tl, PI)

    // The shape array holds the full bounds and the smaller of the smallest raw radius and the
    // smallest fitted radius plus the inset.
    return Perimeter(
        points.toFloatArray(),
        normals.toFloatArray(),
        floatArrayOf(0f, 0f, w, h, min(radii.min(), minOf(tl, tr, br, bl) + inset)),
    )
}

/**
 * The result is 1 unless both corners together exceed the side; a negative side gives 0.
 */
private fun perimeterFit(side: Float, a: Float, c: Float,): Float = if (a + c > side && a + c > 0f) side.coerceAtLeast(0f) / (a + c) else 1f

private fun perimeterAdd(points: ArrayList<Float>, normals: ArrayList<Float>, px: Float, py: Float, nx: Float, ny: Float,) {
    points.add(px); points.add(py); normals.add(nx); normals.add(ny)
}

private fun perimeterLine(lineStep: Float, points: ArrayList<Float>, normals: ArrayList<Float>, x0: Float, y0: Float, x1: Float, y1: Float, nx: Float, ny: Float,) {
    // The sample count is the length divided by the step, rounded up, with at least 1; for
    // example, 100 px at a step of 16 gives 7 samples about 14.3 px apart.
    val n = max(1, ceil(hypot((x1 - x0).toDouble(), (y1 - y0).toDouble()).toFloat() / lineStep).toInt())
    for (i in 0 until n) {
        perimeterAdd(points, normals, x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n, nx, ny)
    }
}

private fun perimeterCorner(cornerStep: Float, points: ArrayList<Float>, normals: ArrayList<Float>, cx: Float, cy: Float, r: Float, from: Double,) {
    // A zero-radius corner adds one point at the corner, with its normal along the start angle.
    if (r <= 0f) {
        perimeterAdd(points, normals, cx, cy, cos(from).toFloat(), sin(from).toFloat())
        return
    }
    // The sample count is the quarter-arc length divided by the step, rounded up, with at least 2;
    // for example, r = 12 and step 6 give 18.85/6, so 4 samples at 0°, 22.5°, 45° and 67.5° past
    // the start.
    val n = max(2, ceil(r * PI / 2 / cornerStep).toInt())
    for (i in 0 until n) {
        val a = from + (PI / 2.0) * i / n
        val nxc = cos(a).toFloat()
        val nyc = sin(a).toFloat()
        perimeterAdd(points, normals, cx + nxc * r, cy + nyc * r, nxc, nyc)
    }
}

/**
 * Base level plus a stronger term for normals facing RestingLight and a weaker term for normals
 * facing away. For example, the top normal (0, −1) gives 0.05 + 0.30·0.82² ≈ 0.25, and the bottom
 * normal gives ≈ 0.10.
 */
internal fun restingLight(nx: Float, ny: Float,): Float {
    val facing = max(nx * RestingLight.x + ny * RestingLight.y, 0f)
    val away = max(-(nx * RestingLight.x + ny * RestingLight.y), 0f)
    return 0.05f + 0.30f * facing * facing + 0.08f * away * away
}

/** Resting rim brightness in the rim tint. */
private fun DrawScope.drawRestingRim(rim: Perimeter, width: Float, amount: Float, rgb: Int,) {
    // Drawn only when the canvas is a PolyDrawCanvas; on any other canvas nothing is drawn.
    val resting = rim.restingColors(amount, rgb)
    (drawContext.canvas as? PolyDrawCanvas)?.polyOp { op ->
        op.renderer.strokeColorRing(rim.points, rim.normals, resting, width, rim.shape)
    }
}

/**
 * Fills colors with the alpha to paint over the resting rim so that the combined result matches
 * resting plus lamp, then strokes the ring.
 */
private fun PolyRenderer.drawRimLight(rim: Perimeter, colors: IntArray, cursor: Offset, reach: Float, width: Float, amount: Float, rgb: Int,) {
    val presence = PolyGlassLight.presence
    // With no presence the buffer is left untouched and nothing is stroked.
    if (presence <= 0f) {
        return
    }
    val n = rim.size
    val points = rim.points
    val normals = rim.normals
    val resting = rim.resting
    val lift = reach * LIGHT_HEIGHT
    val lift2 = lift * lift
    val invReach2 = 1f / (reach * reach)
    var any = false

    for (i in 0 until n) {
        val dx = cursor.x - points[i * 2]
        val dy = cursor.y - points[i * 2 + 1]
        val d2 = dx * dx + dy * dy
        // The dot product uses the unnormalised vector to the cursor, so it is in pixels, tilted
        // upward by the lift term and clamped at zero for samples facing away.
        val facing = max((normals[i * 2] * dx + normals[i * 2 + 1] * dy) * RIM_TILT_XY + lift * RIM_TILT_Z, 0f)
        // Falls off with squared distance softened by lift², then again by 1 + d²/reach², which
        // halves it at d = reach.
        val lamp = LIGHT_GAIN * facing * facing / (d2 + lift2) / (1f + d2 * invReach2) * presence

        /* Composite to one over-buffer alpha, without allocating a color per rim index. */
        val restingAmount = resting[i] * amount
        val lit = (resting[i] + lamp).coerceAtMost(RIM_ALPHA_CAP) * amount
        // Solves 1 − (1 − rest)(1 − over) = lit for over. For example, with rest 0.2 and lit 0.5,
        // over = 1 − 0.5/0.8 = 0.375.
        val overAmount = 1f - (1f - lit) / (1f - restingAmount)
        colors[i] =
            if (overAmount < MIN_LIGHT) {
                0
            } else {
                any = true
                tinted(overAmount, rgb)
            }
    }

    // When every sample is below MIN_LIGHT the stroke is skipped entirely.
    if (any) {
        strokeColorRing(points, normals, colors, width, rim.shape)
    }
}

/** Draws [block] as a live, keyed layer over the given area. */
private fun DrawScope.drawLight(x: Float, y: Float, w: Float, h: Float, key: () -> Int, block: (PolyRenderer) -> Unit,) = drawPoly { op -> op.renderer.live(x, y, w, h, key, block) }

private fun lightNear(bounds: Rect, range: Float): Boolean {
    // Bounds stay empty until the first layout pass, so the gate stays closed until then.
    if (bounds.isEmpty) {
        return false
    }
    val cell = PolyGlassLight.cell
    return cell != null && distance(bounds, cell) <= range
}

private fun cursorNear(bounds: Rect, range: Float): Offset {
    // sample() runs before known, presence and position are read.
    PolyGlassLight.sample()
    if (!PolyGlassLight.known || bounds.isEmpty || PolyGlassLight.presence <= FADED) {
        return Offset.Unspecified
    }
    val p = PolyGlassLight.position
    if (distance(bounds, p) > range) {
        return Offset.Unspecified
    }
    // Converts to local coordinates; for example, bounds at (100, 200) and a pointer at (130, 210)
    // give (30, 10).
    return p - bounds.topLeft
}

/** Cache key for the live light: cursor at 1/8 px, presence, tint and alpha. */
private fun lightKey(cursor: Offset, alpha: Float, rgb: Int): Int {
    if (cursor.isUnspecified) {
        // Every unspecified cursor shares key 0.
        return 0
    }
    var h = (cursor.x * 8f).roundToInt()
    h = 31 * h + (cursor.y * 8f).roundToInt()
    h = 31 * h + (PolyGlassLight.presence * 255f).roundToInt()
    h = 31 * h + rgb
    // The raw alpha bits are used, so any change in alpha changes the key.
    return 31 * h + alpha.toRawBits()
}

private fun distance(bounds: Rect, p: Offset): Float {
    // The distance is zero inside the rectangle. For example, a point 30 px right of and 40 px
    // below the bottom-right corner is at 50.
    val dx = max(max(bounds.left - p.x, p.x - bounds.right), 0f)
    val dy = max(max(bounds.top - p.y, p.y - bounds.bottom), 0f)
    return sqrt(dx * dx + dy * dy)
}

/**
 * The alpha byte goes into the top 8 bits and the colour into the low 24.
 */
internal fun tinted(alpha: Float, rgb: Int): Int = (alphaByte(alpha) shl 24) or (rgb and 0xFFFFFF)

/** The radial-light plate, built lazily. */
private val GlowBitmap by lazy {
    val n = GLOW_SIZE
    val pixels = ByteArray(n * n * 4)
    for (y in 0 until n) {
        for (x in 0 until n) {
            // Pixel centres are mapped to [−1, 1] on both axes.
            val dx = (x + 0.5f) / n * 2f - 1f
            val dy = (y + 0.5f) / n * 2f - 1f
            val o = (y * n + x) * 4
            pixels[o + 0] = 0xFF.toByte()
            pixels[o + 1] = 0xFF.toByte()
            pixels[o + 2] = 0xFF.toByte()
            // The RGB is white, and the alpha falls linearly from 1 at the centre to 0 at the unit
            // circle, so the corners are transparent and the colour comes from the tint in the
            // image call.
            pixels[o + 3] = alphaByte((1f - sqrt(dx * dx + dy * dy)).coerceAtLeast(0f)).toByte()
        }
    }
    PolyBitmap(n, n, pixels)
}

/**
 * Default half-side of the glow square in polyGlassGlow, also used as its cursor range.
 */
private val DefaultGlowRadius = 90.dp
