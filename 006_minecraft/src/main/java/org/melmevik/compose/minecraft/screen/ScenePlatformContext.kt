package org.melmevik.compose.minecraft.screen

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.platform.WindowInfo

/**
 * The [PlatformContext] of one Compose scene in the game window.
 *
 * Window focus, keyboard modifiers and the container size are the scene's own ([windowInfo], kept
 * current by [updateContainerSize]); pointer icon, focus requests, input mode and the rest come
 * from the shared [ComposeSceneContextImpl] platform, so [ComposeSceneContextImpl.resetPointerIcon]
 * acts on the cursor every scene sets. Subclasses add a scaled [viewConfiguration] and text input
 * through [startInputMethod].
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
open class ScenePlatformContext : PlatformContext by ComposeSceneContextImpl.platformContext {
    private val sceneWindow = WindowInfoImpl()

    override val windowInfo: WindowInfo get() = sceneWindow

    override val viewConfiguration: ViewConfiguration
        get() = ComposeSceneContextImpl.platformContext.viewConfiguration

    override val isClearFocusOnMouseDownEnabled: Boolean
        get() = ComposeSceneContextImpl.platformContext.isClearFocusOnMouseDownEnabled

    override suspend fun startInputMethod(request: PlatformTextInputMethodRequest): Nothing =
        ComposeSceneContextImpl.platformContext.startInputMethod(request)

    /** Sets the scene's container to [containerWidth] x [containerHeight] pixels at [density]. */
    fun updateContainerSize(containerWidth: Int, containerHeight: Int, density: Float) {
        sceneWindow.update(containerWidth, containerHeight, density)
    }
}
