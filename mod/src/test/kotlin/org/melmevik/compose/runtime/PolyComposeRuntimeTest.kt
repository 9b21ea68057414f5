/*
 * Drives PolyComposeRuntime on its own. Node composables are composed and laid out by frame at a
 * given size, and the root is rendered through a PolyCanvas into an ImageBitmap. A state write is
 * relaid out only once the next frame recomposes. The second test shows layoutIfChanged reporting
 * a repaint when an image of the same size is swapped in. reset clears the global
 * McFontQueue.measureWidth hook after each test.
 */
package org.melmevik.compose.runtime

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.backend.PolyCompose
import org.melmevik.compose.composables.NodeCanvas
import org.melmevik.compose.composables.NodeMcText
import org.melmevik.compose.composables.PolyModifier
import org.melmevik.compose.composables.size
import org.melmevik.compose.layout.PolyAlign
import org.melmevik.compose.layout.PolySize
import org.melmevik.compose.mc.McFontQueue
import org.melmevik.compose.node.ImageNode
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyColor
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class PolyComposeRuntimeTest {
    @AfterTest
    fun reset() { McFontQueue.measureWidth = null }

    @Test
    fun nodeTreeIsLaidOutAndDrawnAndFollowsState() {
        PolyCompose.install()
        // This fake measure gives 5 per character times the scale, so "Hi" at scale 2 is 20 wide.
        McFontQueue.measureWidth = { t, s -> t.length * 5f * s }
        val runtime = PolyComposeRuntime(PolyComposeClock())
        runtime.root.style.width = PolySize.Fill
        runtime.root.style.height = PolySize.Fill
        var label by mutableStateOf("Hi")
        runtime.setContent {
            NodeCanvas(PolyModifier.size(20f, 10f) then PolyModifier { it.align = PolyAlign.BottomRight }) { x, y, w, h ->
                rect(x, y, w, h, PolyColor(0xFFFF0000.toInt()))
            }
            NodeCanvas(PolyModifier { it.width = PolySize.Percent(0.5f); it.height = PolySize.Fill; it.align = PolyAlign.Center }) { x, y, w, h ->
                rect(x, y, w, h, PolyColor(0xFF0000FF.toInt()))
            }
            NodeMcText(label, scale = 2f, literal = false, modifier = PolyModifier { it.align = PolyAlign.Right })
        }
        runtime.frame(100f, 60f, 0L)
        val (red, blue, text) = runtime.root.children
        // Red is 20 x 10 at the bottom right, giving 100 - 20 = 80 and 60 - 10 = 50. Blue takes
        // half of 100 and all of 60, centred at (100 - 50) / 2 = 25.
        assertEquals(listOf(80f, 50f, 20f, 10f), listOf(red.x, red.y, red.width, red.height))
        assertEquals(listOf(25f, 0f, 50f, 60f), listOf(blue.x, blue.y, blue.width, blue.height))
        // The text is 2 x 5 x 2 = 20 wide, right-aligned at 100 - 20 = 80. Its y of (60 - 16) / 2
        // = 22 shows that Right also centres it vertically.
        assertEquals(listOf(80f, 22f, 20f, 16f), listOf(text.x, text.y, text.width, text.height))

        val image = ImageBitmap(100, 60)
        // The cast expects Canvas(image) to be a PolyCanvas once PolyCompose.install has run, and
        // the root renders into its context.
        runtime.root.render((Canvas(image) as PolyCanvas).context)
        val px = image.toPixelMap()
        assertEquals(Color.Red, px[90, 55])
        assertEquals(Color.Blue, px[26, 5])
        // Blue covers pixels 25 through 74. (24,5) and (76,5) lie outside it, and red starts only
        // at y 50.
        assertEquals(Color.Blue, px[74, 55])
        assertEquals(Color.Transparent, px[24, 5])
        assertEquals(Color.Transparent, px[76, 5])

        label = "Hello"
        assertEquals(false, runtime.layoutIfChanged(100f, 60f), "no frame yet: the composition has not seen the write")
        runtime.frame(100f, 60f, 16_000_000L)
        // "Hello" at scale 2 is 5 x 5 x 2 = 50 wide, so it sits at 100 - 50 = 50.
        assertEquals(listOf(50f, 50f), listOf(text.x, text.width))
        runtime.dispose()
    }

    @Test
    fun swappingInAnImageOfTheSameSizeRepaints() {
        val runtime = PolyComposeRuntime(PolyComposeClock())
        // This node is built by hand rather than through setContent. It is measured, added under
        // root and attached to the root's tracker.
        val node = ImageNode(PolyBitmap(2, 2, ByteArray(16))).apply { remeasure() }
        runtime.root.children.add(node)
        node.attach(runtime.root.tracker!!)
        runtime.layoutIfChanged(10f, 10f)
        // The first call used up the initial change, so with nothing new the second call returns
        // false.
        assertEquals(false, runtime.layoutIfChanged(10f, 10f))
        // The image is the same 2 x 2 size, so layout does not change; only the pixel bytes
        // differ, now all -1. The call must still report true.
        node.setImage(PolyBitmap(2, 2, ByteArray(16) { -1 }))
        assertEquals(true, runtime.layoutIfChanged(10f, 10f), "the new bitmap is painted")
        runtime.dispose()
    }
}
