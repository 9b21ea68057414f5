package org.melmevik.compose.minecraft.compat.controlify

/**
 * Gamepad buttons a controller action can fall back to before the user binds one. Mapped onto
 * whichever control scheme is present.
 */
enum class ControllerButton {
    /** No default: the action is inert until the user binds it. */
    NONE,
    /**
     * Positional mapping: A is south, B east, X west, Y north.
     */
    A,
    B,
    X,
    Y,
    LEFT_BUMPER,
    RIGHT_BUMPER,
    /**
     * Triggers map to analog axes rather than buttons.
     */
    LEFT_TRIGGER,
    RIGHT_TRIGGER,
    LEFT_STICK,
    RIGHT_STICK,
    BACK,
    START,
    DPAD_UP,
    DPAD_DOWN,
    DPAD_LEFT,
    DPAD_RIGHT,
}
