package org.melmevik.compose.host.controller

import org.jetbrains.annotations.ApiStatus

/** A live view of a [ControllerActionSpec] that a backend returns from [ControllerBackend.register]. */
@ApiStatus.Internal
public interface ControllerActionState {
    public val isRebindable: Boolean
    public val isDown: Boolean
    /**
     * ControllerAction calls this only while the action is active.
     */
    public fun justPressed(): Boolean
}
