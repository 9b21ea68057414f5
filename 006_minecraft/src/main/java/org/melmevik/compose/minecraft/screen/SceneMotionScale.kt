package org.melmevik.compose.minecraft.screen

import androidx.compose.ui.MotionDurationScale
import org.melmevik.compose.host.ComposeOptions

/**
 * The [MotionDurationScale] of a scene's recomposer: animations run at the host's
 * [ComposeOptions.animationScale], read on every use so a changed option applies at once.
 */
internal class SceneMotionScale(private val options: ComposeOptions) : MotionDurationScale {
    override val scaleFactor: Float
        get() = options.animationScale
}
