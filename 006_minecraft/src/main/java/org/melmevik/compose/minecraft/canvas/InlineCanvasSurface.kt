package org.melmevik.compose.minecraft.canvas

import net.minecraft.class_310
import net.minecraft.class_332
import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.minecraft.render.blaze.BlazeRenderer
import org.melmevik.compose.minecraft.render.blaze.GlyphAtlas
import org.melmevik.compose.minecraft.render.blaze.Recording
import org.melmevik.compose.render.RenderContext

/**
 * A single surface for [InlinePolyCanvas]'s pool. Keeps one [BlazeRenderer] for immediate draws
 * and one [Recording] for retained draws.
 */
class InlineCanvasSurface(val name: String) {
    var lastUsedFrame: Long = 0L

    private var renderer: BlazeRenderer? = null

    // Retained recording for the dirty-aware draw; replayed on frames that don't need a redraw.
    private var recording: Recording? = null
    private var recordedW = -1
    private var recordedH = -1
    private var recorded = false
    private var recordBlock: ((PolyCanvas) -> Unit)? = null
    /**
     * Built once and reads recordBlock when invoked, so every render call receives the same
     * function instance.
     */
    private val record: (RenderContext) -> Unit = { recordBlock?.invoke(PolyCanvas(it.renderer)) }

    /**
     * Records [block] into this surface and emits the ops into [ctx]. Returns `false`
     * (and does nothing) if [ctx] is null.
     */
    fun draw(ctx: class_332?, block: (PolyCanvas) -> Unit): Boolean {
        // A null context returns before the renderer or gui scale is touched, so nothing is
        // allocated.
        ctx ?: return false
        val guiScale = class_310.method_1551().method_22683().method_4495().toFloat()
        // The renderer is reused only while it matches the current gui scale. A scale change
        // replaces it. reset() drops the previous call's ops before reuse.
        val r = renderer?.takeIf { it.matches(guiScale) }?.also { it.reset() }
            ?: BlazeRenderer(guiScale).also { renderer = it }
        block(PolyCanvas(r))
        for (op in r.finish()) op(ctx)
        GlyphAtlas.uploadDirty()
        return true
    }

    /**
     * Retained draw: re-records [block] only when [dirty], when nothing has been recorded yet,
     * or when the window's framebuffer size changed; otherwise the last recording is replayed.
     * Returns `false` (and does nothing) if [ctx] is null.
     */
    fun draw(ctx: class_332?, dirty: Boolean, block: (PolyCanvas) -> Unit): Boolean {
        ctx ?: return false
        val window = class_310.method_1551().method_22683()
        val w = window.method_4489()
        val h = window.method_4506()
        val rec = recording ?: Recording().also { recording = it }
        val redraw = dirty || !recorded || w != recordedW || h != recordedH
        // Cleared before rendering so that a throwing render forces a re-record next time instead
        // of replaying a partial recording.
        recorded = false
        recordBlock = block
        try {
            rec.render(ctx, redraw, record)
        } finally {
            // Dropped in finally so the surface never keeps the caller's lambda alive between
            // draws.
            recordBlock = null
        }
        recordedW = w
        recordedH = h
        recorded = true
        return true
    }

    fun close() {
        renderer = null
        recording = null
        recorded = false
    }
}
