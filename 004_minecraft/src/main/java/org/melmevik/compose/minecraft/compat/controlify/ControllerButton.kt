/*
 * Legacy button enum that converts to the core ControllerButton by constant name.
 */
package org.melmevik.compose.minecraft.compat.controlify

@Suppress("DEPRECATION")
@Deprecated("Use org.melmevik.compose.host.controller.ControllerButton")
enum class ControllerButton {
    NONE, A, B, X, Y,
    LEFT_BUMPER, RIGHT_BUMPER, LEFT_TRIGGER, RIGHT_TRIGGER,
    LEFT_STICK, RIGHT_STICK, BACK, START,
    DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT;

    /**
     * valueOf throws IllegalArgumentException if the core enum has no constant of the same name.
     */
    internal fun toCore(): org.melmevik.compose.host.controller.ControllerButton =
        org.melmevik.compose.host.controller.ControllerButton.valueOf(name)
}
