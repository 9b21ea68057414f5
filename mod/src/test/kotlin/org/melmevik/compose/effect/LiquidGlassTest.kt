/*
 * Drives two LiquidGlassState controls with pointer events in a headless scene. A draggable 40 x
 * 20 control sits over a 100 x 40 one that is not draggable. Frames advance 16 ms each, and every
 * pointer event is followed by one frame. The test checks one-to-one drag movement, halved
 * movement past the bounds, the dragged control settling inside its bounds, and the other control
 * springing back to zero.
 */
package org.melmevik.compose.effect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.FrameRecomposer
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import org.melmevik.compose.backend.PolyCompose
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class LiquidGlassTest {
    @Test
    fun dragSnapsWithTheFingerAndReleaseSettlesOrResets() {
        PolyCompose.install()
        val recomposer = FrameRecomposer(Dispatchers.Unconfined) {}
        val scene = CanvasLayersComposeScene(recomposer, Density(1f), size = IntSize(100, 40))
        // Both states are assigned during composition, so they are usable only after the first
        // frame.
        lateinit var dragged: LiquidGlassState
        lateinit var springy: LiquidGlassState
        scene.setContent {
            dragged = rememberLiquidGlassState()
            springy = rememberLiquidGlassState()
            Box(Modifier.fillMaxSize().background(Color.Blue)) {
                // The later child is the draggable control, which is drawn on top at the top-left
                // corner; its drag bounds in x are 0..100 - 40 = 60.
                Box(Modifier.size(100.dp, 40.dp).liquidGlass(springy))
                Box(Modifier.size(40.dp, 20.dp).liquidGlass(dragged, draggable = true))
            }
        }
        var t = 0L
        fun frames(n: Int) = repeat(n) { t += 16_000_000; recomposer.performFrame(t) }
        fun pointer(type: PointerEventType, x: Float, y: Float) { scene.sendPointerEvent(type, Offset(x, y)); frames(1) }
        // 30 frames, about 0.5 s, let the controls settle before any input.
        frames(30)
        pointer(PointerEventType.Press, 10f, 10f)
        pointer(PointerEventType.Move, 40f, 10f)
        // The press at x 10 and the move to 40 give 40 - 10 = 30.
        assertEquals(Offset(30f, 0f), dragged.displayedOffset(), "a drag inside the bounds moves one to one")
        pointer(PointerEventType.Move, 78f, 10f)
        pointer(PointerEventType.Move, 88f, 10f)
        // The move to 78 starts inside the bounds (0..60) and applies whole, to 68; the next 10 px
        // start 8 px (one reach) past the bound and apply by half.
        assertEquals(60f, dragged.displayedOffset().x)
        // The displayed offset stays clamped at 60, while the animated value holds the overshoot:
        // 68 + 10 / 2 = 73.
        assertEquals(73f, dragged.offsetAnim.value.x, 0.01f)
        pointer(PointerEventType.Release, 88f, 10f)
        frames(60)
        // 60 frames, about 0.96 s, are given for the spring to finish.
        assertEquals(Offset(60f, 0f), dragged.offsetAnim.value, "a dropped draggable control settles inside its bounds")

        // The dragged control now covers x 60..100 but only y 0..20, so a press at y 30 reaches
        // the full-size control beneath it.
        pointer(PointerEventType.Press, 90f, 30f)
        pointer(PointerEventType.Move, 80f, 30f)
        // The non-draggable control still follows the finger while it is pressed.
        assertNotEquals(Offset.Zero, springy.offsetAnim.value)
        pointer(PointerEventType.Release, 80f, 30f)
        frames(60)
        assertEquals(Offset.Zero, springy.offsetAnim.value, "any other control springs back")

        val image = ImageBitmap(100, 40)
        scene.draw(Canvas(image))
        val px = image.toPixelMap()
        // (80, 10) lies inside both glass controls.
        assertNotEquals(Color.Blue, px[80, 10], "the glass is drawn over the background")
        scene.close(); recomposer.close()
    }
}
