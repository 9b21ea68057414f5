/*
 * Checks that ImageLoader decodes a PNG from a file path and from bytes, and returns null for
 * bytes it cannot decode. It also checks that rememberImage moves each source from Loading to
 * Loaded or Failed inside a headless CanvasLayersComposeScene. The loaded images are then drawn
 * side by side, one plain and one through BlurredImage, and sampled pixel by pixel. A second test
 * uses a class loader that evicts the cached resource while its first load runs, and checks that
 * the next read decodes the new content.
 */
package org.melmevik.compose.composables

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.FrameRecomposer
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import org.junit.jupiter.api.io.TempDir
import org.melmevik.compose.backend.PolyCompose
import org.melmevik.compose.render.ImageLoader
import org.melmevik.compose.render.ImageSource
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ImageTest {
    /**
     * JUnit injects a fresh temporary directory for each test.
     */
    @TempDir
    lateinit var dir: File

    /** A 20 x 10 PNG, red on the left half and blue on the right. */
    private fun png(): ByteArray {
        val img = BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until 10) for (x in 0 until 20) img.setRGB(x, y, if (x < 10) 0xFFFF0000.toInt() else 0xFF0000FF.toInt())
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    @Test
    fun imagesLoadFromFileAndBytesAndDrawPlainOrBlurred() {
        PolyCompose.install()
        val bytes = png()
        val file = File(dir, "a.png").apply { writeBytes(bytes) }
        // RGBA bytes of pixel (15, 5) and (2, 5).
        assertEquals(listOf<Byte>(0, 0, -1, -1), ImageLoader.fromFile(file.path)!!.pixels.slice(460..463))
        // Pixel (2, 5) starts at (5 × 20 + 2) × 4 = 408, which is opaque red.
        assertEquals(listOf<Byte>(-1, 0, 0, -1), ImageLoader.fromBytes(bytes)!!.pixels.slice(408..411))
        val broken = byteArrayOf(1, 2, 3)
        assertNull(ImageLoader.fromBytes(broken))

        val recomposer = FrameRecomposer(Dispatchers.Unconfined) {}
        // At density 1, each dp is one pixel, so the 40 x 10 scene holds the two 20 x 10 images
        // exactly.
        val scene = CanvasLayersComposeScene(recomposer, Density(1f), size = IntSize(40, 10))
        // Each composition writes the current state of all three sources here, so the loop below
        // can poll them from outside the composition.
        val states = arrayOfNulls<ImageState>(3)
        scene.setContent {
            val fromFile = rememberImage(ImageSource.File(file.path)).also { states[0] = it }
            val fromBytes = rememberImage(ImageSource.Bytes(bytes)).also { states[1] = it }
            states[2] = rememberImage(ImageSource.Bytes(broken))
            Row {
                if (fromFile is ImageState.Loaded) Image(fromFile.image, null, Modifier.size(20.dp, 10.dp))
                if (fromBytes is ImageState.Loaded) BlurredImage(fromBytes.bitmap, 3.dp, Modifier.size(20.dp, 10.dp))
            }
        }
        val until = System.nanoTime() + 10_000_000_000L
        // Frames run until no source is still Loading, or until the 10 s deadline passes. The 5 ms
        // sleep gives the loads time between frames.
        while (states.any { it === ImageState.Loading } && System.nanoTime() < until) { recomposer.performFrame(0); Thread.sleep(5) }
        // One more frame after the loop lets the last state change be composed before the checks
        // and the draw.
        recomposer.performFrame(0)
        assertIs<ImageState.Loaded>(states[0]); assertIs<ImageState.Loaded>(states[1]); assertIs<ImageState.Failed>(states[2])
        val image = ImageBitmap(40, 10)
        scene.draw(Canvas(image))
        val px = image.toPixelMap()
        // Columns 9 and 10 straddle the halves of the plain image, so its edge stays sharp.
        assertEquals(Color.Red, px[9, 5]); assertEquals(Color.Blue, px[10, 5])
        // Blurred, the edge between the halves mixes both colours; the far ends stay near pure.
        val edge = px[29, 5]
        assertTrue(edge.red in 0.2f..0.8f && edge.blue in 0.2f..0.8f, "$edge")
        assertTrue(px[20, 5].red > 0.8f && px[39, 5].blue > 0.8f, "${px[20, 5]} ${px[39, 5]}")
        scene.close(); recomposer.close()
    }

    @Test
    fun anEvictionDuringALoadIsNotUndoneByThatLoad() {
        // The resource changes while its first load decodes, and is evicted then, as a reload does.
        val loader = object : ClassLoader(null) {
            var loads = 0
            override fun getResourceAsStream(name: String): InputStream {
                // Only the first call evicts, and it does so while that load is still reading.
                if (loads++ == 0) ImageLoader.evict(name)
                // The width equals the call count after the increment: 1 for the first read and 2
                // for the second.
                return ByteArrayOutputStream().also { ImageIO.write(BufferedImage(loads, 1, BufferedImage.TYPE_INT_ARGB), "png", it) }
                    .toByteArray().inputStream()
            }
        }
        assertEquals(1, ImageLoader.fromResource("changing.png", loader)!!.width)
        assertEquals(2, ImageLoader.fromResource("changing.png", loader)!!.width, "the next read loads the new image")
    }
}
