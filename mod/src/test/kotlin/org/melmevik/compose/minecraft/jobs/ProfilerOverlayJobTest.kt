/*
 * Checks the profiler's overlays and screen by counting the draws the game's gui renderer
 * recorded, and clicks the screen's buttons by finding their text in the Compose semantics tree.
 * The key test toggles the Compose overlay with F9, while the text test adds a ProfilerOverlay to
 * ComposeHost.overlays by hand. The screen tests open ProfilerScreen by command, switch tabs
 * through its private state field, and reach the scene's semantics through reflection on private
 * members. Each test turns the profiler off at its end, and the last one also restores the window
 * size.
 */
package org.melmevik.compose.minecraft.jobs

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.extension.ExtendWith
import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.minecraft.jobs.Client.key
import org.melmevik.compose.minecraft.jobs.launch.InGame
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.profile.ProfilerOverlay
import org.melmevik.compose.minecraft.profile.ui.ProfilerComposeOverlay
import org.melmevik.compose.minecraft.profile.ui.ProfilerScreen
import org.melmevik.compose.minecraft.profile.ui.ProfilerScreenState
import org.melmevik.compose.minecraft.profile.ui.ProfilerTab
import org.melmevik.compose.minecraft.profile.ui.ProfilerUi
import org.melmevik.compose.minecraft.screen.ComposeScreen
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfilerSpikes
import org.melmevik.compose.profile.ProfilerSettings

/** The profiler key, its overlays drawn by the overlay pass, and the profiler screen with its tabs. */
@ExtendWith(InGame::class)
class ProfilerOverlayJobTest {
    private val F9 = 298

    /**
     * The number of draws the gui renderer recorded, compared before and after an overlay appears.
     */
    private fun draws(): Int = Client.mc.field_1773.guiRenderer().draws().size

    @Test
    fun profilerKeyTogglesTheComposeOverlayDrawnByTheOverlayPass() {
        Client.setScreen(null)
        assertTrue(Client.mc.field_1690.field_1839.any { it.name == "key.polycompose.profiler" }, "the key is in the options")
        // The starting visibility is saved, so the test works whatever the setting was before it
        // ran.
        val before = ProfilerSettings.overlayVisible
        Client.frames(2)
        val bare = draws()
        // One toggle is a pair of key calls for F9, the second with 0. After it, visibility is
        // flipped, the profiler is enabled and exactly one ProfilerComposeOverlay is registered.
        Client.key(F9); Client.key(F9, 0)
        Client.frames(3)
        assertEquals(!before, ProfilerSettings.overlayVisible)
        assertTrue(FrameProfiler.enabled)
        assertFalse(ComposeHost.overlays.filterIsInstance<ProfilerComposeOverlay>().single().failed, "the panel composed")
        println("JOB overlay: draws without ${bare}, with ${draws()}")
        assertTrue(draws() > bare, "the overlay pass drew the panel")
        // A second toggle restores the setting and removes the Compose overlay from
        // ComposeHost.overlays.
        Client.key(F9); Client.key(F9, 0)
        Client.frames(2)
        assertEquals(before, ProfilerSettings.overlayVisible)
        assertFalse(ComposeHost.overlays.any { it is ProfilerComposeOverlay })
        Client.command("polycompose profiler off")
    }

    @Test
    fun textOverlayIsDrawnByTheOverlayPass() {
        Client.setScreen(null)
        Client.command("polycompose profiler on")
        Client.frames(2)
        val bare = draws()
        val overlay = ProfilerOverlay()
        // The text overlay is added straight to the list and removed the same way after two
        // frames.
        ComposeHost.overlays.add(overlay)
        Client.frames(2)
        println("JOB text overlay: draws without ${bare}, with ${draws()}")
        assertTrue(draws() > bare)
        ComposeHost.overlays.remove(overlay)
        Client.command("polycompose profiler off")
    }

