/*
 * Checks in the running client, through the InGame extension, three ways a mod draws with the
 * canvas API. Each test drives frames through Client and then reads what the GPU device recorded:
 * the vertex colours of the draws, or the texture views they bound. Tests close or remove what
 * they add, so later tests start with no screen and no extra drawing.
 */
package org.melmevik.compose.minecraft.jobs

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.dp
import java.util.function.BiConsumer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import net.minecraft.class_276
import net.minecraft.class_332
import org.junit.jupiter.api.extension.ExtendWith
import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.host.OverlayRenderer
import org.melmevik.compose.minecraft.canvas.InlinePolyCanvas
import org.melmevik.compose.minecraft.canvas.PolyOffscreen
import org.melmevik.compose.minecraft.jobs.launch.InGame
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.preview.McContent
import org.melmevik.compose.minecraft.screen.ComposeScreen
import org.melmevik.compose.render.RenderContext

/** PolyOffscreen, InlinePolyCanvas and McContent as a mod uses them on the running client. */
@ExtendWith(InGame::class)
class CanvasJobTest {
    /** The texture views the draws of the last frames bound. */
    private fun boundViews() = Client.mc.device().passes().flatMap { it.draws() }.flatMap { it.textures().values }.map { it.view() }

    /**
     * Two frames are driven, yet each counter must be exactly one, so a queued draw is consumed
     * rather than repeated.
     */
    @Test
    fun polyOffscreenRendersBeforePresentAndBeforeUiAndBlits() {
        Client.setScreen(null)
        val present = PolyOffscreen(64, 32)
        val ui = PolyOffscreen(16, 16)
        var presentDraws = 0
        var uiDraws = 0
        present.renderBeforePresent { presentDraws++ }
        ui.renderBeforeUi { uiDraws++ }
        Client.frames(2)
        assertEquals(1 to 1, presentDraws to uiDraws, "each pending draw ran once")
        assertTrue(present.hasContent && ui.hasContent)
        // The overlay is always visible and ready, and its draw blits the present offscreen at its
        // full 64 x 32 size.
        val overlay = ComposeHost.addOverlay(object : OverlayRenderer {
            override val visible = true
            override fun prepare(guiWidth: Float, guiHeight: Float) = true
            override fun draw(ctx: RenderContext) = with(present) { ctx.blit(0f, 0f, 64f, 32f) }
        })
        Client.frameColours()
        // The blit shows up as the offscreen's texture view among the views the frame's draws
        // bound.
        assertTrue(present.renderTarget!!.method_71639() in boundViews(), "the blit drew the offscreen texture")
        overlay.close()
        present.close()
        ui.close()
    }

    @Test
    fun inlinePolyCanvasDrawsIntoTheModsGuiGraphics() {
        Client.setScreen(null)
        // The hook is added as a layer of field_1705 and draws a 10 x 10 yellow rectangle through
        // InlinePolyCanvas with the class_332 it is handed.
        val hook = BiConsumer<class_332, Float> { g, _ ->
            InlinePolyCanvas.draw(g) { drawRect(0f, 0f, 10f, 10f, Paint().apply { color = Color.Yellow }) }
        }
        Client.mc.field_1705.addLayer(hook)
        try {
            // 0xFFFFFF00 is opaque yellow in ARGB, the form frameColours returns.
            assertTrue(0xFFFFFF00.toInt() in Client.frameColours())
        } finally {
            Client.mc.field_1705.removeLayer(hook)
        }
    }

    @Test
    fun mcContentRendersIntoItsSlotWhileComposed() {
        Client.frames(1)
        val targets = HashSet<class_276>()
        val screen = object : ComposeScreen() {
            @Composable
            override fun compose() = McContent(Modifier.size(50.dp)) { rt, _, _ -> targets += rt; true }
        }
        McScreens.display(screen)
        Client.frameColours(3)
        // Three frames and one target only, so the slot keeps the same target from frame to frame.
        assertEquals(1, targets.size, "rendered into its own target")
        assertTrue(targets.first().method_71639() in boundViews(), "the slot drew its target")
        McScreens.close()
        // One frame after closing runs before the record is cleared; any later render would show
        // up in targets.
        Client.frames(1)
        targets.clear()
        Client.frames(3)
        assertTrue(targets.isEmpty(), "no longer rendered once the screen closed")
    }
}
