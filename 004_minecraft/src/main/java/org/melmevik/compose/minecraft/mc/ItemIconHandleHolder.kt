/*
 * Closes the held item icon handle when Compose drops this remembered value, whether it is
 * forgotten or abandoned.
 */
package org.melmevik.compose.minecraft.mc

import androidx.compose.runtime.RememberObserver

internal class ItemIconHandleHolder(val handle: McItemIconHandle) : RememberObserver {
    override fun onRemembered() {}

    override fun onForgotten() {
        handle.close()
    }

    override fun onAbandoned() {
        handle.close()
    }
}
