/*
 * A zero-argument function bound to one ComposeScreen; each invoke calls its scaledDensity(), so
 * callers see the current value rather than a captured one.
 */
package org.melmevik.compose.minecraft.screen

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class ComposeScreenCreateSceneContext(receiver: ComposeScreen) :
    FunctionReferenceImpl(0, receiver, ComposeScreen::class.java, "scaledDensity", "scaledDensity()F", 0),
    Function0<Float> {
    override operator fun invoke(): Float = (this.receiver as ComposeScreen).scaledDensity()
}
