/*
 * Tests the CPU graphics backend that PolyCompose.install puts behind Compose's Path, PathMeasure,
 * Shader, ColorFilter, BlendMode and Canvas. It checks how paths flatten into point contours, the
 * results of boolean path operations, gradient colours at sample points, colour matrices, blend
 * results and a skewed canvas transform. Results are read back either from the backend types
 * (PolyComposePath contours, PolyShader colours) or as pixels drawn into small ImageBitmaps. The
 * helpers `at`, `assertArgb` and `area` turn those results into plain numbers to compare.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.RadialGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.isSupported
import org.melmevik.compose.render.ChromaBrush
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue

class PolyGraphicsTest {
    /**
     * JUnit builds a new instance for each test method, so the backend is installed before every
     * test.
     */
    init {
        PolyCompose.install()
        PolyCompose.install() // a second install (every PolyCanvas makes one) must be a no-op
    }

    /**
     * The cast only works once the backend is installed. The sampled colour comes back as a packed
     * Int, which assertArgb reads byte by byte.
     */
    private fun Shader.at(x: Float, y: Float) = (platformShader as PolyShader).color(x, y)

    /**
     * expected is a Long so literals such as 0xFFFF0000 can be passed; toInt keeps its low 32
     * bits. Each of the four bytes is compared separately, so 0xFF800080 matches 0xFF7E0082 at
     * tolerance 2.
     */
    private fun assertArgb(expected: Long, actual: Int, tolerance: Int = 2, what: String = "") {
        for (s in 0..24 step 8) {
            val e = (expected.toInt() ushr s) and 0xFF
            val a = (actual ushr s) and 0xFF
            assertTrue(abs(e - a) <= tolerance, "$what: expected ${expected.toString(16)}, got ${Integer.toHexString(actual)}")
        }
    }

    /**
     * Applies the shoelace formula to each flattened contour; contours are flat x, y pairs. The
     * signed areas are summed before taking abs, so contours of opposite winding subtract. For
     * example, a 20 x 20 square gives 400.
     */
    private fun area(p: Path): Float = (p as PolyComposePath).allContours().sumOf { c ->
        var s = 0.0
        // j wraps to 0 after the last point, so the edge that closes the contour is counted too.
        for (i in c.indices step 2) { val j = (i + 2) % c.size; s += c[i] * c[j + 1] - c[j] * c[i + 1] }
        s / 2
    }.toFloat().let(::abs)

    @Test
    fun pathsFlattenMovesLinesCurvesAndRoundRectsIntoContours() {
        val path = Path().apply {
            moveTo(0f, 0f); lineTo(10f, 0f)
            quadraticTo(20f, 0f, 20f, 10f)
            cubicTo(20f, 20f, 10f, 30f, 0f, 20f)
            close()
            addRoundRect(RoundRect(30f, 0f, 50f, 10f, 5f, 5f))
        }
        val p = assertIs<PolyComposePath>(path)
        val contours = p.allContours()
        // close() ends the first contour and addRoundRect starts the second, giving exactly two.
        assertEquals(2, contours.size)
        assertTrue(p.closedAt(0) && p.closedAt(1))
        val c = contours[0]
        assertEquals(listOf(0f, 0f, 10f, 0f), c.take(4))
        // Closing does not append the start point again, so the cubic's end point (0, 20) is the
        // last pair.
        assertEquals(listOf(0f, 20f), c.takeLast(2), "the cubic ends the contour")
        assertTrue((c.indices step 2).any { c[it] == 20f && c[it + 1] == 10f }, "the quad's end point is on the contour")
        val b = path.getBounds()
        assertEquals(listOf(0f, 0f, 50f), listOf(b.left, b.top, b.right))
        // With y control values 10, 20, 30, 20, the cubic reaches about 24.14 near t = 0.7, which
        // is past both of its end points.
        assertEquals(24.15f, b.bottom, 0.1f, "the cubic bulges below its end points")
        // every point of the rounded contour lies on the round rect's outline
        val r = contours[1]
        for (i in r.indices step 2) {
            // A 20 x 10 round rect with radius 5 is a stadium. Its outline is every point exactly
            // 5 from the segment (35, 5)–(45, 5), so clamping to that segment gives the nearest
            // point.
            val x = r[i].coerceIn(35f, 45f); val y = r[i + 1].coerceIn(5f, 5f)
            assertEquals(5f, hypot(r[i] - x, r[i + 1] - y), 0.01f, "point ${r[i]},${r[i + 1]}")
        }
        // A path built only from one round rect reports that round rect back unchanged.
        assertEquals(RoundRect(0f, 0f, 8f, 8f, 3f, 3f), (Path().apply { addRoundRect(RoundRect(0f, 0f, 8f, 8f, 3f, 3f)) } as PolyComposePath).roundRect)
    }

    @Test
    fun pathOpsAndMeasureFollowTheGeometry() {
        fun rect(l: Float, t: Float, r: Float, b: Float) = Path().apply { addRect(Rect(l, t, r, b)) }
        val a = rect(0f, 0f, 20f, 20f)
        val b = rect(10f, 10f, 30f, 30f)
        // The squares overlap in a 10 x 10 square. Union is 400 + 400 - 100 = 700, each difference
        // is 400 - 100 = 300, and xor is 700 - 100 = 600.
        val expected = mapOf(PathOperation.Union to 700f, PathOperation.Intersect to 100f,
            PathOperation.Difference to 300f, PathOperation.ReverseDifference to 300f, PathOperation.Xor to 600f)
        for ((op, want) in expected) assertEquals(want, area(Path().apply { op(a, b, op) }), 0.01f, "$op")

        // forceClosed is false, but addRect already closes the contour, so the length is 2 × (10 +
        // 20) = 60.
        val m = PathMeasure().apply { setPath(rect(0f, 0f, 10f, 20f), false) }
        assertEquals(60f, m.length, "a closed rect measures its whole perimeter")
        assertEquals(Offset(0f, 15f), m.getPosition(15f), "Compose's default direction runs down the left side first")
        // Both distances, 5 and 15, fall on the first side, which is 20 long, so the segment is a
        // single straight piece from (0, 5) to (0, 15).
        val seg = Path().also { assertTrue(m.getSegment(5f, 15f, it, true)) } as PolyComposePath
        assertContentEquals(floatArrayOf(0f, 5f, 0f, 15f), seg.allContours()[0])
    }

    @Test
    fun gradientShadersGiveTheirColoursAtSamplePoints() {
        val linear = LinearGradientShader(Offset(0f, 0f), Offset(100f, 0f), listOf(Color.Red, Color.Blue))
        assertArgb(0xFFFF0000, linear.at(-10f, 5f), what = "clamped before the start")
        // The gradient runs along x only, so y = 40 makes no difference. At x = 50 the colour is
        // an even mix, about 0x80 red and 0x80 blue.
        assertArgb(0xFF800080, linear.at(50f, 40f), tolerance = 3, what = "half way")
        assertArgb(0xFF0000FF, linear.at(150f, 0f), what = "clamped past the end")
        val stops = LinearGradientShader(Offset(0f, 0f), Offset(0f, 100f), listOf(Color.White, Color.Black, Color.Black), listOf(0f, 0.5f, 1f))
        // y = 25 is halfway between the white stop at 0 and the black stop at 50, so the grey is
        // about 0x80.
        assertArgb(0xFF808080, stops.at(0f, 25f), tolerance = 3, what = "between stops")
        val repeated = LinearGradientShader(Offset(0f, 0f), Offset(100f, 0f), listOf(Color.Red, Color.Blue), tileMode = TileMode.Repeated)
        // Repeated wraps 125 back to 25, so the result must equal the clamped shader sampled at
        // 25.
        assertArgb(linear.at(25f, 0f).toLong(), repeated.at(125f, 0f), what = "repeated")

        val radial = RadialGradientShader(Offset(50f, 50f), 20f, listOf(Color.White, Color.Black))
        assertArgb(0xFFFFFFFF, radial.at(50f, 50f), what = "centre")
        // (50, 60) is 10 from the centre, which is half of the radius 20, giving mid grey. (90,
        // 90) is about 56.6 away, so it clamps to the last colour.
        assertArgb(0xFF808080, radial.at(50f, 60f), tolerance = 3, what = "half the radius")
        assertArgb(0xFF000000, radial.at(90f, 90f), what = "outside the radius")

        // shader transforms: identity keeps the shader, a turn turns it, a singular matrix draws nothing
        assertSame(linear, PolyGraphics.transformShader(linear, Matrix()))
        val turned = PolyGraphics.transformShader(linear, Matrix().apply { rotateZ(90f) })
        // A 90° turn carries (30, 0) to (0, 30), so the turned shader sampled there must give the
        // original colour at (30, 0).
        assertArgb(linear.at(30f, 0f).toLong(), turned.at(0f, 30f), what = "rotated")
        // Scaling x by 0 makes the matrix singular, and the sample comes back as 0, which is fully
        // transparent.
        assertEquals(0, PolyGraphics.transformShader(linear, Matrix().apply { scale(0f, 1f) }).at(10f, 10f))
    }

    @Test
    fun colourFiltersReadBackTheirMatrixAndRecolourDraws() {
        val half = Color(0.5f, 1f, 0f)
        val lighting = PolyGraphics.createLightingColorFilter(half, Color(0f, 0f, 1f))
        // The 4 x 5 matrix is row-major. Multipliers sit on the diagonal and the add colour goes
        // in the fifth column on a 0–255 scale, so an add of blue 1 becomes 255. The red factor is
        // read from the Color itself so the comparison is exact.
        assertContentEquals(floatArrayOf(half.red, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 255f, 0f, 0f, 0f, 1f, 0f),
            PolyGraphics.colorMatrixFromFilter(lighting).values)
        // Row R takes blue, row G keeps green and row B takes red: red and blue swap places.
        val swap = ColorMatrix(floatArrayOf(0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f))
        assertContentEquals(swap.values, PolyGraphics.colorMatrixFromFilter(PolyGraphics.createColorMatrixColorFilter(swap)).values)

        val image = ImageBitmap(30, 10)
        val canvas = Canvas(image)
        // Each call paints one 10 px column orange (FF, 80, 00) through its own filter. The checks
        // below sample the middle of each column.
        fun fill(x: Float, filter: ColorFilter) =
            canvas.drawRect(Rect(x, 0f, x + 10f, 10f), Paint().apply { color = Color(0xFFFF8000); colorFilter = filter })
        fill(0f, ColorFilter.tint(Color.Green, BlendMode.SrcIn))
        fill(10f, ColorFilter.colorMatrix(swap))
        fill(20f, ColorFilter.lighting(Color(0.5f, 1f, 1f), Color(0f, 0f, 1f)))
        val px = IntArray(30 * 10).also { image.readPixels(it) }
        assertArgb(0xFF00FF00, px[5 * 30 + 5], what = "tint")
        // Orange FF, 80, 00 with red and blue swapped gives 00, 80, FF.
        assertArgb(0xFF0080FF, px[5 * 30 + 15], what = "matrix swaps red and blue")
        // Lighting multiplies by (0.5, 1, 1) and adds blue 1. That gives red 0xFF × 0.5 ≈ 0x80,
        // green 0x80 and blue 0 + 255.
        assertArgb(0xFF8080FF, px[5 * 30 + 25], what = "lighting")
    }

    @Test
    fun blendModesAreReportedAndDrawnAsSupported() {
        assertTrue(listOf(BlendMode.SrcOver, BlendMode.Src, BlendMode.Clear, BlendMode.DstOut, BlendMode.DstIn, BlendMode.Plus).all { it.isSupported() })
        assertTrue(listOf(BlendMode.Multiply, BlendMode.Hue, BlendMode.Overlay).none { it.isSupported() })

        // Without alpha the bitmap reads back as opaque black, not as transparent zero.
        val image = ImageBitmap(40, 10, hasAlpha = false)
        assertTrue(IntArray(400).also { image.readPixels(it) }.all { it == 0xFF000000.toInt() }, "an image without alpha starts opaque")
        val canvas = Canvas(image)
        canvas.drawRect(Rect(0f, 0f, 40f, 10f), Paint().apply { color = Color(0xFF404040) })
        // DstOut keeps dst × (1 - src alpha). An opaque source leaves alpha 0, even in an image
        // created without alpha.
        canvas.drawRect(Rect(0f, 0f, 10f, 10f), Paint().apply { color = Color.Black; blendMode = BlendMode.DstOut })
        // Plus adds each channel: 0x40 + 0x40 = 0x80.
        canvas.drawRect(Rect(10f, 0f, 20f, 10f), Paint().apply { color = Color(0xFF404040); blendMode = BlendMode.Plus })
        // Src writes the half-transparent red as it is, replacing the grey rather than blending
        // with it.
        canvas.drawRect(Rect(20f, 0f, 30f, 10f), Paint().apply { color = Color(0x80FF0000); blendMode = BlendMode.Src })
        val px = IntArray(400).also { image.readPixels(it) }
        assertEquals(0, px[5 * 40 + 5] ushr 24, "DstOut punches a hole")
        assertArgb(0xFF808080, px[5 * 40 + 15], what = "Plus adds")
        assertArgb(0x80FF0000, px[5 * 40 + 25], what = "Src replaces")
        // The last column, 30 to 40, keeps the grey drawn over the whole image with the default
        // SrcOver.
        assertArgb(0xFF404040, px[5 * 40 + 35], what = "SrcOver")
    }

    @Test
    fun canvasKeepsAMirroredShearAndOutlinesAThinChromaStroke() {
        val image = ImageBitmap(24, 8)
        val canvas = Canvas(image)
        // x' = 20 - x + y / 2, y' = y: the 4 x 4 square covers x 16.75 .. 20.75 on row 1.
        canvas.concat(Matrix().apply { values[Matrix.ScaleX] = -1f; values[Matrix.SkewX] = 0.5f; values[Matrix.TranslateX] = 20f })
        canvas.drawRect(Rect(0f, 0f, 4f, 4f), Paint().apply { color = Color.Red })
        val px = IntArray(24 * 8).also { image.readPixels(it) }
        // The centre of pixel 18 is 18.5, which lies inside 16.75 .. 20.75 on row 1.
        assertArgb(0xFFFF0000, px[1 * 24 + 18], what = "mirrored and sheared")

        val ring = ImageBitmap(20, 20)
        Canvas(ring).drawRect(Rect(0f, 0f, 20f, 20f), Paint().apply {
            shader = ChromaBrush(0xFFFF0000.toInt(), 1f).createShader(Size(20f, 20f))
            style = PaintingStyle.Stroke
            // The stroke is half a pixel wide, thinner than one pixel, so this checks that the
            // edge is still drawn.
            strokeWidth = 0.5f
        })
        val ringPx = IntArray(20 * 20).also { ring.readPixels(it) }
        // Index 10 is pixel (10, 0), on the top edge where the stroke is centred.
        assertTrue(ringPx[10] ushr 24 != 0, "a thin chroma stroke draws the edge")
        assertEquals(0, ringPx[10 * 20 + 10] ushr 24, "and leaves the inside empty")
    }
}
