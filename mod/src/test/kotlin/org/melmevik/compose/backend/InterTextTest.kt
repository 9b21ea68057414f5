/*
 * Tests text set in the bundled Inter family: measuring, picking a bold face and drawing glyphs
 * through the backend. Before each test, setUp installs the backend, runs the client's private
 * font registration by reflection, makes "inter" the default family and points both font hooks at
 * StbFonts. FontManager state outlives a single test, so setUp sets the default again every time,
 * and the face that one test registers under "cursive" stays registered for later tests.
 */
package org.melmevik.compose.backend

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.FrameRecomposer
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.text.Paragraph
import androidx.compose.ui.text.ParagraphIntrinsics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import org.melmevik.compose.minecraft.PolyComposeClient
import org.melmevik.compose.minecraft.font.StbFonts
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyFont
import org.melmevik.compose.render.PolyGlyphPage
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Compose text with the bundled Inter family, measured and drawn through the backend and stb. */
class InterTextTest {
    /**
     * With density 1 and the default font scale, 16 sp is 16 px, so widths and pixel bounds can be
     * compared directly.
     */
    private val density = Density(1f)
    private val style = TextStyle(fontSize = 16.sp)

    @BeforeTest
    fun setUp() {
        // As the client starts: backend, Inter's ladder (its private registerFonts), then the stb engines.
        PolyCompose.install()
        // The method is private, so it is looked up with getDeclaredMethod, opened and invoked on
        // the PolyComposeClient object.
        PolyComposeClient::class.java.getDeclaredMethod("registerFonts").apply { isAccessible = true }.invoke(PolyComposeClient)
        FontManager.setDefault("inter") // other tests may have claimed the default slot first
        // Both the measuring engine and the glyph rasterizer are set to StbFonts.
        PolyFont.engine = StbFonts
        PolyGlyphPage.rasterizer = StbFonts
    }

    /**
     * With the default unbounded width, text breaks only at newlines, and each call builds a fresh
     * font family resolver.
     */
    private fun paragraph(text: String, maxWidth: Int = Constraints.Infinity, s: TextStyle = style) =
        Paragraph(text, s, Constraints(maxWidth = maxWidth), density, createFontFamilyResolver())

    @Test
    fun widthGrowsWithTheStringAndLinesBreakAtTheGivenWidth() {
        val hello = paragraph("Hello")
        val both = paragraph("Hello world")
        // Each string must exceed 20 px, and adding " world" must add more than 20 px.
        assertTrue(hello.width > 20f && both.width > hello.width + 20f, "${hello.width} < ${both.width}")
        assertEquals(1, both.lineCount)
        // At 60 px the text breaks in two. The second line starts at index 6, the "w": five
        // letters plus the space.
        val wrapped = paragraph("Hello world", maxWidth = 60)
        assertEquals(2, wrapped.lineCount)
        assertEquals(6, wrapped.getLineStart(1), "the break falls after the space")
        assertTrue(wrapped.getLineWidth(0) <= 60f && wrapped.getLineWidth(1) <= 60f)
    }

    @Test
    fun boldTakesTheRegisteredWeightAndFakesOnlyWhereNoneIsRegistered() {
        // The intrinsics are cast to PolyIntrinsics to reach their runs, and single() also
        // requires that "Hi" forms exactly one run.
        fun run(family: FontFamily) = (ParagraphIntrinsics("Hi", style.copy(fontFamily = family, fontWeight = FontWeight.Bold),
            density = density, fontFamilyResolver = createFontFamilyResolver()) as PolyIntrinsics).runs.single()
        val inter = run(FontFamily.Default)
        assertEquals("inter-bold", inter.font.name)
        // The default family's registered bold face is chosen, so no faux bold is added.
        assertEquals(0f, inter.bold, "a registered bold needs no faux bold")
        // Only the regular Inter file is registered under "cursive", so a bold request falls back
        // to that face and the run gets faux bold.
        FontManager.loadFromResource("assets/polycompose/fonts/inter/Inter-Regular.ttf", "cursive", javaClass.classLoader)
        val generic = run(FontFamily.Cursive) // a family with no bold: its regular face, faked bold
        assertEquals("cursive", generic.font.name)
        assertTrue(generic.bold > 0f)
        assertTrue(paragraph("Hello", s = style.copy(fontWeight = FontWeight.Bold)).width > paragraph("Hello").width)
    }

    @Test
    fun basicTextInksTheBitmapOnlyWhereTheTextIs() {
        val recomposer = FrameRecomposer(Dispatchers.Unconfined) {}
        val scene = CanvasLayersComposeScene(recomposer, density).apply { size = IntSize(120, 40) }
        var box = IntSize.Zero
        // The padding puts the text origin at (30, 10), and onTextLayout stores the laid-out size
        // for the bounds checks below.
        scene.setContent { BasicText("Hello", Modifier.padding(start = 30.dp, top = 10.dp), style, onTextLayout = { box = it.size }) }
        recomposer.performFrame(0)
        val image = ImageBitmap(120, 40)
        scene.draw(Canvas(image))
        scene.close(); recomposer.close()
        val px = IntArray(120 * 40).also { image.readPixels(it) }
        var inked = 0
        var left = 120; var right = 0; var top = 40; var bottom = 0
        for (y in 0 until 40) for (x in 0 until 120) {
            if (px[y * 120 + x] ushr 24 == 0) continue
            // A pixel of slack is allowed on each side of the text box, for anti-aliased edges.
            assertTrue(x in 29..31 + box.width && y in 9..11 + box.height, "ink at $x,$y outside the text")
            inked++; left = minOf(left, x); right = maxOf(right, x); top = minOf(top, y); bottom = maxOf(bottom, y)
        }
        assertTrue(inked > 50, "only $inked inked pixels")
        // The ink must start within 2 px of the left edge, reach within 3 px of the right edge and
        // be at least 10 px tall.
        assertTrue(left <= 32 && right >= 27 + box.width && bottom - top >= 10, "ink $left..$right x $top..$bottom spans not the string")
    }
}
