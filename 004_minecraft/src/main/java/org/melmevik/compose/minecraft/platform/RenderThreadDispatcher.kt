/*
 * A coroutine dispatcher that runs blocks on the render thread, resuming in place when the caller
 * is already there.
 */
package org.melmevik.compose.minecraft.platform

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

public object RenderThreadDispatcher : CoroutineDispatcher() {

    override fun isDispatchNeeded(context: CoroutineContext): Boolean = !RenderThread.isCurrent()

    override fun dispatch(context: CoroutineContext, block: Runnable) = RenderThread.execute(block)
}
