/*
 * Checks Compose desktop's image loading, SVG loading and text-boundary helpers in the game. A 3 x
 * 2 PNG and a small SVG go through Compose's loaders, where the mod's own bitmap and painter types
 * must come back, and the text helpers are called by reflection with offsets checked on a string
 * containing a surrogate pair.
 */
package org.melmevik.compose.minecraft.jobs

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.unit.Density
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.junit.jupiter.api.extension.ExtendWith
import org.melmevik.compose.backend.PolyImageBitmap
import org.melmevik.compose.minecraft.jobs.launch.InGame
import org.melmevik.compose.host.OversampledSvgPainter

/** Compose desktop's image, SVG and text-boundary helpers, as patched by the fixes mixins in the game. */
@ExtendWith(InGame::class)
class ComposeFixesJobTest {
    @Test
    fun imageSvgAndStringHelpersWorkWithoutSkia() {
        Client.mc
        // An empty 3 x 2 ARGB image, encoded as PNG in memory.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", it) }
        val image = loadImageBitmap(png.toByteArray().inputStream())
        assertIs<PolyImageBitmap>(image)
        assertEquals(3 to 2, image.width to image.height)

        val svg = """<svg xmlns="http://www.w3.org/2000/svg" width="20" height="10"><rect width="20" height="10" fill="red"/></svg>"""
        val painter = loadSvgPainter(svg.byteInputStream(), Density(2f))
        assertIs<OversampledSvgPainter>(painter)
        // At density 2 the 20 x 10 SVG reports 40 x 20.
        assertEquals(Size(40f, 20f), painter.intrinsicSize)

        // The helpers are top-level functions, reached as static methods of their file class; call
        // picks the first method with the given name and parameter count.
        val helpers = Class.forName("androidx.compose.foundation.text.StringHelpers_skikoKt")
        fun call(name: String, vararg args: Any): Int =
            helpers.declaredMethods.first { it.name == name && it.parameterCount == args.size }.invoke(null, *args) as Int
        val text = "a\uD83D\uDC4Db c" // a, thumbs-up (a surrogate pair), b, space, c
        // Offsets: a at 0, the pair at 1 and 2, b at 3, space at 4, c at 5. The break after 1
        // skips both halves of the pair to reach 3, and the one before 3 is 1.
        assertEquals(3, call("findFollowingBreak", text, 1))
        assertEquals(1, call("findPrecedingBreak", text, 3))
        // From the space at 4, the next non-whitespace run starts at 5.
        assertEquals(5, call("findNextNonWhitespaceSymbolsSubsequenceStartOffset", 4, text))
        assertEquals(1, call("findCodePointOrEmojiStartBefore", text, 3, -1))
        assertEquals(3, call("midpointPositionWithUnicodeSymbols", "abcd"))
    }
}
