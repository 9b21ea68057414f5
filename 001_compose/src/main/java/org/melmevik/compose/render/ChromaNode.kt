package org.melmevik.compose.render

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.isSimple
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.unit.Dp
import org.melmevik.compose.backend.PolyComposePath
import org.melmevik.compose.backend.PolyDrawCanvas
import org.melmevik.compose.backend.clipTo
import kotlin.math.max

/**
 * A draw node that fills or strokes a [Shape] outline in a [PolyColor], including colors whose
 * [PolyColor.chroma] is set and which are re-read while drawing.
 */
internal class ChromaNode(
    color: PolyColor,
    shape: Shape,
    stroke: Dp?,
) : Modifier.Node(), DrawModifierNode {

    var color: PolyColor = color

    var shape: Shape = shape

    /** Stroke width in Dp; `null` draws a filled shape rather than a ring. */
    var stroke: Dp? = stroke

    override fun ContentDrawScope.draw() {
        // Fills are painted beneath the node's content and strokes above it, so a border is never
        // covered by what it frames.
        if (stroke == null) paint(this)
        drawContent()
        if (stroke != null) paint(this)
    }

    private fun paint(scope: DrawScope) {
        val outline = shape.createOutline(scope.size, scope.layoutDirection, scope)
        // A set stroke is drawn at least one pixel wide, and `null` becomes 0, which every later
        // step reads as a filled shape.
        val sw = stroke?.let { with(scope) { it.toPx() }.coerceAtLeast(1f) } ?: 0f
        val paint = color
        val cx = scope.size.width
        val cy = scope.size.height
        val contours = if (sw > 0f) borderContours(outline, sw) else null
        (scope.drawContext.canvas as? PolyDrawCanvas)?.polyOp { c ->
            val r = c.renderer
            if (!paint.chroma) {
                fill(r, outline, paint.rawArgb, sw, contours)
            } else {
                // Draw live over a region grown by the stroke width on each side, re-reading the color each time.
                r.live(-sw, -sw, cx + sw * 2f, cy + sw * 2f, { paint.argb }) { renderer ->
                    fill(renderer, outline, paint.argb, sw, contours)
                }
            }
        }
    }

    /**
     * Memoizes the outline -> path -> contours trace for bordered paints.
     * Returns `null` for rectangles and simple rounded rects, or when the path can't be traced,
     * so [fill] falls back to the plain rect stroke.
     */
    private var tracedWidth = 0f
    private var traced: Outline? = null
    private var contours: List<FloatArray>? = null

    private fun borderContours(outline: Outline, sw: Float): List<FloatArray>? {
        val simpleOutline = when (outline) {
            is Outline.Rectangle -> true
            is Outline.Rounded -> outline.roundRect.isSimple
            is Outline.Generic -> false
        }
        if (simpleOutline) return null
        // The trace is redone only when the outline (by equality) or the stroke width changes;
        // otherwise the cached contours are reused.
        if (traced != outline || tracedWidth != sw) {
            val path: Path = if (outline is Outline.Rounded) {
                // Trace the rounded perimeter as a path, inset to the stroke center so the band
                // is centered on the shape.
                val half = sw / 2f
                Path().apply { addRoundRect(inset(outline.roundRect, half)) }
            } else {
                (outline as Outline.Generic).path
            }
            // A path that is not a `PolyComposePath` returns `null` without touching the cache, so
            // it is retried on every paint.
            val computedPath = path as? PolyComposePath ?: return null
            val all = computedPath.allContours()
            traced = outline
            tracedWidth = sw
            contours = all
        }
        return contours
    }

    /**
     * Right and bottom are clamped so an inset larger than half the size gives zero width rather
     * than negative. For example, left 0 and right 10 with d = 6 give left 6 and right 6.
     */
    private fun inset(rr: RoundRect, d: Float): RoundRect = RoundRect(
        rr.left + d, rr.top + d,
        maxOf(rr.left + d, rr.right - d), maxOf(rr.top + d, rr.bottom - d),
        insetCorner(d, rr.topLeftCornerRadius), insetCorner(d, rr.topRightCornerRadius),
        insetCorner(d, rr.bottomRightCornerRadius), insetCorner(d, rr.bottomLeftCornerRadius),
    )

    /** Fill [outline] in [argb] on [r]. `stroke > 0` hollows it to a ring; uniform rounded corners are passed as a radius. */
    private fun fill(r: PolyRenderer, outline: Outline, argb: Int, stroke: Float, contours: List<FloatArray>?) {
        // A fully transparent color draws nothing.
        if (argb ushr 24 == 0) return
        // With traced contours, stroke ribbons along them.
        if (contours != null) {
            strokeContours(r, outline, argb, stroke, contours); return
        }
        val b = outline.bounds
        val radius = when (outline) {
            is Outline.Rectangle -> 0f
            is Outline.Rounded -> {
                val rr = outline.roundRect
                val rx = rr.topLeftCornerRadius.x
                // Only the x radii of all four corners and the top-left y radius are compared; if
                // any differs the radius is -1 and is not passed as uniform.
                if (rr.topRightCornerRadius.x == rx && rr.bottomLeftCornerRadius.x == rx &&
                    rr.bottomRightCornerRadius.x == rx && rr.topLeftCornerRadius.y == rx
                ) rx else -1f
            }
            is Outline.Generic -> -1f // generic outline (arbitrary path)
        }
        if (stroke > 0f) {
            // Ring: inset by half the stroke so the band is centered on the outline.
            val half = stroke / 2f
            // With unequal corners and no traced contours, the ring takes the top-left x radius
            // for every corner.
            val cornerRadius = if (radius >= 0f) radius else (outline as? Outline.Rounded)?.roundRect?.topLeftCornerRadius?.x ?: 0f
            // A 100×40 outline with stroke 4 and radius 8 draws from (2, 2) at 96×36 with corner
            // radius 6.
            r.rectStroke(b.left + half, b.top + half, b.width - stroke, b.height - stroke, argb, stroke, max(0f, cornerRadius - half))
            return
        }
        if (radius >= 0f) {
            r.rect(b.left, b.top, b.width, b.height, argb, radius)
            return
        }
        val path: Path = when (outline) {
            is Outline.Generic -> outline.path
            is Outline.Rounded -> Path().apply { addRoundRect(outline.roundRect) }
            is Outline.Rectangle -> {
                r.rect(b.left, b.top, b.width, b.height, argb, 0f)
                return
            }
        }
        // The clip is scoped by save and restore so it does not reach later draws.
        r.save()
        r.clipTo(path)
        r.rect(b.left, b.top, b.width, b.height, argb, 0f)
        r.restore()
    }

    /** Outline ring stroked along its traced [contours] into a ribbon at width [stroke]. */
    private fun strokeContours(r: PolyRenderer, outline: Outline, argb: Int, stroke: Float, contours: List<FloatArray>) {
        if (outline !is Outline.Generic) {
            // Contours were traced on the inset centerline, so a band of the stroke width stays on the shape.
            for (c in contours) r.strokePolyline(c, true, argb, stroke, 0, 0)
            return
        }
        // Generic paths are traced on the outline itself: stroke twice the width and clip to the path so only the inner half remains.
        r.save()
        r.clipTo(outline.path)
        for (c in contours) r.strokePolyline(c, true, argb, stroke * 2f, 0, 0)
        r.restore()
    }

    private fun insetCorner(d: Float, cr: CornerRadius): CornerRadius = CornerRadius(max(0f, cr.x - d), max(0f, cr.y - d))
}
