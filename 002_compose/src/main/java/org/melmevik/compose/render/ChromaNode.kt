package org.melmevik.compose.render

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.isSimple
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.unit.Dp
import org.melmevik.compose.backend.PolyComposePath
import org.melmevik.compose.backend.PolyDrawCanvas
import org.melmevik.compose.backend.clipTo

/**
 * A [DrawModifierNode] that paints a [Shape] in a [PolyColor]: filled behind the content, or,
 * when [stroke] is set, as a border of that width over the content. Chroma colors are drawn
 * through [PolyRenderer.live] so the color is read again on every frame; other colors are
 * painted directly. The rectangular and simple rounded-rect cases are fast-pathed; other
 * shapes are clipped with the renderer's save/restore.
 */
internal class ChromaNode(
  var color: PolyColor,
  var shape: Shape,
  var stroke: Dp?,
) : Modifier.Node(), DrawModifierNode {

  // Border contours cached for the last non-simple outline (compared by equality) and stroke
  // width, so they are traced again only when either changes.
  private var traced: Outline? = null
  private var tracedWidth = 0f
  private var contours: List<FloatArray>? = null

  override fun ContentDrawScope.draw() {
    // Fill goes under the content, a stroke over it.
    if (stroke == null) paint(this)
    drawContent()
    if (stroke != null) paint(this)
  }

  private fun paint(drawScope: DrawScope) {
    val outline = shape.createOutline(drawScope.size, drawScope.layoutDirection, drawScope)
    // Stroke width in pixels, at least 1; 0 when the shape is filled.
    val sw = stroke?.let { drawScope.run { it.toPx() }.coerceAtLeast(1f) } ?: 0f
    // Copied to a local so the live callback keeps this draw's color even if color is reassigned
    // later.
    val polyColor = color
    val w = drawScope.size.width
    val h = drawScope.size.height
    // Trace the border once per draw, not inside the live callback.
    val lines = if (sw > 0f) borderContours(outline, sw) else null
    (drawScope.drawContext.canvas as? PolyDrawCanvas)?.polyOp { pc ->
      val r = pc.renderer
      if (!polyColor.chroma) {
        fill(r, outline, polyColor.rawArgb, sw, lines)
      } else {
        // Grow the live region by the stroke width on every side.
        r.live(-sw, -sw, w + sw * 2f, h + sw * 2f, { polyColor.argb }) {
          fill(it, outline, polyColor.argb, sw, lines)
        }
      }
    }
  }

  private fun borderContours(outline: Outline, sw: Float): List<FloatArray>? {
    if (outline is Outline.Rectangle) return null // drawn by fill() with rectStroke
    if (outline is Outline.Rounded && outline.roundRect.isSimple) return null
    // Only a change of outline or width retraces; an equal outline reuses the cached contours.
    if (traced != outline || tracedWidth != sw) {
      val path = if (outline is Outline.Rounded) {
        // Trace the centerline of the border: the outline inset by half the stroke width.
        val d = sw / 2f
        androidx.compose.ui.graphics.Path().apply { addRoundRect(inset(outline.roundRect, d)) }
      } else (outline as Outline.Generic).path
      // A path that is not a PolyComposePath yields no contours and leaves the cache untouched, so
      // fill() falls back to a rectangular ring over the bounds.
      val poly = path as? PolyComposePath ?: return null
      traced = outline
      tracedWidth = sw
      contours = poly.allContours
    }
    return contours
  }

  /**
   * maxOf keeps right and bottom from crossing left and top when the stroke is wider than the
   * shape, so the rect collapses to zero size.
   */
  private fun inset(rr: androidx.compose.ui.geometry.RoundRect, d: Float) =
    androidx.compose.ui.geometry.RoundRect(
      rr.left + d, rr.top + d,
      maxOf(rr.left + d, rr.right - d), maxOf(rr.top + d, rr.bottom - d),
      insetCorner(d, rr.topLeftCornerRadius), insetCorner(d, rr.topRightCornerRadius),
      insetCorner(d, rr.bottomRightCornerRadius), insetCorner(d, rr.bottomLeftCornerRadius),
    )

  /**
   * Each radius shrinks by d, floored at 0: radius 8 with stroke 4 gives 6.
   */
  private fun insetCorner(d: Float, c: CornerRadius) =
    CornerRadius(maxOf(0f, c.x - d), maxOf(0f, c.y - d))

  private fun fill(r: PolyRenderer, outline: Outline, argb: Int, sw: Float, lines: List<FloatArray>?) {
    // An alpha byte of zero means fully transparent, so neither fill nor stroke is drawn.
    if ((argb ushr 24) == 0) return
    if (lines != null) return strokeContours(r, outline, argb, sw, lines)
    val b = outline.bounds
    val radius = when (outline) {
      is Outline.Rectangle -> 0f
      is Outline.Rounded -> { // one uniform radius, or -1 when the corners differ
        val rr = outline.roundRect
        val x = rr.topLeftCornerRadius.x
        // Uniform means all four x radii match and the top-left y radius matches them too.
        if (rr.topRightCornerRadius.x == x && rr.bottomLeftCornerRadius.x == x &&
          rr.bottomRightCornerRadius.x == x && rr.topLeftCornerRadius.y == x
        ) x else -1f
      }
      // Generic shapes keep the general clip + full-rect fill.
      else -> -1f
    }
    if (sw > 0f) { // stroke only: a ring centered half the stroke width inside the bounds
      val d = sw / 2f
      // For example, 100×40 bounds with radius 10 and stroke 4 give a ring at (2,2), 96×36, radius
      // 8.
      val rad = if (radius >= 0f) radius else (outline as? Outline.Rounded)?.roundRect?.topLeftCornerRadius?.x ?: 0f
      r.rectStroke(b.left + d, b.top + d, b.right - b.left - sw, b.bottom - b.top - sw, argb, sw, maxOf(0f, rad - d))
      return
    }
    if (radius >= 0f) return r.rect(b.left, b.top, b.right - b.left, b.bottom - b.top, argb, radius)
    val path = when (outline) {
      is Outline.Generic -> outline.path
      is Outline.Rounded -> androidx.compose.ui.graphics.Path().apply { addRoundRect(outline.roundRect) }
      else -> return r.rect(b.left, b.top, b.right - b.left, b.bottom - b.top, argb, 0f)
    }
    r.save()
    r.clipTo(path)
    r.rect(b.left, b.top, b.right - b.left, b.bottom - b.top, argb, 0f)
    r.restore()
  }

  private fun strokeContours(r: PolyRenderer, outline: Outline, argb: Int, sw: Float, lines: List<FloatArray>) {
    if (outline !is Outline.Generic) {
      // Rounded outlines: the contours are already inset by half the stroke width.
      for (l in lines) r.strokePolyline(l, true, argb, sw, 0, 0)
      return
    }
    // Generic paths: stroke at double width, clipped to the shape so only the inner half shows.
    r.save()
    r.clipTo(outline.path)
    // The clip hides the outer half, leaving sw visible inside the shape.
    val w2 = sw * 2f
    for (l in lines) r.strokePolyline(l, true, argb, w2, 0, 0)
    r.restore()
  }
}
