/*
 * Runs in the game and exercises a ComposeScreen subclass holding one BasicTextField that fills
 * the width and is 40 dp tall. Its change callback copies the value into text, remember counts how
 * often the scene is built, and the composition's UriHandler is kept for the link test.
 * focusedField opens the screen and presses and releases button 0 at (20, 20) to focus the field.
 * chord sends a key press and release through the keyboard handler and then runs three frames. The
 * tests cover typed characters, paste and copy through the GLFW clipboard, and a link confirmed
 * through a class_407 screen.
 */
package org.melmevik.compose.minecraft.jobs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import net.minecraft.class_11908
import net.minecraft.class_407
import org.junit.jupiter.api.extension.ExtendWith
import org.lwjgl.glfw.GLFW
import org.melmevik.compose.minecraft.jobs.launch.InGame
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.screen.ComposeScreen

/** A text field, the clipboard and a link in a mod's ComposeScreen. */
@ExtendWith(InGame::class)
class TextAndLinksJobTest {
    class FieldScreen : ComposeScreen() {
        var text = ""
        var compositions = 0
        lateinit var uris: UriHandler

        @Composable
        override fun compose() {
            uris = LocalUriHandler.current
            // remember runs its block only when this call first enters composition, so the count
            // tracks how often the scene is built, not how often it recomposes.
            remember { compositions++ }
            var value by remember { mutableStateOf("") }
            // Writing text alongside the state lets the test read what the field holds from
            // outside Compose.
            BasicTextField(value, { value = it; text = it }, Modifier.fillMaxWidth().height(40.dp))
        }
    }

    private val window get() = Client.mc.method_22683().method_4490()

    /** A press and release of [key] with [mods] held. */
    private fun chord(key: Int, mods: Int) {
        // GLFW uses 1 for press and 0 for release, so each chord is a full key press.
        for (action in listOf(1, 0)) Client.mc.keyboardHandler().method_1466(window, action, class_11908(key, 0, mods))
        Client.frames(3)
    }

    /** Opens a [FieldScreen] and clicks its field. */
    private fun focusedField(): FieldScreen {
        Client.frames(1)
        return FieldScreen().also {
            McScreens.display(it)
            Client.frames(2)
            // A press (action 1) and then a release (action 0) of button 0 at the same point, with
            // one frame afterwards so the focus change is applied.
            Client.click(0, 1, 20.0, 20.0)
            Client.click(0, 0, 20.0, 20.0)
            Client.frames(1)
        }
    }

    @Test
    fun textFieldTakesTextInputWhileFocused() {
        val screen = focusedField()
        // Text input is switched on while the field has focus and must switch off again once the
        // screen closes.
        assertTrue(Client.mc.method_99008().isActive(), "the game's text input is on")
        for (c in "hi") Client.char(c)
        Client.frames(1)
        assertEquals("hi", screen.text)
        McScreens.close()
        assertTrue(!Client.mc.method_99008().isActive(), "and off once the screen closed")
    }

    @Test
    fun clipboardRoundTripThroughTheWindow() {
        val screen = focusedField()
        GLFW.glfwSetClipboardString(window, "pasted")
        chord(GLFW.GLFW_KEY_V, GLFW.GLFW_MOD_CONTROL)
        assertEquals("pasted", screen.text)
        // After the paste the cursor sits at the end of "pasted", so Shift+Left selects only "d",
        // and Ctrl+C is expected to put "d" on the clipboard.
        chord(GLFW.GLFW_KEY_LEFT, GLFW.GLFW_MOD_SHIFT)
        chord(GLFW.GLFW_KEY_C, GLFW.GLFW_MOD_CONTROL)
        // Compose writes the clipboard from a coroutine: give it a few frames.
        for (i in 0 until 50) if (GLFW.glfwGetClipboardString(window) == "pasted") { Thread.sleep(10); Client.frames(1) }
        assertEquals("d", GLFW.glfwGetClipboardString(window))
        McScreens.close()
    }

    @Test
    fun linkOpensThroughTheConfirmScreenOverTheComposeScreen() {
        val screen = focusedField()
        // openUri does not open the link directly; it puts a class_407 screen over the current
        // one, with the field screen as its parent.
        screen.uris.openUri("https://example.org/page")
        val confirm = assertIs<class_407>(McScreens.current())
        assertSame(screen, confirm.parent())
        // Accepting records the URI in openedLinks and makes the field screen current again.
        confirm.confirm(true)
        assertEquals(URI("https://example.org/page"), class_407.openedLinks().last())
        assertSame(screen, McScreens.current())
        Client.frames(1)
        // A count still at 1 means coming back from the confirm screen did not build the scene a
        // second time.
        assertEquals(1, screen.compositions, "the screen kept its scene behind the confirm screen")
        McScreens.close()
    }
}
