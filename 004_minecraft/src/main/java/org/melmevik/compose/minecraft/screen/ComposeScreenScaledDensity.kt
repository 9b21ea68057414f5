/*
 * Function object for ComposeScreen::scaledDensity; invoking it casts the bound receiver to
 * ComposeScreen and returns its scaledDensity().
 */
package org.melmevik.compose.minecraft.screen

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ComposeScreenScaledDensity(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    ComposeScreen::class.java,
    "scaledDensity",
    "scaledDensity()F",
    0
), () -> Float {
    override fun invoke(): Float = (receiver as ComposeScreen).scaledDensity()
}
