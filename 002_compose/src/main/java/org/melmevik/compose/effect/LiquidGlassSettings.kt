package org.melmevik.compose.effect

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable accessibility toggles for liquid glass rendering.
 *
 * Hosts can wire these to their preferences UI:
 * ```kotlin
 * LiquidGlassSettings.reduceTransparency = userPrefs.reduceTransparency
 * LiquidGlassSettings.increaseContrast = userPrefs.increaseContrast
 * LiquidGlassSettings.reduceMotion = userPrefs.reduceMotion
 * ```
 */
object LiquidGlassSettings {
    /**
     * Whether transparency should be reduced. Defaults to false.
     */
    var reduceTransparency by mutableStateOf(false)

    /**
     * Whether contrast should be increased. Defaults to false.
     */
    var increaseContrast by mutableStateOf(false)

    /**
     * Whether motion should be reduced. Defaults to false.
     */
    var reduceMotion by mutableStateOf(false)
}
