package org.melmevik.compose.minecraft.canvas

import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.minecraft.platform.HostEvents

object InlinePolyCanvas {
    private val surfaces = mutableListOf<InlineCanvasSurface>()
    private var used = 0
    private var frame = 0L
    private var frameHook: AutoCloseable? = null

    // ~2 s at 60 fps: a surface idle this long is dropped from the pool
    private const val IDLE_FRAMES = 120

    /** Java entry point: draws into the next pooled surface for this frame. */
    @JvmStatic
    fun draw(block: (PolyCanvas) -> Unit): Boolean = next().draw(block)

    private fun next(): InlineCanvasSurface {
        // Surfaces are handed out in call order each frame: an existing one at index used, or a
        // new one appended.
        val surface = surfaces.getOrElse(used) { InlineCanvasSurface("pool_${surfaces.size}").also { surfaces += it } }
        used++
        surface.lastUsedFrame = frame
        if (frameHook == null) frameHook = HostEvents.onFrameEnd { endFrame() }
        return surface
    }

    private fun endFrame() {
        frame++
        used = 0
        // Only the tail is trimmed. Later surfaces are reached only after earlier ones in a frame,
        // so the tail is least recently used. For example, at frame 200 a surface last used at 79
        // is 121 frames idle and dropped.
        while (surfaces.isNotEmpty() && frame - surfaces.last().lastUsedFrame > IDLE_FRAMES) {
            surfaces.removeLast().close()
        }
        if (surfaces.isEmpty()) {
            frameHook?.close()
            frameHook = null
        }
    }
}
