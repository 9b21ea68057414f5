package org.melmevik.compose.minecraft.screen

import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.scene.ComposeSceneContext

/**
 * Scene context for the headless Compose scene, backed by a shared [PlatformImpl].
 */
object ComposeSceneContextImpl : ComposeSceneContext {
    /**
     * One instance backs both platformContext and resetPointerIcon, so the reset acts on the same
     * platform object the scene uses.
     */
    private val platform = PlatformImpl()

    override val platformContext: PlatformContext = platform

    /**
     * Resets the pointer icon through the shared [PlatformImpl] instance.
     */
    fun resetPointerIcon() {
        platform.resetPointerIcon()
    }
}
