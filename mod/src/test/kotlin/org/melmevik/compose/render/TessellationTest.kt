/*
 * Draws shapes through Compose's Canvas on a fresh ImageBitmap with a red Paint. It checks the
 * alpha of chosen pixels and the summed coverage to pin down fill rules, fractional edges, stroke
 * caps and joins, clips and layer alpha. Pixels reads alpha from the packed ARGB ints that
 * readPixels fills.
 */
package org.melmevik.compose.render

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import org.melmevik.compose.backend.PolyCompose
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The tessellator's rules, drawn through Compose's Canvas(ImageBitmap): PolyCanvas -> PolyTessellator -> BitmapRenderer. */
class TessellationTest {
    private class Pixels(val w: Int, val px: IntArray) {
        /**
         * The index is row-major, and the top byte of each ARGB int is its alpha, from 0 to 255.
         */
        fun alpha(x: Int, y: Int) = px[y * w + x] ushr 24
        fun full(vararg p: Pair<Int, Int>) = p.forEach { assertEquals(255, alpha(it.first, it.second), "alpha at $it") }
        fun empty(vararg p: Pair<Int, Int>) = p.forEach { assertEquals(0, alpha(it.first, it.second), "alpha at $it") }
        /**
         * This sums the alphas and divides by 255, giving the covered area in whole pixels. A
         * partly covered pixel counts in part.
         */
        val coverage get() = px.sumOf { it ushr 24 } / 255f
    }

    private fun draw(w: Int = 80, h: Int = 80, block: Canvas.(Paint) -> Unit): Pixels {
        PolyCompose.install()
        val image = ImageBitmap(w, h)
        Canvas(image).block(Paint().apply { color = Color.Red })
        return Pixels(w, IntArray(w * h).also { image.readPixels(it) })
    }

    private fun poly(vararg xy: Float) = Path().apply {
        moveTo(xy[0], xy[1])
        // Each pair of floats after the first point becomes a straight edge, and close joins the
        // last point back to the first.
        for (i in 2 until xy.size step 2) lineTo(xy[i], xy[i + 1])
        close()
    }

    @Test
    fun fillsCoverExactlyTheirArea() {
        // a concave arrow head: the notch between its barbs stays empty
        val arrow = draw { drawPath(poly(10f, 10f, 70f, 40f, 10f, 70f, 30f, 40f), it) }
        // By the shoelace formula the vertices (10,10), (70,40), (10,70) and (30,40) enclose 1200
        // square pixels. The tolerance of 12 allows for anti-aliased edges.
        assertEquals(1200f, arrow.coverage, 12f)
        // (20,40) lies in the notch left of the inner vertex at (30,40). At y 60 the shape spans
        // only x 16.7 to 30, so (12,60) falls outside.
        arrow.empty(20 to 40, 12 to 60)
        arrow.full(40 to 40, 25 to 25)
        // a rect with a hole: the same winding keeps the hole filled under non-zero, an opposite one cuts it
        fun ring(inner: FloatArray, type: PathFillType) = draw {
            drawPath(poly(10f, 10f, 70f, 10f, 70f, 70f, 10f, 70f).apply { addPath(poly(*inner)); fillType = type }, it)
        }
        val cw = floatArrayOf(30f, 30f, 50f, 30f, 50f, 50f, 30f, 50f)
        val ccw = floatArrayOf(30f, 30f, 30f, 50f, 50f, 50f, 50f, 30f)
        // The outer square is 60 x 60 = 3600, with the inner square still fully covered.
        assertEquals(3600f, ring(cw, PathFillType.NonZero).coverage, 0.5f)
        for (holed in listOf(ring(ccw, PathFillType.NonZero), ring(cw, PathFillType.EvenOdd))) {
            // The hole takes 20 x 20 away, so 3600 - 400 = 3200. Under even-odd the hole is cut
            // whatever the winding.
            assertEquals(3200f, holed.coverage, 0.5f)
            holed.empty(30 to 30, 40 to 40, 49 to 49)
            // The hole spans pixels 30 to 49, so 29 and 50 are the first pixels outside it on each
            // side.
            holed.full(29 to 40, 50 to 40, 10 to 10, 69 to 69)
        }
        // pixel-aligned edges fill exactly; a fractional edge covers its pixel in part
        val rect = draw { drawRect(Rect(10.5f, 10f, 20f, 20f), it) }
        rect.full(11 to 10, 19 to 19)
        // Pixel 20 lies wholly past the right and bottom edges at 20, so it stays empty.
        rect.empty(9 to 15, 20 to 15, 15 to 9, 15 to 20)
        // The left edge at 10.5 covers half of pixel 10, which gives an alpha of about 128.
        assertEquals(128f, rect.alpha(10, 15).toFloat(), 8f)
    }

