/*
 * A zero-argument function bound to one ComposeScreen that returns its current pointerPosition();
 * the suffixed name and long return in the signature follow from Offset being a value class.
 */
package org.melmevik.compose.minecraft.screen

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class ComposeScreenWheelPointer(receiver: ComposeScreen) :
    FunctionReferenceImpl(0, receiver, ComposeScreen::class.java, "pointerPosition", "pointerPosition-F1C5BW0()J", 0),
    Function0<Offset> {
    override operator fun invoke(): Offset = (this.receiver as ComposeScreen).pointerPosition()
}
