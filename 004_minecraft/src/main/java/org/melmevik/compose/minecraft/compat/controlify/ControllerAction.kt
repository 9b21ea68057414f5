package org.melmevik.compose.minecraft.compat.controlify

/**
 * A registered controller action. Poll [isPressed] / [justPressed], or
 * listen via [onPress] if you prefer callbacks. Retained as a thin wrapper
 * around [org.melmevik.compose.host.controller.ControllerAction] for source
 * compatibility.
 */
@Suppress("DEPRECATION")
@Deprecated("Use org.melmevik.compose.host.controller.ControllerAction")
class ControllerAction internal constructor(
    private val delegate: org.melmevik.compose.host.controller.ControllerAction,
    val defaultButton: ControllerButton
) : AutoCloseable {
    /**
     * Each property reads the delegate on every access, so it always follows the core action's
     * current state.
     */
    val id: String get() = delegate.id
    val name: String get() = delegate.name
    val isActive: Boolean get() = delegate.isActive
    val isRebindable: Boolean get() = delegate.isRebindable
    val isPressed: Boolean get() = delegate.isPressed
    val justPressed: Boolean get() = delegate.justPressed

    fun onPress(listener: Runnable): AutoCloseable = delegate.onPress(listener)

    /**
     * Closing only forwards to the delegate; listener handles returned by onPress are separate
     * AutoCloseables.
     */
    override fun close() = delegate.close()
}
