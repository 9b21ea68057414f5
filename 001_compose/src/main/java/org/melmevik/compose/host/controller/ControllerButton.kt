/*
 * Lists the controller buttons an action can bind to; NONE is the first entry.
 */
package org.melmevik.compose.host.controller

enum class ControllerButton {
    NONE,
    A,
    B,
    X,
    Y,
    LEFT_BUMPER,
    RIGHT_BUMPER,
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
