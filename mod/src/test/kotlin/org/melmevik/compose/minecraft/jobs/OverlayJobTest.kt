/*
 * Registers an OverlayRenderer with ComposeHost that draws one blue rectangle, and checks that the
 * rectangle shows in frames until its handle is closed. prepare returns true only on its first
 * call. The second frame therefore checks that a recording made in a prepared frame is drawn again
 * when prepare reports no change.
 */
package org.melmevik.compose.minecraft.jobs

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.extension.ExtendWith
import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.host.OverlayRenderer
import org.melmevik.compose.minecraft.jobs.launch.InGame
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.RenderContext

/** A mod's overlay registered with ComposeHost and drawn over everything by the overlay pass. */
@ExtendWith(InGame::class)
class OverlayJobTest {
    @Test
    fun registeredOverlayIsDrawnEachFrameUntilClosed() {
        Client.setScreen(null)
        val blue = 0xFF0000FF.toInt()
        var prepared = 0
        val handle = ComposeHost.addOverlay(object : OverlayRenderer {
            override val visible = true
            // prepared++ == 0 is true on the first call and false on every later call.
            override fun prepare(guiWidth: Float, guiHeight: Float) = prepared++ == 0
            override fun draw(ctx: RenderContext) = ctx.rect(4f, 4f, 20f, 10f, PolyColor(blue))
        })
        assertTrue(blue in Client.frameColours(), "drawn when prepared")
        assertTrue(blue in Client.frameColours(), "the recording is replayed on an unchanged frame")
        handle.close()
        // Once the handle is closed, nothing draws the rectangle.
        assertFalse(blue in Client.frameColours())
    }
}
