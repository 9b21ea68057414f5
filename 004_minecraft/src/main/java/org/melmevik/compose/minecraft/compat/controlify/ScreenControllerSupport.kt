/*
 * Declares one hook that passes a ComposeScreen's snap points, typed only as Any, to a consumer.
 */
package org.melmevik.compose.minecraft.compat.controlify

import org.melmevik.compose.minecraft.screen.ComposeScreen
import java.util.function.Consumer

interface ScreenControllerSupport {
    fun collectSnapPoints(screen: ComposeScreen, consumer: Consumer<Any>)
}