    @Test
    fun strokesEndInTheirCapsAndTurnInTheirJoins() {
        // Three lines, 10 thick, run from x 20 to 60 at y 15, 40 and 65. Butt caps end flush at 20
        // and 60. Square caps reach 5 further, to 15 and 65. Round caps add half-discs of radius
        // 5, which leave the corners of that square empty.
        val caps = draw { p ->
            p.style = PaintingStyle.Stroke; p.strokeWidth = 10f
            for ((i, cap) in listOf(StrokeCap.Butt, StrokeCap.Square, StrokeCap.Round).withIndex()) {
                p.strokeCap = cap
                drawLine(Offset(20f, 15f + 25f * i), Offset(60f, 15f + 25f * i), p)
            }
        }
        caps.full(20 to 15, 59 to 19); caps.empty(19 to 15, 60 to 15, 30 to 9, 30 to 20) // butt
        caps.full(15 to 35, 15 to 44, 64 to 44); caps.empty(14 to 40, 65 to 40)       // square
        caps.full(16 to 65, 63 to 65); caps.empty(15 to 60, 64 to 69, 14 to 65)       // round

        // The path is an L from (10,30) to (50,30), then down to (50,70). Its outer miter corner
        // is at (55,25).
        fun corner(join: StrokeJoin) = draw { p ->
            p.style = PaintingStyle.Stroke; p.strokeWidth = 10f; p.strokeJoin = join
            drawPath(Path().apply { moveTo(10f, 30f); lineTo(50f, 30f); lineTo(50f, 70f) }, p)
        }
        // Pixel (54,25) lies in the miter tip, but it is 6.4 from the joint (50,30), beyond the
        // round join's radius of 5, and past the bevel line from (50,25) to (55,30). (53,27) is
        // inside the circle but past the bevel. (52,28) is inside all three joins.
        corner(StrokeJoin.Miter).full(54 to 25, 53 to 27, 52 to 28)
        corner(StrokeJoin.Round).run { empty(54 to 25); full(53 to 27, 52 to 28) }
        corner(StrokeJoin.Bevel).run { empty(54 to 25, 53 to 27); full(52 to 28) }
        corner(StrokeJoin.Miter).empty(44 to 36, 56 to 40, 30 to 24) // nothing inside the turn or past the stroke
    }

    @Test
    fun clipsCutDrawsToRectsRoundRectsAndHoles() {
        val all = Rect(0f, 0f, 80f, 80f)
        // Clipping to 20..60 leaves 40 x 40 = 1600 pixels of the full-bitmap rect.
        val rect = draw { clipRect(20f, 20f, 60f, 60f); drawRect(all, it) }
        rect.full(20 to 20, 59 to 59); rect.empty(19 to 20, 20 to 19, 60 to 59, 59 to 60)
        assertEquals(1600f, rect.coverage, 0.5f)

        val round = draw { clipPath(Path().apply { addRoundRect(RoundRect(10f, 10f, 70f, 70f, 15f, 15f)) }); drawRect(all, it) }
        round.full(40 to 40, 10 to 40, 40 to 69, 25 to 10)
        round.empty(11 to 11, 68 to 68, 9 to 40)
        // Pixel (14,14) straddles the radius-15 corner arc centred at (25,25), since its centre is
        // 14.85 away.
        assertTrue(round.alpha(14, 14) in 40..220, "the rounded edge is anti-aliased: ${round.alpha(14, 14)}")

        // ClipOp.Difference removes the 20 x 20 square from everything drawn after it.
        val hole = draw { clipRect(30f, 30f, 50f, 50f, ClipOp.Difference); drawRect(all, it) }
        hole.empty(30 to 30, 40 to 40, 49 to 49); hole.full(29 to 40, 50 to 40, 40 to 29, 40 to 50)
    }

    @Test
    fun layersWithAlphaCompositeAsOne() {
        // The layer's alpha of 0.5 is applied once, when restore composites the layer. The overlap
        // at (40,40) therefore ends at the same ~128 as (20,20), not at the ~191 that two stacked
        // half-alpha draws would give.
        val px = draw { p ->
            saveLayer(Rect(0f, 0f, 80f, 80f), Paint().apply { alpha = 0.5f })
            drawRect(Rect(10f, 10f, 50f, 50f), p)
            drawRect(Rect(30f, 30f, 70f, 70f), p)
            restore()
            drawRect(Rect(0f, 75f, 80f, 80f), p) // after the layer: full strength again
        }
        assertEquals(128f, px.alpha(20, 20).toFloat(), 1f)
        assertEquals(px.alpha(20, 20), px.alpha(40, 40), "overlapping draws in a layer fade once, not twice")
        assertEquals(px.alpha(20, 20), px.alpha(60, 60))
        // (60,20) is inside the layer bounds but under neither rect, so the layer adds nothing
        // there.
        px.empty(5 to 5, 60 to 20); px.full(40 to 77)
    }
}
