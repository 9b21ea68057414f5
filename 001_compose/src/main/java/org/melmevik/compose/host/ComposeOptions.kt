package org.melmevik.compose.host

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset

/** Host settings and hooks for compose scenes; the defaults are neutral values and no-ops. */
open class ComposeOptions {
    /**
     * 1 leaves animation timing unscaled.
     */
    open val animationScale: Float get() = 1f

    open val reducedMotion: Boolean get() = false

    /** Host-provided core messages. */
    open val messages: HostMessages get() = HostMessages.Default

    /** Wraps the content of an owner's scene; the default composes [content] unchanged. */
    @Composable
    open fun Decorate(owner: Any, content: @Composable () -> Unit) {
        content()
    }

    /** A scene of the given [kind] was created for [owner]. */
    open fun onSceneCreated(owner: Any, kind: SceneKind) {}

    /** Called each frame for [owner]. */
    open fun onFrame(owner: Any): Boolean = false

    /** Pointer position for this owner, or null when the pointer left. */
    open fun onPointer(owner: Any, position: Offset?) {}

    /** The last-used input switched between pointer (`false`) and keyboard-like input (`true`). */
    open fun onInputKind(owner: Any, keyboard: Boolean) {}

    /** Detailed form; by default forwarded to the Boolean overload with everything but [InputKind.Pointer] as keyboard. */
    open fun onInputKind(owner: Any, kind: InputKind) {
        // Keyboard and Controller both arrive as true. An override of this overload skips the
        // Boolean one unless it calls super.
        onInputKind(owner, kind != InputKind.Pointer)
    }

    /** The scene of [owner] was removed. */
    open fun onRemoved(owner: Any) {}

    open val focusRing: FocusRingStyle get() = FocusRingStyle.Default

    /** Whether the host currently captures input itself. */
    open val isCapturingInput: Boolean get() = false
    /**
     * The defaults consume neither escape nor mouse input, so the scene receives them.
     */
    open fun consumeEscape(owner: Any): Boolean = false
    open fun consumeMouse(owner: Any, button: Int, pressed: Boolean): Boolean = false

    /** The host's wheel handler for scenes of [kind]; null by default. */
    open fun createWheelHandler(kind: SceneKind): WheelHandler? = null

    companion object {
        /** Default values and no-op hooks. */
        @JvmField
        val Default: ComposeOptions = ComposeOptions()
    }
}
