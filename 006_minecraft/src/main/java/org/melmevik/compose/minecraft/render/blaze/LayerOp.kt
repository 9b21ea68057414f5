package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.textures.GpuTextureView
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import net.minecraft.class_10799
import net.minecraft.class_11228
import net.minecraft.class_11246
import net.minecraft.class_276
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_8030
import org.joml.Matrix3x2f
import org.melmevik.compose.minecraft.compat.GnetumCompat
import org.melmevik.compose.minecraft.mc.McItemAtlas
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.profile.EffectGpuTimer
import org.melmevik.compose.minecraft.render.ColorMath
import org.melmevik.compose.minecraft.render.OffscreenTarget
import org.melmevik.compose.render.PolyTessellator

/**
 * Offscreen group, drawn as one quad at its bounds. The group's alpha and blend
 * mode are applied to the composite rather than to each inner draw. The inner ops
 * render into a private [OffscreenTarget] sized by the gui scale, which is then
 * composited.
 */
class LayerOp private constructor(
    private val ops: List<(class_332) -> Unit>,
    private val alpha: Float,
    private val guiScale: Float,
    val bounds: class_8030,
    private val effect: LayerEffect? = null,
    private val mode: Int = 0,
) : (class_332) -> Unit {
    companion object {
        // Cap on parked offscreen targets. Release returns a target to the pool
        // instead of disposing it while the pool has room.
        private const val MAX_POOLED = 4

        /** Released offscreen targets, reused by [acquire]. */
        private val pool = ArrayList<OffscreenTarget>()

        /** Layers holding an offscreen target (for the idle sweep). */
        private val active = ArrayList<LayerOp>()
        private var frame = 0L
        private var sweptAt = 0L
        private var sweptFrame = 0L

        init {
            HostEvents.onFrameEnd {
                // Counts frames so the sweep can tell which layers were drawn since the last one.
                frame++
                if (active.isNotEmpty()) {
                    val now = System.nanoTime()
                    // Sweep at most every 250ms.
                    if (now - sweptAt >= 250_000_000L) sweep(now)
                }
            }
        }

        /** True if a source mesh or glint of [op], nested layers included, is closed. */
        fun closed(op: (class_332) -> Unit): Boolean = when (op) {
            is BlazeRenderer.MeshOp -> op.mesh.closed
            is ItemGlint.Op -> op.closed
            is LayerOp -> op.ops.any(::closed)
            else -> false
        }

        /** Collects the GPU textures [op] draws into [out], nested layers included.
         *  [text] also collects the textures of text meshes. */
        fun textures(op: (class_332) -> Unit, out: MutableSet<GpuTextureView>, text: Boolean = false) {
            when (op) {
                is BlazeRenderer.MeshOp -> op.mesh.texture?.let(out::add)
                is ItemGlint.Op -> out.add(op.atlas)
                is BlazeRenderer.BakedTextOp ->
                    if (text) op.meshes?.forEach { it.texture?.let(out::add) }
                is BlazeRenderer.LiveTextOp ->
                    if (text) op.meshes?.forEach { it.texture?.let(out::add) }
                is LayerOp -> for (o in op.ops) textures(o, out, text = true)
                else -> Unit
            }
        }

        /** The textures [ops] draw, text included, deduped by identity. Empty when
         *  they draw none. */
        fun texturesOf(ops: List<(class_332) -> Unit>): List<GpuTextureView> {
            val out = Collections.newSetFromMap(IdentityHashMap<GpuTextureView, Boolean>())
            for (op in ops) textures(op, out, text = true)
            // Empty case returns the shared empty list instead of copying.
            return if (out.isEmpty()) emptyList() else ArrayList(out)
        }

        /** True if [op] samples the item atlas, directly or through a nested layer. */
        fun samplesAtlas(op: (class_332) -> Unit): Boolean = when (op) {
            is BlazeRenderer.MeshOp -> op.mesh.texture?.let(::atlasView) ?: false
            is ItemGlint.Op -> true
            is LayerOp -> op.ops.any(::samplesAtlas)
            is LiveDraw -> op.samplesAtlas()
            else -> false
        }

        /**
         * Matched by identity against the atlas targets' views.
         */
        private fun atlasView(view: GpuTextureView): Boolean =
            McItemAtlas.atlasTargets().any { it.method_71639() === view }

        /** True if [op] changed since it was drawn. Unknown op types count as stale. */
        fun stale(op: (class_332) -> Unit): Boolean = when (op) {
            is BlazeRenderer.MeshOp -> false
            is BlazeRenderer.BakedTextOp -> false
            is BlazeRenderer.LiveTextOp -> op.changed()
            is LayerOp -> op.stale()
            is LiveDraw -> op.changed()
            is OutlineOp -> op.animated
            else -> true
        }

        /** True if [op] can change after the layer is built. Unknown op types count
         *  as dynamic. */
        private fun mayChange(op: (class_332) -> Unit): Boolean = when (op) {
            is BlazeRenderer.MeshOp -> false
            is BlazeRenderer.BakedTextOp -> false
            is LayerOp -> op.dynamic
            is OutlineOp -> op.animated
            else -> true
        }

        /** Group [ops] drawn at [guiScale] over [screenW]×[screenH] with tight bounds.
         *  An op without known bounds makes the layer cover the whole screen. Null
         *  when the bounds are empty. */
        fun of(
            ops: List<(class_332) -> Unit>,
            alpha: Float,
            guiScale: Float,
            screenW: Int,
            screenH: Int,
            effect: LayerEffect? = null,
            mode: Int = 0,
        ): LayerOp? {
            val screen = class_8030(0, 0, screenW, screenH)
            var area: class_8030? = null
            fun add(b: class_8030) { area = area?.let { rectUnion(it, b) } ?: b }
            for (op in ops) when (op) {
                is BlazeRenderer.MeshOp -> add(op.mesh.comp_4274())
                // A text op without meshes has no known bounds.
                is BlazeRenderer.BakedTextOp -> {
                    // Falling back to full-screen bounds keeps unmeasured text visible.
                    val meshes = op.meshes ?: return LayerOp(ops, alpha, guiScale, screen, effect, mode)
                    meshes.forEach { add(it.comp_4274()) }
                }
                is BlazeRenderer.LiveTextOp -> {
                    val meshes = op.meshes ?: return LayerOp(ops, alpha, guiScale, screen, effect, mode)
                    meshes.forEach { add(it.comp_4274()) }
                }
                is LayerOp -> add(op.bounds)
                is ItemGlint.Op -> add(op.bounds)
                // A live draw is bounded only through its declared box.
                is LiveDraw -> {
                    val box = op.box ?: return LayerOp(ops, alpha, guiScale, screen, effect, mode)
                    add(box)
                }
                is OutlineOp -> add(op.bounds)
                else -> return LayerOp(ops, alpha, guiScale, screen, effect, mode)
            }
            // Include the effect's area padded by its outset, then grow the bounds by
            // that outset plus one pixel.
            if (effect != null) {
                // Example: outset 4 at scale 2 pads 8 pixels; at guiScale 2 the bounds grow by
                // ceil(8 / 2) + 1 = 5 units.
                val pad = effect.chain.outset * effect.scale
                val l = floor((effect.x0 - pad) / guiScale).toInt()
                val t = floor((effect.y0 - pad) / guiScale).toInt()
                val r = ceil((effect.x1 + pad) / guiScale).toInt()
                val b = ceil((effect.y1 + pad) / guiScale).toInt()
                // An empty effect rect adds nothing.
                if (r > l && b > t) add(class_8030(l, t, r - l, b - t))
                val grow = ceil(pad / guiScale).toInt() + 1
                // With no op bounds and no effect rect, area stays null and the layer is dropped
                // below.
                area = area?.let {
                    class_8030(it.method_49620() - grow, it.method_49618() - grow,
                        it.comp_1196() + grow * 2, it.comp_1197() + grow * 2)
                }
            }
            // Clipped to the screen; no overlap means there is nothing to draw.
            val b = area?.method_49701(screen) ?: return null
            if (b.comp_1196() <= 0 || b.comp_1197() <= 0) return null
            val dx = b.method_49620(); val dy = b.method_49618()
            // Re-origin children into the layer texture's own space.
            val shifted = ops.map { shiftOp(it, dx, dy) }
            // The effect works in pixels, so the shift is scaled, e.g. dx 10 at guiScale 2 moves
            // it by 20.
            val local = effect?.local(dx * guiScale, dy * guiScale)
            return LayerOp(shifted, alpha, guiScale, b, local, mode)
        }

        /** Releases the layers of [old] that [next] no longer holds. */
        fun retire(old: List<(class_332) -> Unit>, next: List<(class_332) -> Unit>) {
            // Common case with no layers returns without building the set.
            if (old.none { it is LayerOp }) return
            val kept = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
            for (op in next) if (op is LayerOp) kept.add(op)
            // Membership is by identity, so only layers absent from next are released.
            for (op in old) if (op is LayerOp && op !in kept) op.release()
        }

        // Return to the pool while it has room; dispose otherwise.
        private fun recycle(target: OffscreenTarget) {
            if (pool.size < MAX_POOLED) pool.add(target) else target.dispose()
        }

        // Prefer the smallest pooled target that already fits; else take any and
        // let resolve grow it.
        private fun acquire(w: Int, h: Int): OffscreenTarget {
            // Smallest fitting area wins, so large targets stay free for large layers.
            val fit = pool.filter { val t = it.target; t != null && t.field_1482 >= w && t.field_1481 >= h }
                .minByOrNull { val t = it.target!!; t.field_1482 * t.field_1481 }
            if (fit != null) { pool.remove(fit); return fit }
            // No fit: take the last pooled target, which resolve grows, or make a new one.
            return pool.removeLastOrNull() ?: OffscreenTarget(false)
        }

        /** Releases the layers not drawn since the last sweep and unseen for over
         *  a second. */
        private fun sweep(now: Long) {
            sweptAt = now
            val since = sweptFrame
            sweptFrame = frame
            val idle = ArrayList<LayerOp>()
            for (op in active) {
                // Here since is the frame count at the previous sweep. A layer drawn after it
                // refreshes seenAt, so release needs both no draw since that sweep and over a
                // second since the last refresh.
                if (op.usedFrame >= since) { op.seenAt = now; continue }
                if (now - op.seenAt > 1_000_000_000L) idle.add(op)
            }
            // Released after the loop because release removes from active, which is being iterated
            // above.
            idle.forEach(LayerOp::release)
        }
    }

    // Frame this layer was last drawn.
    private var usedFrame = 0L
    // Last clock time this layer was seen drawing, for the idle sweep.
    private var seenAt = 0L
    // Whether any inner op can change after the build.
    private val dynamic = ops.any(::mayChange)

    // McItemAtlas.contentGeneration when the composite was last validated.
    private var atlasGeneration = 0

    // Memo of the last [faded] copy and the factor it was made with.
    private var fadedOp: LayerOp? = null
    private var fadedAlpha = Float.NaN

    /** A copy of this layer with its bounds shifted by [dx],[dy]. */
    fun moved(dx: Int, dy: Int): LayerOp = LayerOp(ops, alpha, guiScale, bounds.shifted(dx, dy), effect, mode)

    /** A copy drawn at this layer's alpha times [a]. */
    fun faded(a: Float): LayerOp {
        // fadedAlpha starts as NaN, which equals nothing, so the first call always builds a copy.
        fadedOp?.let { if (fadedAlpha == a) return it }
        return LayerOp(ops, alpha * a, guiScale, bounds, effect, mode)
            .also { fadedOp = it; fadedAlpha = a }
    }

    // Cached composite quad, drawn again until it closes or goes stale.
    private var composite: BlazeRenderer.Mesh? = null

    fun release() {
        active.remove(this)
        // Targets go back to the pool, or are disposed when it is full.
        target?.let(::recycle); target = null
        effectTarget?.let(::recycle); effectTarget = null
        effectUniforms?.close(); effectUniforms = null
        composite = null
        // Nested layers hold their own targets and are released with this one.
        ops.forEach { (it as? LayerOp)?.release() }
    }

    /** True if the cached composite must be rebuilt. */
    private fun stale(): Boolean {
        // A layer with no changeable ops skips the per-op checks; only the atlas can make it
        // stale.
        if (dynamic && ops.any { stale(it) }) return true
        return atlasStale()
    }

    /** True if the item atlas changed since the last check and an inner op samples it. */
    private fun atlasStale(): Boolean {
        val generation = McItemAtlas.contentGeneration
        // When the atlas changed but no inner op samples it, the new generation is recorded so
        // later checks return early. When an op does sample it, the generation is left alone until
        // a rebuild records it.
        if (atlasGeneration == generation) return false
        if (ops.any(::samplesAtlas)) return true
        atlasGeneration = generation
        return false
    }

    override fun invoke(g: class_332) {
        usedFrame = frame
        // Reuse the cached composite while it is valid.
        composite?.let { c ->
            if (!c.closed && !stale()) {
                g.field_59826.method_70919(c)
                return
            }
        }
        val built = render() ?: return
        g.field_59826.method_70919(built)
    }

    private var target: OffscreenTarget? = null
    // Target the effect renders into.
    private var effectTarget: OffscreenTarget? = null
    // Uniform block owned by this layer for the effect.
    private var effectUniforms: OwnedUniforms? = null

    /** Rasterize the children into the offscreen target and build the composite. */
    private fun render(): BlazeRenderer.Mesh? {
        // layerEnd runs even if rendering throws, so begin and end stay paired.
        EffectGpuTimer.layerBegin()
        try {
            return renderOffscreen()
        } finally {
            EffectGpuTimer.layerEnd()
        }
    }

    private fun renderOffscreen(): BlazeRenderer.Mesh? {
        val gs = guiScale.roundToInt()
        // Target pixels, e.g. 100×40 gui units at scale 2 need 200×80.
        val w = bounds.comp_1196() * gs; val h = bounds.comp_1197() * gs
        // Acquired on first render only, so the layer joins active once per held target.
        val ot = target ?: acquire(w, h).also { target = it; active.add(this) }
        // Read before rendering, so an atlas change during this build still marks the composite
        // stale on the next check.
        val gen = McItemAtlas.contentGeneration
        val current = ot.target
        if (!ot.resolve(PolyTessellator.layerTargetSize(current?.field_1482 ?: 0, w),
                PolyTessellator.layerTargetSize(current?.field_1481 ?: 0, h))) return null
        val rt = ot.target ?: return null
        ot.clear()
        val mcc = class_310.method_1551()
        // Pooled renderer slot, so nested layer builds don't share one.
        val slot = OffscreenGuiRenderers.acquire(mcc)
        // The slot goes back to the pool even when drawing throws.
        try { renderInto(mcc, slot.state, slot.renderer, rt, gs) } finally { OffscreenGuiRenderers.release(slot) }
        var view = rt.method_71639() ?: return null
        var used: class_276 = rt
        val e = effect
        var ox = 0f; var oy = 0f
        if (e != null) {
            // Effect offsets are in pixels; dividing by guiScale gives gui units.
            ox = e.chain.offsetX * e.scale / guiScale
            oy = e.chain.offsetY * e.scale / guiScale
            // A passthrough effect filters nothing; a failed one draws unfiltered.
            val applied = if (e.passthrough) null else applyEffect(e, rt, w, h)
            if (applied != null) {
                // Keeps the unfiltered view if the effect output has none.
                view = applied.method_71639() ?: view
                used = applied
            }
        }
        val a = ColorMath.alphaByte(alpha)
        val l = bounds.method_49620() + ox; val r = bounds.method_49621() + ox
        val t = bounds.method_49618() + oy; val b = bounds.method_49619() + oy
        // The quad uses the offset rounded to whole units, while the edges above keep the
        // fractional offset.
        val quad = if (ox == 0f && oy == 0f) bounds else bounds.shifted(-ox.roundToInt(), -oy.roundToInt())
        val pipeline: RenderPipeline =
            (if (mode == 0) class_10799.field_59968 else BlendPipelines.of(mode, true))!!
        // The alpha byte is repeated into all four channels, e.g. 0x80 gives 0x80808080.
        val mesh = compositeMesh(view, used, Matrix3x2f(),
            l, t, r, b, w.toFloat(), h.toFloat(), a * 0x01010101, quad, null, pipeline)
        composite = mesh
        atlasGeneration = gen
        return mesh
    }

    /** Runs [e] over [rt] into the effect target; null when it could not. */
    private fun applyEffect(e: LayerEffect, rt: class_276, w: Int, h: Int): class_276? {
        // Sized to the render target rather than w and h, since resolve may leave that target
        // larger than the layer.
        val et = effectTarget ?: acquire(rt.field_1482, rt.field_1481).also { effectTarget = it }
        if (!et.resolve(rt.field_1482, rt.field_1481)) return null
        val out = et.target ?: return null
        val uniforms = effectUniforms ?: OwnedUniforms().also { effectUniforms = it }
        // Frees what the previous run held before the block is filled again.
        uniforms.close()
        return out.takeIf { BlazeBackdrop.layer(e, rt, w, h, it, uniforms) }
    }

    /**
     * Viewport example: gs 2, target height 200, element t 10 and b 30 gives y 200 - 60 = 140 and
     * height 40.
     */
    private fun renderInto(mcc: class_310, state: class_11246, renderer: class_11228, rt: class_276,
                           gs: Int) {
        val g = class_332(mcc, state, bounds.comp_1196(), bounds.comp_1197())
        // Stacking mode is enabled only while the inner ops draw.
        try {
            // The render state of a fresh class_332 must implement StackingGuiRenderState, or this
            // cast throws.
            val stacking = g.field_59826 as StackingGuiRenderState
            stacking.`polycompose$setStacking`(true)
            // The inner finally turns stacking off even if an op throws; the outer one still
            // restores GnetumCompat.
            try { ops.forEach { it(g) } } finally {
                stacking.`polycompose$setStacking`(false)
            }
        } finally { GnetumCompat.restore() }
        // Element rect is top-down gui; the viewport is bottom-up in target pixels.
        renderGui(renderer, rt, 0) { l, t, r, b ->
            intArrayOf(l * gs, rt.field_1481 - b * gs, (r - l) * gs, (b - t) * gs)
        }
    }
}
