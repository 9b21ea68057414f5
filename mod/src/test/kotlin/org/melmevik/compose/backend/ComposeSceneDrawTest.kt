/*
 * Composes a small UI into a 120x120 ImageBitmap through a scene and checks chosen pixels, plus a
 * few anti-aliased or interpolated channels within ranges. Setup runs in order: install the
 * backend, make a recomposer and scene, set the content, perform one frame to compose and lay out,
 * and draw onto a Canvas over the bitmap. The probes cover rounded clipping, a border drawn over
 * its content, a child clipped by its parent's shape, path fill, stroke and gradient.
 */
package org.melmevik.compose.backend

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.FrameRecomposer
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A small Compose UI drawn by a scene into an ImageBitmap: PolyGraphics -> PolyCanvas -> BitmapRenderer. */
class ComposeSceneDrawTest {
    @Test
    fun composedUiIsDrawnIntoAnImageBitmap() {
        PolyCompose.install()
        val recomposer = FrameRecomposer(Dispatchers.Unconfined) {}
        // At density 1 one dp is one pixel, so every dp offset in the content equals a pixel
        // coordinate probed below.
        val scene = CanvasLayersComposeScene(recomposer, Density(1f), size = IntSize(120, 120))
        scene.setContent {
            Box(Modifier.fillMaxSize().background(Color.Blue)) {
                val shape = RoundedCornerShape(12.dp)
                // The child covers pixels 10..49 on both axes with a 12 px corner radius. Its 2 px
                // border covers columns and rows 10..11 and 48..49 over the red.
                Box(Modifier.offset(10.dp, 10.dp).size(40.dp).clip(shape).background(Color.Red).border(2.dp, Color.Green, shape)) {
                    // At offset 25 inside a child that starts at 10, this square starts at 35 and
                    // would reach 74, so the clip keeps only the part inside the rounded child.
                    Box(Modifier.offset(25.dp, 25.dp).requiredSize(40.dp).background(Color.Yellow)) // spills out: clipped
                }
                // Canvas coordinates start at y = 60, so the path point (10, 10) lands on pixel
                // (10, 70).
                Canvas(Modifier.offset(0.dp, 60.dp).size(120.dp, 60.dp)) {
                    // An L shape: a bar across 10..50 by 10..20 and a stem across 10..20 by
                    // 20..50.
                    val l = Path().apply { moveTo(10f, 10f); lineTo(50f, 10f); lineTo(50f, 20f); lineTo(20f, 20f); lineTo(20f, 50f); lineTo(10f, 50f); close() }
                    drawPath(l, Color.Magenta)
                    // An open V of width 6 from (60, 10) down to (80, 40) and back up. Its left
                    // arm passes x = 70 at canvas y 25, which is pixel (70, 85).
                    drawPath(Path().apply { moveTo(60f, 10f); lineTo(80f, 40f); lineTo(100f, 10f) }, Color.White, style = Stroke(6f))
                    // The ramp runs from red at x = 60 to green at x = 110. The rect covers pixel
                    // rows 105..114.
                    drawRect(Brush.horizontalGradient(listOf(Color.Red, Color.Green), 60f, 110f), Offset(60f, 45f), Size(50f, 10f))
                }
            }
        }
        recomposer.performFrame(0)
        val image = ImageBitmap(120, 120)
        scene.draw(Canvas(image))
        scene.close(); recomposer.close()
        val px = IntArray(120 * 120).also { image.readPixels(it) }
        fun at(x: Int, y: Int) = px[y * 120 + x]
        // Both sides are compared as hex strings, so a failure shows the two colours in readable
        // form.
        fun expect(argb: Long, vararg p: Pair<Int, Int>) =
            p.forEach { assertEquals(Integer.toHexString(argb.toInt()), Integer.toHexString(at(it.first, it.second)), "pixel $it") }
        // A shift of 16 gives red, 8 gives green and 0 gives blue.
        fun channel(x: Int, y: Int, shift: Int) = (at(x, y) ushr shift) and 0xFF

        // (11, 11) lies inside the child's square but about 15.6 px from the corner centre (22,
        // 22), which is beyond the 12 px radius, so the blue background shows there. (48, 48) is
        // cut the same way.
        expect(0xFF0000FF, 5 to 5, 11 to 11, 30 to 9, 9 to 30, 50 to 40, 48 to 48, 55 to 55) // outside; clipped corners and spill
        expect(0xFFFF0000, 20 to 20, 30 to 12, 12 to 30)                                     // the child's background
        expect(0xFF00FF00, 30 to 10, 30 to 11, 10 to 30, 49 to 30, 30 to 49)                 // its 2px border, over the content
        expect(0xFFFFFF00, 40 to 40, 47 to 36)                                               // the clipped grandchild
        // (13, 13) is about 12.7 px from the corner centre, right on the arc, so the pixel is only
        // partly covered and mixes green and blue.
        assertTrue(channel(13, 13, 8) in 0x30..0xD0 && channel(13, 13, 0) in 0x30..0xD0, "the rounded corner is anti-aliased")

        // (49, 79) is the last pixel of the bar, and (19, 109) is the last column of the stem.
        expect(0xFFFF00FF, 10 to 70, 49 to 79, 19 to 109, 15 to 100)  // the concave L, to its pixel-aligned edges
        expect(0xFF0000FF, 9 to 75, 50 to 75, 20 to 80, 35 to 95, 15 to 110)
        expect(0xFFFFFFFF, 70 to 85, 90 to 85)                        // the stroked polyline
        expect(0xFF0000FF, 80 to 75, 60 to 95)                        // between and beside its arms
        expect(0xFF0000FF, 59 to 110, 110 to 110, 85 to 104, 85 to 115) // around the gradient
        assertTrue(channel(60, 110, 16) > 0xF0 && channel(109, 110, 8) > 0xF0, "the gradient ramps from red to green")
        // At x = 85, halfway along the 50 px ramp, red and green should each be near 128, within
        // 8.
        assertEquals(128f, channel(85, 110, 16).toFloat(), 8f)
        assertEquals(128f, channel(85, 110, 8).toFloat(), 8f)
    }
}
