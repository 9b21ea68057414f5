package org.melmevik.compose.minecraft.screen

import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.ViewConfiguration

/**
 * The default [ViewConfiguration] with a touch slop scaled by [density]. [density] is a live getter
 * (not a snapshot), so the slop follows density changes.
 */
internal class ScaledViewConfiguration(
    private val density: () -> Float,
) : ViewConfiguration by PlatformContext.DefaultViewConfiguration {
    /**
     * Read on every access, so a density of 2 gives a slop of 36 px and a later density change
     * applies immediately.
     */
    override val touchSlop: Float
        get() = TOUCH_SLOP_DP * density()

    private companion object {
        /** Touch slop in dp, scaled by [density] in [touchSlop]. */
        const val TOUCH_SLOP_DP = 18f
    }
}
