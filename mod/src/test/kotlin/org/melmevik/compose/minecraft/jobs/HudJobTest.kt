/*
 * Draws HudLayer and ScreenBlur from a hook added to the game's HUD, then reads the frame's
 * colours and the device's passes to see what was drawn. withHudHook adds the hook only for the
 * length of a block and removes it in a finally, so a failing assert cannot leave the hook on the
 * HUD. The scroll test also moves the game's mouse and calls HudInput directly, to check that a
 * scroll goes only to a layer under the pointer.
 */
package org.melmevik.compose.minecraft.jobs

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.function.BiConsumer
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import net.minecraft.class_332
import net.minecraft.class_408
import org.junit.jupiter.api.extension.ExtendWith
import org.melmevik.compose.minecraft.hud.HudInput
import org.melmevik.compose.minecraft.hud.HudLayer
import org.melmevik.compose.minecraft.hud.ScreenBlur
import org.melmevik.compose.minecraft.jobs.launch.InGame

/** A mod's HUD layer drawn from its own HUD hook, input handed to it through HudInput, and ScreenBlur behind a panel. */
@ExtendWith(InGame::class)
class HudJobTest {
    /**
     * ARGB values compared against Client.frameColours; toInt turns each unsigned literal into its
     * signed Int pixel value.
     */
    private val green = 0xFF00FF00.toInt()
    private val blue = 0xFF0000FF.toInt()

    /** Runs [block] with [draw] added to the game's HUD as a mod's HUD render hook. */
    private fun withHudHook(draw: (class_332) -> Unit, block: () -> Unit) {
        // The hook ignores its second, Float argument and passes only the class_332 on to draw.
        val hook = BiConsumer<class_332, Float> { g, _ -> draw(g) }
        Client.mc.field_1705.addLayer(hook)
        try { block() } finally { Client.mc.field_1705.removeLayer(hook) }
    }

    @Test
    fun hudLayerDrawsFromTheModsHudHookUntilHidden() {
        Client.setScreen(null)
        // colour is Compose state, so writing it from the test reaches the layer on a later frame.
        var colour by mutableStateOf(Color.Green)
        val layer = HudLayer("mymod:panel") { Box(Modifier.size(40.dp).background(colour)) }
        var drawn = 0
        // drawn counts the frames in which layer.draw returned true.
        withHudHook({ if (layer.draw(it)) drawn++ }) {
            assertTrue(green in Client.frameColours(2))
            assertTrue(drawn > 0)
            colour = Color.Blue
            assertTrue(blue in Client.frameColours(2), "the game's state write reached the layer")
            // Once visible is false, the blue pixel must be gone from the next frame.
            layer.visible = false
            assertFalse(blue in Client.frameColours())
        }
        layer.close()
    }

    @Test
    fun hudInputScrollReachesTheLayerUnderThePointer() {
        var scrolled = 0f
        val layer = HudLayer("mymod:list") {
            Box(Modifier.size(100.dp).scrollable(rememberScrollableState { scrolled += it; it }, Orientation.Vertical))
        }
        withHudHook({ layer.draw(it) }) {
            // With a class_408 screen open, HudInput must still report that the pointer is
            // allowed.
            Client.setScreen(class_408(""))
            // The pointer is placed at 20, 20, over the layer's box. The two frames let the layer
            // see the move before the scroll is sent.
            Client.mc.field_1729.onMove(Client.mc.method_22683().method_4490(), 20.0, 20.0)
            Client.frames(2)
            assertTrue(HudInput.pointerAllowed)
            assertTrue(HudInput.consumeScroll(0.0, -1.0))
            Client.frames(2)
            assertTrue(scrolled != 0f, "the layer scrolled")
            // At 800, 400 no layer is under the pointer, so consumeScroll returns false and leaves
            // the scroll for others.
            Client.mc.field_1729.onMove(Client.mc.method_22683().method_4490(), 800.0, 400.0)
            assertFalse(HudInput.consumeScroll(0.0, -1.0), "nothing under the pointer")
        }
        Client.setScreen(null)
        layer.close()
    }

    @Test
    fun screenBlurBlursTheFrameBehindAPanel() {
        Client.setScreen(null)
        // Counts passes whose label contains blur. The count is 0 on a plain frame and must rise
        // once ScreenBlur draws from the hook.
        fun blurPasses() = Client.mc.device().passes().count { "blur" in it.label }
        Client.frameColours()
        assertTrue(blurPasses() == 0)
        withHudHook({ ScreenBlur.draw(it, 1f) }) {
            Client.frameColours()
            assertTrue(blurPasses() > 0)
        }
    }
}