    @Test
    fun profilerScreenShowsLiveFramesOnEveryTab() {
        Client.command("polycompose profiler on")
        Client.command("polycompose profiler")
        Client.frames(3)
        val screen = Client.mc.field_1755 as ProfilerScreen
        // state is a private field read by reflection. Setting its tab switches the tab the screen
        // shows.
        val state = ProfilerScreen::class.java.getDeclaredField("state").apply { isAccessible = true }.get(screen) as ProfilerScreenState
        val sizes = ProfilerTab.entries.map { tab ->
            state.tab = tab
            // Each tab gets 30 frames with a 10 ms sleep after each one. sizes pairs each tab with
            // the sampler's size after those frames, and every size must be above 0.
            repeat(30) { Client.frames(1); Thread.sleep(10) }
            assertTrue(draws() > 0, "$tab drew")
            tab to ProfilerUi.sampler.size
        }
        val chat = Client.chat().map { it.key }
        println("JOB profiler screen: sampled frames per tab $sizes, tick ${state.tick}, chat $chat")
        assertTrue(sizes.all { it.second > 0 } && state.tick > 0)
        // Every chat key must be a profiler key; any other key would mean a failure was reported.
        assertTrue(chat.all { it.startsWith("polycompose.profiler.") }, "no failure reported")
        Client.setScreen(null)
        Client.command("polycompose profiler off")
    }

    /** The window bounds of the text [label] in [screen]'s scene, from its semantics; null where it is not shown. */
    private fun textBounds(screen: ComposeScreen, label: String): Rect? {
        // liveScene is a private method of ComposeScreen, and mainOwner is a private field of the
        // scene's runtime class; both are read by reflection. The owner's getSemanticsOwner then
        // gives the unmerged semantics tree.
        val scene = ComposeScreen::class.java.getDeclaredMethod("liveScene").apply { isAccessible = true }.invoke(screen) as ComposeScene
        val owner = scene.javaClass.getDeclaredField("mainOwner").apply { isAccessible = true }.get(scene)
        // Depth-first search: a node whose Text values include label is returned before its
        // children are searched, and null comes back when no node matches.
        fun find(node: SemanticsNode): SemanticsNode? =
            node.takeIf { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
                ?: node.children.firstNotNullOfOrNull(::find)
        return find((owner.javaClass.getMethod("getSemanticsOwner").invoke(owner) as SemanticsOwner).unmergedRootSemanticsNode)?.boundsInWindow
    }

    /** A left click on the text [label] of [screen], then a few frames. */
    private fun clickText(screen: ComposeScreen, label: String) {
        // Button 0 is sent at the centre of the text's bounds, first with 1 and then with 0. Three
        // frames follow so the screen can act on the click.
        val at = assertNotNull(textBounds(screen, label), label).center
        Client.click(0, 1, at.x.toDouble(), at.y.toDouble())
        Client.click(0, 0, at.x.toDouble(), at.y.toDouble())
        Client.frames(3)
    }

    @Test
    fun profilerScreenButtonsTurnOnAndClearSpikesAtTheExamplesSize() {
        // The test runs at 1280 by 720, where method_4495 must give 3. The window is resized back
        // to Client.WIDTH by Client.HEIGHT at the end.
        Client.mc.method_22683().resize(1280, 720, 1280, 720)
        assertEquals(3, Client.mc.method_22683().method_4495())
        Client.command("polycompose profiler off")
        Client.command("polycompose profiler")
        Client.frames(3)
        val screen = Client.mc.field_1755 as ProfilerScreen
        // The banner shows only while the profiler is off. Clicking Turn on must enable the
        // profiler and remove the banner.
        val banner = "The profiler is off, so nothing new is being recorded."
        assertNotNull(textBounds(screen, banner))
        clickText(screen, "Turn on")
        assertTrue(FrameProfiler.enabled)
        assertNull(textBounds(screen, banner), "the banner went once the profiler was on")

        Client.command("polycompose profiler spikes on 500")
        Client.frames(65)
        HostEvents.afterFrames(1) { Thread.sleep(150) }
        // This is the same slow-frame setup as the spike command test. framesUntil waits until a
        // spike is listed before the test switches to the Spikes tab.
        Client.framesUntil { ProfilerSpikes.list().isNotEmpty() }
        val state = ProfilerScreen::class.java.getDeclaredField("state").apply { isAccessible = true }.get(screen) as ProfilerScreenState
        state.tab = ProfilerTab.Spikes
        repeat(30) { Client.frames(1); Thread.sleep(10) }
        // With a spike caught, the Spikes tab must not show its empty message. Clicking Clear must
        // then empty the spike list.
        assertTrue(ProfilerSpikes.list().isNotEmpty() && textBounds(screen, "No spikes caught yet.") == null)
        clickText(screen, "Clear")
        assertTrue(ProfilerSpikes.list().isEmpty())
        Client.setScreen(null)
        Client.command("polycompose profiler spikes off")
        Client.command("polycompose profiler off")
        Client.mc.method_22683().resize(Client.WIDTH, Client.HEIGHT, Client.WIDTH, Client.HEIGHT)
    }
}
