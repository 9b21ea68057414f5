package org.melmevik.compose.minecraft.hud

import org.melmevik.compose.minecraft.platform.HostEvents

// Tells whether any GUI draw happened since [take]; cleared at every frame end.
object GuiDrawMarker {
    init {
        // Clearing at every frame end stops counting, so a mark never spans frames.
        HostEvents.onFrameEnd { clear() }
    }

    private var mark: Long = 0L

    private var marked: Boolean = false

    fun take() {
        mark = GuiDrawCount.value
        marked = true

        GuiDrawCount.counting = true
    }

    /**
     * False with no mark, so a cleared marker never reports unchanged.
     */
    fun unchanged(): Boolean = marked && GuiDrawCount.value == mark

    fun clear() {
        marked = false
        GuiDrawCount.counting = false
    }
}
