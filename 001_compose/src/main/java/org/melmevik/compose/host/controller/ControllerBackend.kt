package org.melmevik.compose.host.controller

import androidx.compose.ui.geometry.Offset
import org.jetbrains.annotations.ApiStatus

/**
 * The seam between the host-side API and a controller backend.
 */
@ApiStatus.Internal
public interface ControllerBackend {
    /** Registers [spec] and returns its live state. */
    public fun register(spec: ControllerActionSpec): ControllerActionState

    /** Returns the position of the right stick when [right] is true, else of the left one. */
    public fun stick(right: Boolean): Offset
}
