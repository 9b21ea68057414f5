/*
 * Composes three 30 px boxes in a row over a red background: a backdrop with a green fallback, a
 * frosted polyGlass tinted half blue, and a chromaBackground. It draws the scene, samples the
 * middle of each box and the glass rim, then draws again 40 ms later. The second draw shows that
 * the chroma fill changes with time while the fallback does not.
 */
package org.melmevik.compose.effect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PixelMap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.FrameRecomposer
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import org.melmevik.compose.backend.PolyCompose
import org.melmevik.compose.render.chromaBackground
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class GlassDrawTest {
    @Test
    fun backdropPolyGlassAndChromaDrawThroughTheRenderer() {
        PolyCompose.install()
        val recomposer = FrameRecomposer(Dispatchers.Unconfined) {}
        // 90 x 30 at density 1 gives three 30 x 30 columns, centred at x 15, 45 and 75.
        val scene = CanvasLayersComposeScene(recomposer, Density(1f), size = IntSize(90, 30))
        scene.setContent {
            Row(Modifier.fillMaxSize().background(Color.Red)) {
                // The CPU renderer has no backdrop effects (effectSupport 0): it fills the fallback.
                Box(Modifier.size(30.dp).backdrop(Backdrop(effects = listOf(Effect.Tint(Color.Blue)), fallback = Color.Green)))
                Box(Modifier.size(30.dp).polyGlass(RoundedCornerShape(8.dp), frosted = true, tint = { Color.Blue.copy(alpha = 0.5f) }))
                Box(Modifier.size(30.dp).chromaBackground(base = Color.Green))
            }
        }
        recomposer.performFrame(0)
        fun draw(): PixelMap = ImageBitmap(90, 30).also { scene.draw(Canvas(it)) }.toPixelMap()
        val px = draw()
        assertEquals(Color.Green, px[15, 15])
        val glass = px[45, 15]
        // A 50% blue tint over the red background gives about 0.5 red and 0.5 blue.
        assertEquals(0.5f, glass.red, 0.01f); assertEquals(0.5f, glass.blue, 0.01f)
        // Row 0 is the glass's top edge. Green there can only come from the rim, since neither the
        // background nor the tint has any.
        assertTrue(px[45, 0].green > 0.1f, "the resting rim lights the edge: ${px[45, 0]}")
        Thread.sleep(40)
        val later = draw()
        // The chroma fill is read at draw time: a full turn takes 5 s, so 40 ms later the hue moved.
        assertNotEquals(px[75, 15], later[75, 15])
        // The fallback fill is not time-based, so both draws give the same pixel.
        assertEquals(px[15, 15], later[15, 15])
        scene.close(); recomposer.close()
    }
}
