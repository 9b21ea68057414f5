package org.melmevik.compose.minecraft.compat.controlify

/**
 * The state of a controller action as read by this mod.
 */
interface ActionState {
    /** Whether the action can be rebound. */
    val isRebindable: Boolean

    /** Whether the action is currently held. */
    fun isDown(): Boolean

    /** Whether the action went down since the last poll. One-shot per press. */
    fun justPressed(): Boolean
}
