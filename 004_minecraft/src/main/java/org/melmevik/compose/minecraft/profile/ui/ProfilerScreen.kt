/*
 * Shows the profiler as a Compose screen over one ProfilerScreenState that lives as long as the
 * screen. The content's close callback shuts the screen through McScreens, and the key handler
 * turns key codes into calls on that state.
 */
package org.melmevik.compose.minecraft.profile.ui

import androidx.compose.runtime.Composable
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.minecraft.screen.ComposeScreen
import org.melmevik.compose.minecraft.screen.sceneDensity

class ProfilerScreen : ComposeScreen() {
    private val state = ProfilerScreenState()

    @Composable
    override fun compose() {
        ProfilerScreenContent(state) { McScreens.close() }
    }

    /**
     * Divides the window's GUI scale by the scene density, so a GUI scale of 4 over a density of 2
     * gives 2.
     */
    override fun densityScale(): Float = McWindow.guiScale() / sceneDensity()

    // Frame navigation shortcuts, only active on the Frames tab.
    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        if (state.tab != ProfilerTab.Frames) return false
        when (key) {
            // This key toggles: with no capture held it pauses, otherwise it returns to live view.
            44 -> if (state.source == null) state.pause() else state.resume()
            74 -> state.jump(false)
            77 -> state.jump(true)
            79 -> state.step(1)
            // With no capture held, this key pauses first, which selects the newest frame; later
            // presses step back one frame.
            80 -> if (state.source == null) state.pause() else state.step(-1)
            else -> return false
        }
        return true
    }
}
