/*
 * Drives the game's frame-rate tracker, its key, char, mouse and scroll input, screen switching
 * and resource reload through Client, and checks what the mod's hooks in those paths change.
 * PlainScreen records each input that gets past the Compose input layers, so the input test can
 * compare what the layers saw with what reached the screen. Every handle taken from ComposeHost,
 * McScreens or HostEvents is closed before its test ends, and a test that sets a screen sets it
 * back to null.
 */
package org.melmevik.compose.minecraft.jobs

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import net.minecraft.class_11905
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_437
import org.junit.jupiter.api.extension.ExtendWith
import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.host.GameInputLayer
import org.melmevik.compose.host.KeyState
import org.melmevik.compose.minecraft.jobs.launch.InGame
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.profile.ui.ProfilerScreen

/** The game's own methods where the mod's mixins sit: frame-rate limit, input, setScreen, resource reload. */
@ExtendWith(InGame::class)
class GameHooksJobTest {
    /** A vanilla screen that keeps the input it gets. */
    class PlainScreen(val got: MutableList<String> = ArrayList()) : class_437(class_2561.method_43470("plain")) {
        /**
         * Each override logs its event with a prefix and returns true, so any input that reaches
         * the screen is reported as handled.
         */
        override fun method_25404(event: class_11908): Boolean { got += "key ${event.comp_4795()}"; return true }
        override fun method_25400(event: class_11905): Boolean { got += "char ${event.comp_4793().toChar()}"; return true }
        override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean { got += "button ${event.method_74245()}"; return true }
        override fun method_25401(x: Double, y: Double, scrollX: Double, scrollY: Double): Boolean { got += "scroll $scrollY"; return true }
    }

    @Test
    fun mainMenuFrameRateIsUncappedForComposeScreensAndCappedByTheHost() {
        val tracker = Client.mc.framerateLimitTracker()
        // With a refresh rate of 144, the limit on a Compose screen is 144 + 60 = 204.
        Client.mc.method_22683().setRefreshRate(144)
        Client.setScreen(PlainScreen())
        assertEquals(60, tracker.framerateLimit, "vanilla menu cap on a vanilla screen")
        Client.setScreen(ProfilerScreen())
        assertEquals(204, tracker.framerateLimit, "refresh 144 + 60 on a Compose screen")
        // While the host's request is open, its 30 caps the limit on a Compose screen and also
        // with no screen at all.
        val request = ComposeHost.requestFramerate(30)
        assertEquals(30, tracker.framerateLimit)
        Client.setScreen(null)
        assertEquals(30, tracker.framerateLimit, "the host's rate caps the game's own limit")
        request.close()
        assertEquals(120, tracker.framerateLimit)
    }

    @Test
    fun inputReachesLayersAboveTheHudThenBelowThenTheScreen() {
        val seen = ArrayList<String>()
        // Each fake layer logs every call it gets, but consumes only its one key and its one
        // button. Only the layer named above consumes scroll.
        fun layer(name: String, order: Int, key: Int, button: Int) = object : GameInputLayer {
            override val order = order
            override fun consumeKey(k: Int, state: KeyState): Boolean { seen += "$name key $k $state"; return k == key }
            override fun consumeButton(b: Int, pressed: Boolean): Boolean { seen += "$name button $b"; return b == button }
            override fun consumeScroll(x: Double, y: Double): Boolean { seen += "$name scroll"; return name == "above" }
        }
        val screen = PlainScreen()
        Client.setScreen(screen)
        // The layer below sits at BELOW_HUD_LAYERS and takes key 66 and button 1. The layer above
        // sits at ABOVE_HUD_LAYERS and takes key 65 and button 0.
        val below = ComposeHost.addGameInput(layer("below", GameInputLayer.BELOW_HUD_LAYERS, 66, 1))
        val above = ComposeHost.addGameInput(layer("above", GameInputLayer.ABOVE_HUD_LAYERS, 65, 0))
        try {
            Client.key(65); Client.key(66); Client.key(67); Client.char('x')
            Client.click(0, 1, 10.0, 10.0); Client.click(1, 1, 10.0, 10.0); Client.click(2, 1, 10.0, 10.0)
            Client.scroll(0.0, 1.0)
        } finally {
            above.close(); below.close()
        }
        Client.setScreen(null)
        println("JOB input: layers $seen, screen ${screen.got}")
        // Trace: key 65 stops at above; key 66 passes above and stops at below; key 67 passes both
        // and reaches the screen. Buttons 0, 1 and 2 follow the same pattern. The char x is never
        // offered to a layer, so it goes straight to the screen. The scroll stops at above, so the
        // screen logs no scroll.
        assertEquals(listOf("above key 65 Pressed", "above key 66 Pressed", "below key 66 Pressed", "above key 67 Pressed",
            "below key 67 Pressed", "above button 0", "above button 1", "below button 1", "above button 2", "below button 2",
            "above scroll"), seen)
        assertEquals(listOf("key 67", "char x", "button 2"), screen.got)
    }

    @Test
    fun screenReplacementGuardKeepsTheScreen() {
        val busy = PlainScreen()
        Client.setScreen(busy)
        // The guard's predicate allows only a replacement by null. Setting another screen
        // therefore returns false and the busy screen stays current, while closing the screen is
        // still allowed.
        val guard = McScreens.preventReplacement(busy) { it == null }
        val other = PlainScreen()
        assertEquals(false, Client.setScreen(other))
        assertSame(busy, Client.mc.field_1755)
        assertTrue(Client.setScreen(null), "the guard allows closing")
        guard.close()
    }

    @Test
    fun resourceReloadFollowUpsRunOncePerReload() {
        Client.mc
        var runs = 0
        val listener = HostEvents.onResourcesReloaded { runs++ }
        // One successful reload posts exactly one follow-up.
        Client.reload()
        assertEquals(1, runs)
        var fail = true
        // The listener throws while fail is true, so the second reload fails. fail is cleared
        // afterwards so that later reloads in the same game do not fail on it.
        Client.mc.resourceManager().registerReloadListener { if (fail) error("a failing reload") }
        Client.reload()
        fail = false
        assertEquals(1, runs, "a failed reload posts nothing")
        listener.close()
    }
}
