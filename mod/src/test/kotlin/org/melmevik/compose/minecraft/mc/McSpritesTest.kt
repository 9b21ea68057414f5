/*
 * Tests McSprites.drawGuiSprite on a class_310 built over a temp directory that also serves as its
 * resource pack. The RenderContext wraps a proxy PolyRenderer that records arguments 1 to 8 of
 * each 11-argument image call. sprite writes a blank 8x8 PNG with the given mcmeta. The tests
 * cover a nine-slice sprite with an even border, one with a different border on each side, and a
 * scaling block without a width.
 */
package org.melmevik.compose.minecraft.mc

import java.awt.image.BufferedImage
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import net.minecraft.class_310
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.RenderContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class McSpritesTest {
    private val pack: Path = Files.createTempDirectory("sprites")
    private val client = class_310(pack, 0L, 320, 240).also { it.resourceManager().addPack(pack) }

    /** Draw calls as (x, y, w, h, u0, v0, u1, v1). */
    private val pieces = ArrayList<List<Float>>()
    private val ctx = RenderContext(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PolyRenderer::class.java)) { _, method, args ->
        if (method.name == "image" && args.size == 11) pieces += (1..8).map { args[it] as Float }
        // Methods returning a primitive float get 1f, because a null return there would fail the
        // proxied call.
        if (method.returnType == java.lang.Float.TYPE) 1f else null
    } as PolyRenderer)

    private fun sprite(name: String, mcmeta: String) {
        val file = pack.resolve("assets/tmod/textures/gui/sprites/$name.png")
        Files.createDirectories(file.parent)
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", file.toFile())
        Files.writeString(file.resolveSibling("$name.png.mcmeta"), mcmeta)
    }

    @Test
    fun nineSliceKeepsBordersAtSourceSize() {
        sprite("panel", """{"gui": {"scaling": {"type": "nine_slice", "width": 8, "height": 8, "border": 2, "stretch_inner": true}}}""")
        // Border 2 at pixelScale 2 gives 4-unit corners. The 32x16 rect at (10, 20) leaves a 24x8
        // middle starting at (14, 24), and each border takes 2/8 = .25 of the UV range.
        assertTrue(McSprites.drawGuiSprite(ctx, "tmod:panel", 10f, 20f, 32f, 16f, pixelScale = 2f))
        val expected = listOf(
            listOf(10f, 20f, 4f, 4f, 0f, 0f, .25f, .25f), listOf(14f, 20f, 24f, 4f, .25f, 0f, .75f, .25f),
            listOf(38f, 20f, 4f, 4f, .75f, 0f, 1f, .25f), listOf(10f, 32f, 4f, 4f, 0f, .75f, .25f, 1f),
            listOf(14f, 32f, 24f, 4f, .25f, .75f, .75f, 1f), listOf(38f, 32f, 4f, 4f, .75f, .75f, 1f, 1f),
            listOf(10f, 24f, 4f, 8f, 0f, .25f, .25f, .75f), listOf(14f, 24f, 24f, 8f, .25f, .25f, .75f, .75f),
            listOf(38f, 24f, 4f, 8f, .75f, .25f, 1f, .75f),
        )
        assertEquals(expected.toSet(), pieces.toSet())
        // Set equality ignores draw order, and the count rules out any piece being drawn twice.
        assertEquals(9, pieces.size)
    }

    @Test
    fun nineSliceWithSidesTilesItsMiddleAndBadMetaStretches() {
        sprite("tiled", """{"gui": {"scaling": {"type": "nine_slice", "width": 8, "height": 8,
            "border": {"left": 1, "top": 2, "right": 3, "bottom": 4}}}}""")
        McSprites.drawGuiSprite(ctx, "tmod:tiled", 0f, 0f, 20f, 12f)
        assertEquals(20f * 12f, pieces.sumOf { (it[2] * it[3]).toDouble() }.toFloat(), "the pieces cover the rect once")
        // The 16 x 6 middle is repeated as 4 x 2 source tiles, one screen pixel per source pixel.
        val middle = pieces.filter { it[0] >= 1f && it[0] < 17f && it[1] >= 2f && it[1] < 8f }
        // The source middle is 8-1-3 = 4 by 8-2-4 = 2 pixels, so 16/4 = 4 tiles across and 6/2 = 3
        // down make 12.
        assertEquals(12, middle.size)
        // Each tile samples u from 1/8 = .125 to 5/8 = .625 and v from 2/8 = .25 to 4/8 = .5.
        assertTrue(middle.all { it.subList(2, 8) == listOf(4f, 2f, .125f, .25f, .625f, .5f) }, middle.toString())

        pieces.clear()
        sprite("broken", """{"gui": {"scaling": {"type": "nine_slice", "height": 8, "border": 2}}}""")
        McSprites.drawGuiSprite(ctx, "tmod:broken", 0f, 0f, 20f, 12f, pixelScale = 3f)
        // Even at pixelScale 3 the result is one draw over the full rect with the full 0 to 1 UV
        // range.
        assertEquals(listOf(listOf(0f, 0f, 20f, 12f, 0f, 0f, 1f, 1f)), pieces, "a scaling block without a width stretches")
    }
}
