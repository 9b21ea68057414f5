package org.melmevik.compose.host.controller

/**
 * Entry order fixes the ordinals, so reordering changes them.
 */
enum class ControllerContext {

    /**
     * The action is live during gameplay. Default.
     */
    Gameplay,

    /** The action is live while a screen is open. */
    Screens,

    /** The action is live at all times. */
    Anywhere,
}
