/*
 * Switches text input on the DisplaySdl instance: start turns it on, stop turns it off.
 */
package org.melmevik.compose.minecraft.platform

import pl.tomgirl.pylon.window.DisplaySdl

public object TextInput {

    @JvmStatic
    public fun start(owner: Any) = DisplaySdl.instance().setTextInputActive(true)

    @JvmStatic
    public fun stop(owner: Any) = DisplaySdl.instance().setTextInputActive(false)
}
