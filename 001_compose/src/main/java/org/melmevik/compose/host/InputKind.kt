package org.melmevik.compose.host

/**
 * Kind of input the user last used.
 *
 * Through the Boolean `onInputKind` bridge, everything except [Pointer] reports as keyboard.
 */
enum class InputKind {
    /**
     * A new entry added here reports as keyboard through the Boolean bridge.
     */
    Pointer,

    Keyboard,

    Controller,
}
