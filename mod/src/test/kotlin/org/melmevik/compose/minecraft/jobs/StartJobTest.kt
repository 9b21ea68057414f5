/*
 * Runs in the game and checks three things the client's start sets going. The first test builds a
 * fake mod that holds a one-byte entry at the skiko Library class path and puts it first on a
 * loader beside the game's. It then calls onInitializeClient there by reflection and expects an
 * IllegalStateException naming the mod's name, id and version. The second test checks the
 * registered fonts and the StbFonts engine, adds a resource pack with a bitmap game font, and runs
 * frames until glyph 65 loads. The third test polls Warmup's private counter down to zero.
 */
package org.melmevik.compose.minecraft.jobs

import java.lang.reflect.InvocationTargetException
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import java.awt.image.BufferedImage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.extension.ExtendWith
import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.mc.McFontQueue
import org.melmevik.compose.mc.McGlyphs
import org.melmevik.compose.minecraft.font.StbFonts
import org.melmevik.compose.minecraft.jobs.launch.Game
import org.melmevik.compose.minecraft.jobs.launch.InGame
import org.melmevik.compose.minecraft.warmup.Warmup
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyFont

/** What the client's start sets going: the classpath guard, the fonts, the warm-up. */
@ExtendWith(InGame::class)
class StartJobTest {
    @Test
    fun classpathGuardNamesTheModThatShipsStockSkia() {
        Client.mc // started: the guard was silent on this class path
        val fake = Client.fakeMod("othermod", "Other Mod", "2.0", mapOf("org/jetbrains/skiko/Library.class" to byteArrayOf(1)))
        // The fake mod's URL goes ahead of the game's own URLs, so the guard in this second loader
        // sees its entry on the class path.
        val failure = Client.besideGame(arrayOf(fake) + Game.current.urLs) { loader ->
            val entry = loader.loadClass("org.melmevik.compose.minecraft.PolyComposeClient")
            try {
                // INSTANCE is the static field of the Kotlin object, hence get(null). Reflection
                // wraps anything the method throws in InvocationTargetException, so the lambda
                // returns the unwrapped cause, or null only if init returned normally.
                entry.getMethod("onInitializeClient").invoke(entry.getField("INSTANCE").get(null))
                null
            } catch (e: InvocationTargetException) {
                e.targetException
            }
        }
        println("JOB guard: $failure")
        assertIs<IllegalStateException>(failure)
        assertTrue(failure.message!!.startsWith("Other Mod (othermod 2.0) ships stock Compose with Skia"), failure.message)
    }

    @Test
    fun fontsAreInterAndTheGameFontFromTheResourcePacks() {
        Client.mc
        assertNotNull(FontManager.fontData("inter"))
        assertNotNull(FontManager.fontData("inter-bold"))
        assertNotNull(FontManager.fontData("__default__"))
        assertSame(StbFonts, PolyFont.engine)
        // a resource pack with the game font: one bitmap provider, 'A' 5 pixels wide in 8x8 cells
        val pack = Files.createTempDirectory("pack")
        val font = Files.createDirectories(pack.resolve("assets/minecraft/font"))
        // One bitmap provider whose chars list has a single row of one character, so the whole 8x8
        // image is the cell for 'A' with ascent 7.
        Files.writeString(font.resolve("default.json"), """{"providers":[{"type":"bitmap","file":"minecraft:font/ascii.png","ascent":7,"chars":["A"]}]}""")
        val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB)
        // Filling columns 0 to 4 with -1 (every ARGB bit set, opaque white) makes 'A' 5 pixels
        // wide. The advance asserted below is 6, one more than that.
        for (y in 0 until 8) for (x in 0 until 5) image.setRGB(x, y, -1)
        ImageIO.write(image, "png", Files.createDirectories(pack.resolve("assets/minecraft/textures/font")).resolve("ascii.png").toFile())
        Client.mc.resourceManager().addPack(pack)
        val changed = AtomicInteger()
        val listener = ComposeHost.onFontsChanged { changed.incrementAndGet() }
        // Code point 65 is 'A'. The first lookup returns null while loading starts, so the loop
        // below has to drive frames.
        assertNull(McGlyphs.source!!(65), "the game font loads on first use")
        val until = System.nanoTime() + 10_000_000_000L
        // Each pass runs one frame and sleeps 5 ms, stopping once the glyph arrives or after 10
        // seconds (10_000_000_000 ns).
        while (McGlyphs.source!!(65) == null && System.nanoTime() < until) { Client.frames(1); Thread.sleep(5) }
        val glyph = assertNotNull(McGlyphs.source!!(65))
        println("JOB fonts: glyph A advance ${glyph.advance}, width of AA ${McGlyphs.width("AA", 1f)}, game font width ${McFontQueue.measureWidth?.invoke("AA", 2f)}, listeners ran ${changed.get()}")
        assertEquals(6f, glyph.advance)
        // At size 2 the measured width must equal the client's own field_1772.method_1727 width of
        // "AA" doubled.
        assertEquals(Client.mc.field_1772.method_1727("AA") * 2f, McFontQueue.measureWidth!!("AA", 2f), "widths from the game font")
        // The listener was added after the pack, and the font reload it triggers notifies it
        // exactly once.
        assertEquals(1, changed.get())
        listener.close()
    }

    @Test
    fun warmupFinishesItsThreePartsAndLogs() {
        Client.mc
        // Reads a private field of the Warmup object by reflection, passing the object itself as
        // the instance.
        fun field(name: String) = Warmup::class.java.getDeclaredField(name).apply { isAccessible = true }.get(Warmup)
        val until = System.nanoTime() + 60_000_000_000L
        // Each pass runs a frame and sleeps 10 ms until pending reaches zero, with a 60-second
        // deadline.
        while ((field("pending") as AtomicInteger).get() != 0 && System.nanoTime() < until) { Client.frames(1); Thread.sleep(10) }
        val classes = field("classes")
        val gpu = field("gpu")
        // getLoaded and getSteps are property getters called reflectively, with their results cast
        // to Int.
        fun Any.int(name: String) = javaClass.getMethod(name).invoke(this) as Int
        println("JOB warm-up: ${classes.int("getLoaded")} classes, ${field("glyphs")} glyphs, ${gpu.int("getSteps")} GPU steps")
        assertEquals(0, (field("pending") as AtomicInteger).get())
        assertTrue(classes.int("getLoaded") > 0 && field("glyphs") as Int > 0 && gpu.int("getSteps") > 0)
    }
}
