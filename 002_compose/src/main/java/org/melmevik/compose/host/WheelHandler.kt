package org.melmevik.compose.host

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

/**
 * A host's own wheel behaviour for a scene, made by [ComposeOptions.createWheelHandler]. Every
 * member has a neutral default that leaves the platform behaviour in place.
 */
interface WheelHandler {
    /**
     * Converts a wheel [event] over content of [bounds] into a pixel scroll, or null to keep the
     * platform conversion.
     */
    fun Density.scrollOffset(event: PointerEvent, bounds: IntSize): Offset? = null

    /**
     * Takes one wheel tick of [delta] ticks ([precise] for smooth devices). [send] delivers the
     * tick to the scene unchanged. Returns true when the handler drives the motion itself (and
     * hands it out through [frame]); the default sends the tick and returns false.
     */
    fun dispatch(delta: Offset, precise: Boolean, send: () -> Unit): Boolean {
        send()
        return false
    }

    /** Hands the motion owed this frame to [step], in dp; the default owes none. */
    fun frame(step: (Offset) -> Unit) {}

    /** Stops any motion still owed; the default has none. */
    fun stop() {}
}

/** The scene's [WheelHandler]; null where the host installs none. */
val LocalWheelHandler: ProvidableCompositionLocal<WheelHandler?> = staticCompositionLocalOf { null }
