package org.melmevik.compose.minecraft.render.gl

import org.melmevik.compose.minecraft.platform.HostEvents

/**
 * Resets the per-frame GL caches at the end of every host frame.
 */
object GlFrames {
    // Touching the object registers the frame-end hook.
    fun ensure() {}

    /**
     * The init block runs once, on first access, so the hook is registered only once.
     */
    init {
        HostEvents.onFrameEnd {
            GlProgram.endFrame()
            GlRenderer.Group.endFrame()
            GlTextures.endFrame()
            GlLiveArrays.endFrame()
        }
    }
}
