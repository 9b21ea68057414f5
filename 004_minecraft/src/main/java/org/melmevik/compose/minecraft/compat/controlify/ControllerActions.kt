/*
 * Registers controller actions through the core Controllers registry and wraps each one in the
 * deprecated ControllerAction, keeping the legacy button beside the delegate.
 */
package org.melmevik.compose.minecraft.compat.controlify

import org.melmevik.compose.host.controller.ControllerContext
import org.melmevik.compose.host.controller.Controllers

@Suppress("DEPRECATION")
@Deprecated("Use org.melmevik.compose.host.controller.Controllers")
object ControllerActions {

    @JvmStatic
    @JvmOverloads
    fun register(
        id: String,
        name: String,
        defaultButton: ControllerButton = ControllerButton.NONE,
        category: String = id.substringBefore(':')
    ): ControllerAction {
        val delegate = Controllers.register(
            id = id,
            name = name,
            defaultButton = defaultButton.toCore(),
            category = category,
            context = ControllerContext.Anywhere
        )
        return ControllerAction(delegate, defaultButton)
    }

    @JvmStatic
    val isAvailable: Boolean get() = Controllers.isAvailable
}
