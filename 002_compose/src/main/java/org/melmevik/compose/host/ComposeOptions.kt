package org.melmevik.compose.host

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset

/**
 * What differs between hosts, behind one overridable unit. Every member has a neutral default.
 */
open class ComposeOptions {
    /**
     * Wraps the composed hierarchy. The default adds nothing and just composes [content].
     */
    @Composable
    public open fun Decorate(owner: Any, content: @Composable () -> Unit) {
        // An override that never calls content shows nothing.
        content()
    }

    /** Called when a scene of [kind] is created for [owner]. */
    public open fun onSceneCreated(owner: Any, kind: SceneKind): Unit = Unit

    /** Called on a frame of [owner]'s scene. The default returns false. */
    public open fun onFrame(owner: Any): Boolean = false

    /** Reports the pointer position for [owner], or null when there is none. */
    public open fun onPointer(owner: Any, position: Offset?): Unit = Unit

    /** Reports whether [owner]'s latest input came from the keyboard. */
    public open fun onInputKind(owner: Any, keyboard: Boolean): Unit = Unit

    /** Detailed form; by default forwarded to the Boolean overload with everything but [InputKind.Pointer] as keyboard. */
    public open fun onInputKind(owner: Any, kind: InputKind) {
        // Keyboard and Controller both arrive as true. An override of this overload skips the
        // Boolean one unless it calls super.
        onInputKind(owner, kind != InputKind.Pointer)
    }

    /** Look of the focus ring drawn around the focused element under controller navigation. */
    public open val focusRing: FocusRingStyle get() = FocusRingStyle.Default

    /** Called after [owner] has been removed. */
    public open fun onRemoved(owner: Any): Unit = Unit

    /**
     * Whether a consumer is capturing raw input. The default false leaves input alone.
     */
    public open fun isCapturingInput(): Boolean = false

    /**
     * Whether an escape was consumed for [owner]. The default consumes nothing.
     */
    public open fun consumeEscape(owner: Any): Boolean = false

    /**
     * Whether a mouse button event was consumed for [owner]. The default consumes nothing.
     */
    public open fun consumeMouse(owner: Any, button: Int, pressed: Boolean): Boolean = false

    /**
     * Creates the wheel handler for scenes of [kind], or null for none.
     */
    public open fun createWheelHandler(kind: SceneKind): WheelHandler? = null

    /** Motion policy. The default is a neutral 100% with no reduced motion. */
    public open val animationScale: Float get() = 1f
    /**
     * Independent of animationScale, so a host can report reduced motion at any scale.
     */
    public open val reducedMotion: Boolean get() = false

    /** Scene status strings. */
    public open val messages: HostMessages get() = HostMessages.Default

    public companion object {
        /**
         * Exposed as a static field to Java callers. It is also the fallback for
         * LocalComposeOptions.
         */
        @JvmField
        public val Default: ComposeOptions = ComposeOptions()
    }
}
