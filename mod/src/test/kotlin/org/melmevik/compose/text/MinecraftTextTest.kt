/*
 * Renders Compose BasicText in MinecraftFontFamily in a CanvasLayersComposeScene. Measuring goes
 * through the McFontQueue hooks into McGlyphs, and drawing uses the fake glyph's solid cell plus
 * MinecraftTextShadow's offset copy. reset clears all three global hooks after each test.
 */
package org.melmevik.compose.text

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.FrameRecomposer
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import org.melmevik.compose.backend.PolyCompose
import org.melmevik.compose.mc.McFontQueue
import org.melmevik.compose.mc.McGlyph
import org.melmevik.compose.mc.McGlyphs
import org.melmevik.compose.render.PolyBitmap
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class MinecraftTextTest {
    @AfterTest
    fun reset() { McGlyphs.source = null; McFontQueue.measureWidth = null; McFontQueue.measureLiteralWidth = null }

    @Test
    fun minecraftFontTextMeasuresAndDrawsThroughTheGameGlyphsWithItsShadow() {
        PolyCompose.install()
        // As the mod installs the game font: every glyph a solid 5 x 8 cell advancing 6, bold 1 more.
        val cell = McGlyph(PolyBitmap(5, 8, ByteArray(5 * 8 * 4) { -1 }), 0f, 0f, 1f, 1f, 0f, 5f, 8f, 6f, 1f)
        McGlyphs.source = { cell }
        McFontQueue.measureWidth = { t, s -> McGlyphs.width(t, s) }
        McFontQueue.measureLiteralWidth = { t, s -> McGlyphs.width(t, s, true) }
        // Dispatchers.Unconfined runs the work in the calling thread, so performFrame(0) alone
        // composes and lays out both texts before draw.
        val recomposer = FrameRecomposer(Dispatchers.Unconfined) {}
        val scene = CanvasLayersComposeScene(recomposer, Density(1f), size = IntSize(60, 60))
        val widths = ArrayList<Int>()
        scene.setContent {
            Column(Modifier.fillMaxSize().background(Color.Black)) {
                val style = TextStyle(color = Color.White, fontFamily = MinecraftFontFamily, fontSize = minecraftFontSize(2f), shadow = MinecraftTextShadow)
                BasicText("AB", style = style, onTextLayout = { widths += it.size.width })
                BasicText("AB", style = style.copy(fontWeight = FontWeight.Bold), onTextLayout = { widths += it.size.width })
            }
        }
        recomposer.performFrame(0)
        val image = ImageBitmap(60, 60)
        scene.draw(Canvas(image))
        // The widths show a scale of 2: "AB" is 2 x 6 x 2 = 24. Bold adds 1 per glyph, so (6 + 1)
        // x 2 x 2 = 28.
        assertEquals(listOf(24, 28), widths)
        val px = image.toPixelMap()
        // This finds the top row of glyph A, which covers pixels 0 to 9 at this scale.
        val row = (0 until 60).first { y -> px[1, y] == Color.White }
        assertEquals(Color.White, px[9, row])
        // Column 11 falls in the gap between A and B, which starts at 12. It is black on A's top
        // row, and the shadow's colour two rows lower, because one game pixel is 2 pixels here.
        assertEquals(Color(0xFF3F3F3F), px[11, row + 2], "the shadow: a quarter of the colour, one game pixel down-right")
        assertEquals(Color.Black, px[11, row])
        scene.close(); recomposer.close()
    }
}
