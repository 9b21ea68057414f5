// Compose's ui-desktop posts its delayed UI work (RectManager's layout-rect callbacks, through postDelayed) to skiko's
// main UI dispatcher. The mod carries no skiko, and its UI runs on the game's render thread, so that is where the
// work goes.
@file:JvmName("MainUIDispatcher_awtKt")

package org.jetbrains.skiko

import kotlinx.coroutines.CoroutineDispatcher
import org.melmevik.compose.minecraft.platform.RenderThreadDispatcher

val MainUIDispatcher: CoroutineDispatcher
    get() = RenderThreadDispatcher
