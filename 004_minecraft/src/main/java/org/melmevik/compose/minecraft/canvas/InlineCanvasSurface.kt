package org.melmevik.compose.minecraft.canvas

import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.minecraft.render.gl.GlHost
import org.melmevik.compose.minecraft.render.gl.GlRenderer
import org.melmevik.compose.minecraft.render.gl.StoredGLState

/**
 * One pooled drawing surface. The two draw overloads are the immediate path, rebuilt every call,
 * and the retained path, replayed unless dirty.
 */
class InlineCanvasSurface(val name: String) {
    // frame this surface was last handed out by the InlinePolyCanvas pool
    var lastUsedFrame: Long = 0

    private val glState = StoredGLState(restoreScissor = true)

    // pooled builder for per-frame (immediate) draws — reused, no per-frame allocation
    private var pooled: GlRenderer? = null

    // retained path: the layer the retained frame is replayed through
    private var layer: GlRenderer.Layer? = null

    // pooled builder reused to rebuild a dirty retained frame — avoids a per-rebuild allocation
    private var retainedFrame: GlRenderer? = null
    private var retainedW = -1
    private var retainedH = -1
    private val emptyLayer = GlRenderer.Layer()

    fun draw(block: (PolyCanvas) -> Unit): Boolean {
        // False means nothing was drawn because legacy GL is not active.
        if (!GlHost.legacyGl) return false
        GlHost.flushLegacyBatches()
        return drawGl(
            GlHost.boundDrawFbo(),
            McWindow.viewportWidth(),
            McWindow.viewportHeight(),
            topDown = false,
            clear = false,
            block = block,
            behind = GlHost.mainDrawFbo(),
        )
    }

    /**
     * Frame-stable retained path: [block] builds the layer only when [dirty] (or the canvas
     * was resized / the cached frame no longer matches); otherwise the previous layer is replayed
     * unchanged.
     */
    fun draw(
        dirty: Boolean,
        block: (PolyCanvas) -> Unit,
    ): Boolean {
        if (!GlHost.legacyGl) return false
        GlHost.flushLegacyBatches()
        return drawRetained(
            GlHost.boundDrawFbo(),
            McWindow.viewportWidth(),
            McWindow.viewportHeight(),
            dirty,
            block,
            behind = GlHost.mainDrawFbo(),
        )
    }

    fun close() {
        pooled = null
        releaseRetained()
    }

    private fun drawGl(
        fbo: Int,
        w: Int,
        h: Int,
        topDown: Boolean,
        clear: Boolean,
        block: (PolyCanvas) -> Unit,
        behind: Int = fbo,
    ): Boolean {
        // A missing framebuffer or zero-sized viewport returns false before GL state is captured.
        if (fbo < 0 || w <= 0 || h <= 0) return false
        glState.capture()
        try {
            // The pooled builder is reused only while matches() holds; otherwise a new one
            // replaces it in the pool.
            val builder = pooled.takeIf { it?.matches() == true }?.also { it.reset() } ?: GlRenderer().also { pooled = it }
            block(PolyCanvas(builder))
            builder.draw(fbo, w, h, topDown, clear, false, null, behind)
        } finally {
            glState.restore()
        }
        return true
    }

    private fun drawRetained(
        fbo: Int,
        w: Int,
        h: Int,
        dirty: Boolean,
        block: (PolyCanvas) -> Unit,
        behind: Int = fbo,
    ): Boolean {
        if (fbo < 0 || w <= 0 || h <= 0) return false
        // The cache is reused only when not dirty, at the same size, and still matching. Any
        // resize forces a rebuild.
        val cached = retainedFrame?.takeIf { !dirty && w == retainedW && h == retainedH && it.matches() }
        // With nothing to replay, GL state capture and the draw are skipped entirely, and the call
        // still reports success.
        if (cached != null && layer?.isEmpty == true && cached.isEmpty) return true
        glState.capture()
        try {
            val returned = layer ?: GlRenderer.Layer(renderBackdrops = true).also { layer = it }
            if (cached != null) {
                returned.take(cached)
            } else {
                val frame = retainedFrame?.takeIf { it.matches() }?.also { it.reset() } ?: GlRenderer()
                // Cleared before block runs, so if block throws, no half-built frame is kept as
                // cached and the next call rebuilds.
                retainedFrame = null
                block(PolyCanvas(frame))
                returned.take(frame)
                retainedFrame = frame
                retainedW = w
                retainedH = h
            }
            GlRenderer.Layer.draw(fbo, w, h, false, false, returned, emptyLayer, behind)
        } finally {
            glState.restore()
        }
        return true
    }

    // drops the retained layer and frame so their resources can be reclaimed
    private fun releaseRetained() {
        layer = null
        retainedFrame = null
        // -1 never equals a real size, because callers reject sizes of 0 or less, so the next
        // retained draw always rebuilds.
        retainedW = -1
        retainedH = -1
    }
}
