package org.melmevik.compose.minecraft.platform

/**
 * Observe keyboard/mouse events reaching the client. Listeners are fired by
 * [LegacyInputDispatch] once per event batch.
 */
object LegacyInput {
    @JvmStatic
    val available: Boolean get() = true

    @JvmStatic
    /**
     * Observe keyboard events. Closing the returned handle removes [listener].
     */
    fun onKeyboard(listener: LegacyInputListener): AutoCloseable = LegacyInputDispatch.keyboard.add(listener)

    @JvmStatic
    /**
     * Observe mouse events. Closing the returned handle removes [listener].
     */
    fun onMouse(listener: LegacyInputListener): AutoCloseable = LegacyInputDispatch.mouse.add(listener)
}
