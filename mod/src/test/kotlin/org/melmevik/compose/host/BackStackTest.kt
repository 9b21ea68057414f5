/*
 * Checks that BackStack keeps overlays per owner, and that Escape closes only the current owner's
 * most recent overlay. The second test runs a ComposeScreen in the game through the InGame
 * extension. Its Options record every host hook in order. Escape is offered first to the host's
 * consumeEscape, then to the overlay the screen registered, and finally closes the screen.
 */
package org.melmevik.compose.host

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import org.junit.jupiter.api.extension.ExtendWith
import org.melmevik.compose.minecraft.jobs.Client
import org.melmevik.compose.minecraft.jobs.launch.InGame
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.screen.ComposeScreen
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class BackStackTest {
    @AfterTest
    fun reset() { BackStack.owner = { null } }

    @Test
    fun escapeClosesOnlyTheCurrentOwnersTopOverlay() {
        // Plain objects are enough here, because owners are compared only as identities.
        val screenA = Any()
        val screenB = Any()
        val closed = ArrayList<String>()
        BackStack.owner = { screenA }
        val first = BackStack.register { closed += "a1" }
        val second = BackStack.register { closed += "a2" }
        BackStack.owner = { screenB }
        assertFalse(BackStack.hasOpen, "screen B sees none of A's overlays")
        assertFalse(BackStack.dispatch())
        BackStack.owner = { screenA }
        // Dispatch calls the newest overlay of the current owner, which is a2.
        assertTrue(BackStack.dispatch())
        assertEquals(listOf("a2"), closed)
        // Closing a handle unregisters its overlay, so the next dispatch reaches a1.
        second.close()
        assertTrue(BackStack.dispatch())
        assertEquals(listOf("a2", "a1"), closed)
        first.close()
        assertFalse(BackStack.hasOpen)
    }

    /** A host's options on a screen: every hook it is handed, and Escape through host, back stack and screen in turn. */
    class Options : ComposeOptions() {
        val calls = ArrayList<String>()
        var eatEscape = true
        @Composable
        override fun Decorate(owner: Any, content: @Composable () -> Unit) { calls += "decorate"; content() }
        override fun onSceneCreated(owner: Any, kind: SceneKind) { calls += "created $kind" }
        /**
         * Records "frame" only once, keeping the expected list independent of how many frames run.
         */
        override fun onFrame(owner: Any): Boolean { if ("frame" !in calls) calls += "frame"; return false }
        /**
         * Swallows only the first Escape: it returns true once and false from then on.
         */
        override fun consumeEscape(owner: Any): Boolean { calls += "escape"; return eatEscape.also { eatEscape = false } }
        override fun onRemoved(owner: Any) { calls += "removed" }
    }

    class Screen(options: Options) : ComposeScreen(options = options) {
        @Composable
        override fun compose() = DisposableEffect(Unit) {
            // lateinit lets the callback close its own handle, which is assigned only after
            // register returns.
            lateinit var handle: AutoCloseable
            handle = BackStack.register { (options as Options).calls += "overlay closed"; handle.close() }
            onDispose { handle.close() }
        }
    }

    @Test
    @ExtendWith(InGame::class)
    fun aScreenCallsItsHostHooksAndEscapeReachesHostThenBackStackThenScreen() {
        Client.frames(1)
        val options = Options()
        val screen = Screen(options)
        McScreens.display(screen)
        Client.frames(2)
        // 256 is GLFW's Escape key code, and the second call passes 0, GLFW's release action. Each
        // escape is one press, one release and one frame.
        fun escape() { Client.key(256); Client.key(256, 0); Client.frames(1) }
        escape()
        assertSame(screen, McScreens.current(), "the host took the first Escape")
        escape()
        assertSame(screen, McScreens.current(), "the second closed the overlay")
        escape()
        assertNull(McScreens.current())
        // One Escape each goes to the host, then the overlay, then the screen. The host's
        // consumeEscape sees all three.
        assertEquals(listOf("created Screen", "decorate", "frame", "escape", "escape", "overlay closed", "escape", "removed"), options.calls)
    }
}
