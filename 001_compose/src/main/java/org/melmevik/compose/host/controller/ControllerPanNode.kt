package org.melmevik.compose.host.controller

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusEventModifierNode
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.node.PointerInputModifierNode
import androidx.compose.ui.node.SemanticsModifierNode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.IntSize

/**
 * [Modifier.Node] behind [controllerPan]. Reports the summed scroll delta of an event to [onPan]
 * while enabled, focused and [Controllers.isDispatching], and exposes the same reporter through
 * [ControllerPanKey].
 */
internal class ControllerPanNode(
    var enabled: Boolean,
    var onPan: (delta: Offset) -> Unit,
) : Modifier.Node(), FocusEventModifierNode, PointerInputModifierNode, SemanticsModifierNode {
    private var focused = false
    /**
     * This is one lambda per node and is the value stored under ControllerPanKey. It reads enabled
     * and onPan when called, so swapping onPan never needs a semantics refresh. Zero deltas are
     * dropped.
     */
    private val pan = { delta: Offset ->
        if (enabled && delta != Offset.Zero) onPan(delta)
        Unit
    }

    override fun SemanticsPropertyReceiver.applySemantics() {
        if (enabled) set(ControllerPanKey, pan)
    }

    override fun onFocusEvent(focusState: FocusState) {
        // hasFocus also holds while a descendant is focused, so panning works anywhere inside the
        // subtree.
        focused = focusState.hasFocus
    }

    override fun onPointerEvent(pointerEvent: PointerEvent, pass: PointerEventPass, bounds: IntSize) {
        // Claim scroll on the initial pass, before children see it, unless a change is already consumed.
        if (pass != PointerEventPass.Initial || !enabled || !focused || !Controllers.isDispatching) return
        if (pointerEvent.type != PointerEventType.Scroll) return
        var delta = Offset.Zero
        for (change in pointerEvent.changes) {
            // If any change is already consumed, the whole event is left to others and nothing
            // here is consumed.
            if (change.isConsumed) return
            delta += change.scrollDelta
        }
        // Changes are consumed only after all have been checked, so an event is never partly
        // claimed.
        for (change in pointerEvent.changes) change.consume()
        pan(delta)
    }

    override fun onCancelPointerInput() {}
}
