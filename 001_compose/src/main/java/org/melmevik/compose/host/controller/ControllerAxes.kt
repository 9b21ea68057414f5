/*
 * Lists which arrow directions a controllerArrows subtree handles; covers tests a single focus
 * direction.
 */
package org.melmevik.compose.host.controller

import androidx.compose.ui.focus.FocusDirection

/** The arrow directions a [controllerArrows] subtree covers. */
enum class ControllerAxes {
    Horizontal,
    Vertical,
    Both;

    /**
     * Only the four arrows can match, so Next, Previous, Enter and Exit give false for every
     * value.
     */
    fun covers(direction: FocusDirection): Boolean = when (this) {
        Horizontal -> direction == FocusDirection.Left || direction == FocusDirection.Right
        Vertical -> direction == FocusDirection.Up || direction == FocusDirection.Down
        Both -> direction == FocusDirection.Left ||
                direction == FocusDirection.Right ||
                direction == FocusDirection.Up ||
                direction == FocusDirection.Down
    }
}
