package org.melmevik.compose.minecraft.render.blaze

import net.minecraft.class_310
import net.minecraft.class_332

import org.melmevik.compose.render.RenderContext

/** Frame-level batching of the Compose HUD through [BlazeRenderer]'s retained cache. Two paths:
 *  clean retained replay, and re-record into reused renderers when dirty. */
object BlazeHud {
    private var dirty = true
    private var scale = 0f

    private val stable = Recording(coalesceFrames = 15)
    private val volatile = Recording(false)
    private var stableRenderer: BlazeRenderer? = null
    private var volatileRenderer: BlazeRenderer? = null

    /** Forces a re-record on the next [render]. */
    @JvmStatic
    fun markDirty() {
        dirty = true
    }

    @JvmStatic
    fun render(gfx: class_332, draw: (stable: RenderContext, volatile: RenderContext) -> Unit) {
        val guiScale = class_310.method_1551().method_22683().method_4495().toFloat()
        // Re-records when marked dirty, when the GUI scale changed, or when either recording
        // reports stale. Otherwise the previous recordings replay as they are.
        if (dirty || guiScale != scale || stable.stale() || volatile.stale()) {
            scale = guiScale
            val stableEffective = reuse(stableRenderer, guiScale)
            stableRenderer = stableEffective
            val volatileEffective = reuse(volatileRenderer, guiScale)
            volatileRenderer = volatileEffective

            val sc = RenderContext(stableEffective)
            val vc = RenderContext(volatileEffective)
            draw(sc, vc)
            stable.take(stableEffective, true)
            volatile.take(volatileEffective, true)
            // Upload the glyph atlas's dirty region.
            GlyphAtlas.uploadDirty()
        } else {
            // Clean frame: nothing to re-record; let both recordings idle.
            stable.idle()
            volatile.idle()
        }
        dirty = false

        // Replay both recordings with GUI render-state stacking enabled.
        val stacking = gfx.field_59826 as StackingGuiRenderState
        // The cast requires the GUI render state to implement StackingGuiRenderState. The finally
        // turns stacking off even if a replay throws.
        stacking.`polycompose$setStacking`(true)
        try {
            // stable is replayed before volatile.
            stable.replay(gfx)
            volatile.replay(gfx)
        } finally {
            stacking.`polycompose$setStacking`(false)
        }
    }

    /**
     * A renderer is kept and reset only while it matches the current GUI scale. Otherwise a fresh
     * one is built for that scale.
     */
    private fun reuse(renderer: BlazeRenderer?, guiScale: Float): BlazeRenderer =
        if (renderer != null && renderer.matches(guiScale)) {
            renderer.reset()
            renderer
        } else {
            BlazeRenderer(guiScale, true)
        }
}
