/*
 * Pointer input handler that hands all gesture handling to the state, passing its pointer scope
 * and whether dragging is enabled.
 */
package org.melmevik.compose.effect

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LiquidGlassGestureHandler(private val state: LiquidGlassState, private val draggable: Boolean) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        state.gestures(this, draggable)
    }
}
