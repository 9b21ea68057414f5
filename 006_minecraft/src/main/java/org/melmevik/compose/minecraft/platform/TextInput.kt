package org.melmevik.compose.minecraft.platform

import net.minecraft.class_310

/** Starts and stops Minecraft's text input on behalf of an owner. */
object TextInput {

    /** Starts text input for [owner]. */
    @JvmStatic
    fun start(owner: Any) {
        // Give stop the same owner object to end this request.
        class_310.method_1551().method_99008().method_99010(owner)
    }

    /** Stops text input for [owner]. */
    @JvmStatic
    fun stop(owner: Any) {
        class_310.method_1551().method_99008().method_99011(owner)
    }
}
