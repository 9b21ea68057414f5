package org.melmevik.compose.minecraft.hud

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.pointer.PointerButton

/** A scene that [HudInput] routes input to. */
internal interface HudInputTarget {
    val takingInput: Boolean

    val textFocused: Boolean

    /** Adds this scene's layers to [into]. */
    fun collectLayers(into: MutableList<HudLayer>)

    /**
     * Whether [position] falls on this scene within [layer]. This is checked before press and
     * scroll.
     */
    fun claims(layer: HudLayer, position: Offset): Boolean

    /**
     * True consumes the press, and lower layers get nothing.
     */
    fun press(button: PointerButton): Boolean

    fun release(button: PointerButton)

    fun scroll(x: Double, y: Double): Boolean

    fun sendKey(event: KeyEvent): Boolean

    fun releaseFocus()
}
