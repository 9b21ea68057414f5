package org.melmevik.compose.minecraft.screen

import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.DpSize

/**
 * Compose's default [ViewConfiguration], with the touch slop scaled by the host's [density].
 */
internal class ScaledViewConfiguration(
    /** The density the touch slop is multiplied by, read each time the slop is asked for. */
    private val density: () -> Float,
) : ViewConfiguration {
    /**
     * Every value except the touch slop comes unchanged from Compose's default configuration.
     */
    private val delegate = PlatformContext.DefaultViewConfiguration

    /**
     * With a density of 2 the slop is 36; PlatformImpl passes 1, giving 18.
     */
    override val touchSlop: Float
        get() = TOUCH_SLOP_DP * density()

    override val longPressTimeoutMillis: Long
        get() = delegate.longPressTimeoutMillis

    override val doubleTapTimeoutMillis: Long
        get() = delegate.doubleTapTimeoutMillis

    override val doubleTapMinTimeMillis: Long
        get() = delegate.doubleTapMinTimeMillis

    override val handwritingSlop: Float
        get() = delegate.handwritingSlop

    override val minimumTouchTargetSize: DpSize
        get() = delegate.minimumTouchTargetSize

    override val maximumFlingVelocity: Float
        get() = delegate.maximumFlingVelocity

    override val minimumFlingVelocity: Float
        get() = delegate.minimumFlingVelocity

    override val handwritingGestureLineMargin: Float
        get() = delegate.handwritingGestureLineMargin

    private companion object {
        /** The touch slop before it is scaled by the density. */
        const val TOUCH_SLOP_DP = 18f
    }
}
