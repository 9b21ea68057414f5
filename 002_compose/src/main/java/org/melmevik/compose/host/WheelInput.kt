package org.melmevik.compose.host

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.scene.PointerEventResult

/** What kind of device motion a scroll event carries. */
enum class WheelInput {
    /** A wheel with notches: the delta counts ticks, converted to pixels by the scroll config. */
    Notched,

    /** A smooth device (touchpad, free-spinning wheel) reporting fractional ticks. */
    Precise,

    /** Motion already converted by the host: the delta is applied one-to-one. */
    Direct,
}

/**
 * The [WheelInput] a scroll event was sent with (it travels as the event's native event); events
 * sent without one count as [WheelInput.Notched].
 */
val PointerEvent.wheelInput: WheelInput
    get() = nativeEvent as? WheelInput ?: WheelInput.Notched

/** Sends a pointer event of [eventType] carrying [wheelInput], read back by [PointerEvent.wheelInput]. */
fun ComposeScene.sendPointerEvent(
    eventType: PointerEventType,
    position: Offset,
    scrollDelta: Offset,
    wheelInput: WheelInput,
): PointerEventResult = sendPointerEvent(eventType, position, scrollDelta = scrollDelta, nativeEvent = wheelInput)
