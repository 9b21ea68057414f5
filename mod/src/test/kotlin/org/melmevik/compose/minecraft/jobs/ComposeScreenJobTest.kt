/*
 * Shows a ComposeScreen through McScreens.display and follows it from its first frame until Escape
 * closes it. Drawing is checked by finding the background colour among the vertex colours of the
 * frames' draws. Input is checked by a press and release at window pixel 100,100, counted by
 * clickable, and closing by the colour vanishing.
 */
package org.melmevik.compose.minecraft.jobs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.extension.ExtendWith
import org.melmevik.compose.minecraft.jobs.launch.InGame
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.screen.ComposeScreen

/** Another mod's ComposeScreen shown with McScreens.display: composed, drawn, clicked, closed with Escape. */
@ExtendWith(InGame::class)
class ComposeScreenJobTest {
    /**
     * colour is Compose state, so a write from the test recomposes the screen with the new
     * background.
     */
    class MyScreen : ComposeScreen() {
        var clicks = 0
        var colour by mutableStateOf(Color.Red)
        @Composable
        override fun compose() = Box(Modifier.fillMaxSize().background(colour).clickable { clicks++ })
    }

    @Test
    fun screenComposesDrawsTakesInputAndCloses() {
        Client.frames(1)
        val screen = MyScreen()
        McScreens.display(screen)
        assertSame(screen, McScreens.current())
        // Eight frames are driven before the red background is looked for among the draws.
        assertTrue(RED in Client.frameColours(8), "the screen's content was drawn")
        screen.colour = Color.Blue
        assertTrue(BLUE in Client.frameColours(2), "the game's state write reached the screen")
        // A press then a release at the same point make one click; a frame follows before it is
        // counted.
        Client.click(0, 1, 100.0, 100.0)
        Client.click(0, 0, 100.0, 100.0)
        Client.frames(1)
        assertEquals(1, screen.clicks)
        // 256 is GLFW's Escape key code; a press and a release are both sent.
        Client.key(256)
        Client.key(256, 0)
        assertNull(McScreens.current(), "Escape closed the screen")
        assertFalse(BLUE in Client.frameColours())
    }

    private companion object {
        /**
         * Opaque ARGB values, the form frameColours reports.
         */
        const val RED = 0xFFFF0000.toInt()
        const val BLUE = 0xFF0000FF.toInt()
    }
}
