/*
 * Draws SVG documents through OversampledSvgPainter into ImageBitmaps and samples pixels. The
 * first test checks the intrinsic size, a bounding-box linear gradient, and a circle placed by a
 * translate-then-scale group. The second checks that a switch draws only its first child, that a
 * userSpaceOnUse gradient spans the viewport, that a pattern inherits its tile size through href,
 * and that a zero-length dash gets a round cap.
 */
package org.melmevik.compose.host.svg

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import org.melmevik.compose.backend.PolyCompose
import org.melmevik.compose.host.OversampledSvgPainter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SvgCanvasTest {
    /**
     * The document is 20 x 10 with a 40 x 20 viewBox. The gradient uses the default bounding-box
     * units, so it spans the rect from left to right.
     */
    private val svg = """
        <svg xmlns="http://www.w3.org/2000/svg" width="20" height="10" viewBox="0 0 40 20">
          <defs><linearGradient id="g"><stop offset="0" stop-color="#ff0000"/><stop offset="1" stop-color="#0000ff"/></linearGradient></defs>
          <rect width="40" height="20" fill="url(#g)"/>
          <g transform="translate(10 4) scale(2)"><circle cx="3" cy="3" r="3" fill="lime"/></g>
        </svg>
    """.trimIndent().toByteArray()

    @Test
    fun painterRastersShapesGradientAndTransformIntoTheDrawArea() {
        PolyCompose.install()
        val painter = OversampledSvgPainter(svg, 2f, null, 2f)
        assertEquals(Size(40f, 20f), painter.intrinsicSize, "root size in user units times density")
        val image = ImageBitmap(40, 20)
        // Density 2 and a 40 x 20 area match the intrinsic size checked above, so one viewBox unit
        // maps to one pixel.
        CanvasDrawScope().draw(Density(2f), LayoutDirection.Ltr, Canvas(image), Size(40f, 20f)) {
            with(painter) { draw(size) }
        }
        val px = image.toPixelMap()
        // viewBox 40 x 20 fills the 40 x 20 area: the gradient runs red to blue left to right,
        assertTrue(px[0, 0].red > 0.95f && px[0, 0].blue < 0.05f, "${px[0, 0]}")
        assertTrue(px[39, 0].blue > 0.95f && px[39, 0].red < 0.05f, "${px[39, 0]}")
        // x 20 is midway along the gradient, so red and blue each sit near 0.5.
        val mid = px[20, 1]
        assertEquals(0.5f, mid.red, 0.05f); assertEquals(0.5f, mid.blue, 0.05f)
        // and the circle of radius 6 is centred at (10 + 2 * 3, 4 + 2 * 3).
        assertEquals(Color.Green, px[16, 10])
        // (16, 5) is 5 from the centre (16, 10), inside radius 6.
        assertEquals(Color.Green, px[16, 5])
        // Both (16, 3) and (23, 10) are 7 from the centre, outside radius 6.
        assertTrue(px[16, 3].green < 0.1f && px[23, 10].green < 0.1f, "outside the circle")
    }

    @Test
    fun switchDrawsOneChildAndGradientPatternAndDashDefaultsHold() {
        PolyCompose.install()
        val svg = """
            <svg xmlns="http://www.w3.org/2000/svg" width="40" height="40">
              <defs>
                <linearGradient id="u" gradientUnits="userSpaceOnUse"><stop offset="0" stop-color="#ff0000"/><stop offset="1" stop-color="#0000ff"/></linearGradient>
                <pattern id="p0" patternUnits="userSpaceOnUse" width="10" height="10"><rect width="10" height="10" fill="lime"/></pattern>
                <pattern id="p1" href="#p0"/>
              </defs>
              <switch><rect width="40" height="10" fill="lime"/><rect width="40" height="10" fill="red"/></switch>
              <rect y="10" width="40" height="10" fill="url(#u)"/>
              <rect y="20" width="40" height="10" fill="url(#p1)"/>
              <path d="M4 35 H36" stroke="blue" stroke-width="4" stroke-dasharray="0 8" stroke-linecap="round"/>
            </svg>
        """.trimIndent().toByteArray()
        val image = ImageBitmap(40, 40)
        CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(image), Size(40f, 40f)) {
            with(OversampledSvgPainter(svg, 1f, null, 1f)) { draw(size) }
        }
        val px = image.toPixelMap()
        assertEquals(Color.Green, px[5, 5], "a switch draws its first child only")
        // x1 0 and x2 100% of the viewport: half way along, red and blue are mixed evenly.
        assertEquals(0.5f, px[20, 15].red, 0.05f); assertEquals(0.5f, px[20, 15].blue, 0.05f)
        // p1 sets no width or height, so it takes p0's 10 x 10 lime tile through href.
        assertEquals(Color.Green, px[5, 25], "a pattern takes its size from the one it links to")
        // Dashes of length 0 fall every 8 px from x 4. The stroke is 4 wide, so the round cap puts
        // a dot of radius 2 over (4, 35).
        assertTrue(px[4, 35].blue > 0.9f, "a zero-length first dash still gets its round cap: ${px[4, 35]}")
    }
}
