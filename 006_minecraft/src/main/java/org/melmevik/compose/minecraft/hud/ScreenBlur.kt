/*
 * Passes the graphics context and an alpha clamped to 0..1 to UiBlur.extract as its intensity.
 */
package org.melmevik.compose.minecraft.hud

import net.minecraft.class_332
import org.melmevik.compose.minecraft.render.blaze.UiBlur

object ScreenBlur {
    @JvmStatic
    @JvmOverloads
    fun draw(graphics: class_332, alpha: Float = 1f) {
        val intensity = alpha.coerceIn(0f, 1f)
        // Alpha of zero or below skips the call entirely, for example -0.5 clamps to 0 and
        // returns.
        if (intensity <= 0f) return
        UiBlur.extract(graphics, intensity)
    }
}
