/*
 * Bound function object equivalent to ComposeScreen::pointerPosition. Each invoke casts the stored
 * receiver to ComposeScreen and reads its current pointer Offset again.
 */
package org.melmevik.compose.minecraft.screen

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ComposeScreenWheelPointer(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    ComposeScreen::class.java,
    "pointerPosition",
    "pointerPosition-F1C5BW0()J",
    0
), () -> Offset {
    override fun invoke(): Offset = (receiver as ComposeScreen).pointerPosition()
}
