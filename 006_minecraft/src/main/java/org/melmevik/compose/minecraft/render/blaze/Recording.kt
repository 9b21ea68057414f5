package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.textures.GpuTextureView
import java.util.Collections
import java.util.IdentityHashMap
import net.minecraft.class_310
import net.minecraft.class_332
import org.melmevik.compose.render.BitmapTextureCache
import org.melmevik.compose.render.RenderContext

// Holds onto recorded renderer op lists and replays them while nothing changed.
internal class Recording(private val coalesce: Boolean = true, private val coalesceFrames: Int = 1) {
    // The list we replay (`raw` or its coalesced twin).
    private var ops: List<(class_332) -> Unit> = emptyList()

    // The full-fidelity list (exactly as recorded, kept for comparison).
    private var raw: List<(class_332) -> Unit> = emptyList()

    // Consecutive frames `raw` has been identical.
    private var stable = 0

    // The bitmaps it pinned.
    private var pin: BitmapTextureCache<AbstractTextureRef>.Pin = BitmapTextures.unpinned

    // The gui scale it was recorded at.
    private var scale = 0f

    // Whether the recorded ops use the game frame.
    private var gameFrame = false

    // The recorded live draws.
    private var lives: List<LiveDraw> = emptyList()

    // GPU textures referenced by layer ops, and those referenced only by baked text.
    private var textures: List<GpuTextureView> = emptyList()
    private var textTextures: List<GpuTextureView> = emptyList()

    // The last recording renderer, reused by the next record at the same gui scale.
    private var spare: BlazeRenderer? = null

    /**
     * Live draws can need the game frame even when the recorded ops do not.
     */
    val usesGameFrame: Boolean get() = gameFrame || lives.any { it.gameFrame }

    // Record the content when dirty, rescaled or stale, then replay it.
    fun render(gfx: class_332, dirty: Boolean, draw: (RenderContext) -> Unit) {
        val scale = class_310.method_1551().method_22683().method_4495().toFloat()
        // Re-record when dirty, when the gui scale changed, or when a layer texture has closed.
        if (dirty || scale != this.scale || stale()) {
            this.scale = scale
            // reuse the last renderer if it matches the gui scale
            val reuse = spare?.takeIf { it.matches(scale) }
            // Cleared first so the renderer in use is never also held as spare, and stays cleared
            // if draw throws.
            spare = null
            val blaze = reuse?.also { it.reset() } ?: BlazeRenderer(scale, keepVertices = true)
            draw(RenderContext(blaze))
            // Copied so `raw` does not share a list with the renderer kept as spare.
            take(blaze, copy = true)
            // Keep the renderer for the next record.
            spare = blaze
            GlyphAtlas.uploadDirty()  // upload glyphs added while recording
        } else {
            idle()
        }

        // Mark these replays as stacking.
        val state = gfx.field_59826 as StackingGuiRenderState
        state.`polycompose$setStacking`(true)
        // The finally clears stacking even if a replayed op throws.
        try {
            replay(gfx)
        } finally {
            state.`polycompose$setStacking`(false)
        }
    }

    fun take(renderer: BlazeRenderer, copy: Boolean = false) {
        val frame = renderer.finish()
        // With coalescing on, an unchanged frame counts toward stability instead of resetting it.
        if (coalesce && frame.sameOps(raw)) {
            // Same ops as before: count it as an idle frame.
            idle()
            return
        }
        if (!coalesce && frame !== raw && frame.sameOps(raw)) {
            // Same ops in a new list. No refcount transition.
            gameFrame = renderer.usesGameFrame
            stable = 0
            pin.touch()  // same ops, keep bitmaps warm
            if (ops !== raw) {
                // Coalesced: fall back to the raw ops only if a texture was closed.
                if (textTextures.none { it.isClosed() } && stale() == false) return
                ops = raw
                return
            }
            return
        }

        // `old` is captured before `raw` is replaced so retire sees both lists.
        val old = raw
        raw = if (copy) ArrayList(frame) else frame
        LayerOp.retire(old, raw)
        ops = BlazeRenderer.runs(raw, text = true)
        stable = 0
        gameFrame = renderer.usesGameFrame

        lives = if (raw.any { it is LiveDraw }) raw.filterIsInstance<LiveDraw>() else emptyList()

        // finds the textures referenced by ops
        collectTextures(raw)
        pin.release()
        pin = BitmapTextures.pin(renderer.bitmaps, hold = true)
    }

    // Same ops, by identity.
    private fun List<(class_332) -> Unit>.sameOps(other: List<(class_332) -> Unit>): Boolean {
        // Compared by identity, so freshly built but equal ops count as changed.
        if (size != other.size) return false
        for (i in indices) if (this[i] !== other[i]) return false
        return true
    }

    private fun collectTextures(list: List<(class_332) -> Unit>) {
        // Identity sets, since textures are matched by reference.
        val hard = Collections.newSetFromMap(IdentityHashMap<GpuTextureView, Boolean>())
        val soft = Collections.newSetFromMap(IdentityHashMap<GpuTextureView, Boolean>())
        for (op in list) {
            if (op is BlazeRenderer.BakedTextOp) {
                op.meshes?.forEach { mesh -> mesh.texture?.let(soft::add) }
            } else {
                LayerOp.textures(op, hard)
            }
        }
        // A texture used by both layer ops and text stays only in `hard`, so stale() covers it.
        soft.removeAll(hard)
        this.textures = if (hard.isEmpty()) emptyList() else hard.toList()
        this.textTextures = if (soft.isEmpty()) emptyList() else soft.toList()
    }

    // Whether a layer texture was closed since recording.
    fun stale(): Boolean = textures.any { it.isClosed }

    fun idle() {
        pin.touch()  // keep the pinned bitmaps warm
        // `==` coalesces once, on exactly the coalesceFrames-th idle frame; with 1 that is the
        // first idle frame, and with 0 or less it never happens.
        if (coalesce && ++stable == coalesceFrames) {
            ops = BlazeRenderer.coalesce(raw)
        }
        // A closed text texture only drops back to raw ops, while a closed layer texture also
        // makes render re-record.
        if (ops !== raw && (textTextures.any { it.isClosed } || stale())) {
            ops = raw
            return
        }
    }

    fun replay(gfx: class_332) = ops.forEach { it(gfx) }
}
