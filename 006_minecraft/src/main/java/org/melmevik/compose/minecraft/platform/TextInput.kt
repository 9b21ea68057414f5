package org.melmevik.compose.minecraft.platform

import net.minecraft.client.Minecraft

/** Starts and stops Minecraft's text input on behalf of an owner. */
object TextInput {

    /** Starts text input for [owner]. */
    @JvmStatic
    fun start(owner: Any) {
        // Give stop the same owner object to end this request.
        Minecraft.getInstance().textInputManager().startTextInput(owner)
    }

    /** Stops text input for [owner]. */
    @JvmStatic
    fun stop(owner: Any) {
        Minecraft.getInstance().textInputManager().stopTextInput(owner)
    }
}
