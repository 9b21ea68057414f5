/*
 * Renders backdrop and layer effects with the Blaze3d GPU API. It copies a padded region of a
 * render target into pooled RGBA8 textures, optionally downscales it, runs the chain's blur and
 * custom shader stages over it, and composites the result back through a blended, scissored pass.
 * execute handles panels drawn over a target, while layer applies a chain to an offscreen content
 * target and writes the result into another target. Every intermediate is a Src carrying its
 * origin and scale in target pixels, so each pass can map its output back to target coordinates,
 * with y flipped when targets are stored bottom-up. Pooled textures, the scratch uniform arrays
 * and the sample read-backs are shared object state; endFrame must run once per frame to rewind
 * uniform slots and publish finished 8x8 colour samples, and all cached resources are freed after
 * five idle seconds.
 */
package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.buffers.GpuBuffer
import com.mojang.blaze3d.pipeline.BlendFunction
import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.systems.RenderPass
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.textures.FilterMode
import com.mojang.blaze3d.textures.GpuTexture
import com.mojang.blaze3d.textures.GpuTextureView
import com.mojang.blaze3d.textures.TextureFormat
import java.util.Collections
import java.util.IdentityHashMap
import java.util.OptionalInt
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import net.minecraft.class_10789
import net.minecraft.class_10799
import net.minecraft.class_276
import net.minecraft.class_2960
import org.melmevik.compose.host.BackdropSample
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.profile.EffectGpuTimer
import org.melmevik.compose.minecraft.render.ColorMath
import org.melmevik.compose.minecraft.render.EffectParams
import org.melmevik.compose.minecraft.render.GpuBackend
import org.melmevik.compose.minecraft.render.GuiTargetRedirect
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileCounter
import org.melmevik.compose.render.PolyEffect
import org.melmevik.compose.render.PolyEffectChain
import org.melmevik.compose.render.PolyGlyphPage
import org.melmevik.compose.render.PolyLiquidSamples
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal object BlazeBackdrop {
    private val LOG: Logger = LoggerFactory.getLogger("PolyCompose/Backdrop")
    /**
     * Idle time after which endFrame frees every cached GPU resource: five seconds in nanoseconds,
     * compared against System.nanoTime deltas.
     */
    private const val RELEASE_AFTER_NANOS = 5_000_000_000L

    /**
     * Final composite pipeline: it blends with premultiplied alpha and takes the effect, liquid
     * and target blocks built by fillEffect, the spec's liquid data or zeroLiquid, and fillTarget.
     */
    val composite: RenderPipeline = pipeline("pipeline/poly_backdrop", "core/poly_backdrop_legacy", true, "PolyEffect", "PolyLiquid", "PolyTarget")
    /**
     * Resampling and blur pipeline used for crops, halvings, blur passes and the sample grid; it
     * has no blend, so each pass overwrites its destination.
     */
    val blur: RenderPipeline = pipeline("pipeline/poly_blur", "core/poly_blur_legacy", false, "PolyBlur")

    /**
     * Divisor that turns a blur sigma in texels into the per-tap step handed to the blur shader;
     * see blurStage.
     */
    private const val KERNEL_SIGMA = 1.94f

    /**
     * Float counts of the three uniform blocks, matching the highest slots written by fillEffect
     * (52 plus 16 custom params), fillTarget and blurPass.
     */
    private const val EFFECT_FLOATS = 68
    private const val TARGET_FLOATS = 16
    private const val BLUR_FLOATS = 16

    /**
     * Texture pool: acquire moves a texture from free to inUse, and execute and layer move all of
     * inUse back to free when they finish, so no texture is handed out twice within one call.
     */
    private val free = ArrayList<Pooled>()
    private val inUse = ArrayList<Pooled>()
    /**
     * Uniform buffer slots shared by every pass; rewound in endFrame and released with the pool.
     */
    private val slots = UniformSlots()
    /**
     * Pipelines that failed to compile, compared by identity; ready refuses them until a resource
     * reload clears the set.
     */
    private val failed = Collections.newSetFromMap(IdentityHashMap<RenderPipeline, Boolean>())
    /**
     * Scratch arrays shared by every pass: each fill call overwrites them, and the caller hands
     * them to uniforms.buffer before any other fill runs.
     */
    private val effect = FloatArray(EFFECT_FLOATS)
    private val targetData = FloatArray(TARGET_FLOATS)
    private val blurData = FloatArray(BLUR_FLOATS)
    /**
     * Cached all-zero liquid block, created on demand by zeroLiquid.
     */
    private var zeroLiquid: GpuBuffer? = null
    /**
     * System.nanoTime of the last execute or layer call; 0 after release, which stops endFrame
     * from releasing again until the next use.
     */
    private var lastUsed = 0L
    /**
     * Set once the global sample has been requested, so at most one global read is issued per
     * frame.
     */
    private var sampledFrame = false
    /**
     * Lets warnSample log only the first sampling failure.
     */
    private var warnedSample = false
    /**
     * The single 8x8 sample target, created lazily by sampleGrid.
     */
    private var grid: Pooled? = null
    /**
     * Read-backs waiting for their copy to finish; drainReads publishes them. sampleBuffers holds
     * buffers returned by publish for reuse, at most MAX_SAMPLE_BUFFERS.
     */
    private val pendingReads = ArrayList<PendingRead>()
    private val sampleBuffers = ArrayList<GpuBuffer>()
    /**
     * Frame counter stamped on each read so drainReads can hold it back until a later frame.
     */
    private var frame = 0L

    /**
     * Blur stages whose sigma falls below this are skipped and pass their input on unchanged.
     */
    private const val MIN_SIGMA = 0.35f

    /**
     * True when render targets store rows bottom-up; y coordinates sent to shaders, copies and
     * scissors are then flipped as h - y.
     */
    private val bottomUp = !topDownTargets

    /**
     * Lets pipelines that failed be compiled again after a resource reload.
     */
    init {
        HostEvents.onResourcesReloaded { failed.clear() }
    }

    /**
     * Builds a pipeline that uses the screenquad vertex shader, a fragment shader from the
     * polycompose namespace, one sampler named Source and one uniform per given name; blend
     * selects premultiplied translucent blending, otherwise output replaces the destination.
     */
    fun pipeline(location: String, fragment: String, blend: Boolean, vararg uniforms: String): RenderPipeline =
        RenderPipeline.builder(class_10799.field_56838).apply {
            withLocation(class_2960.method_60655("polycompose", location))
            withVertexShader("core/screenquad")
            withFragmentShader(class_2960.method_60655("polycompose", fragment))
            withSampler("Source")
            for (u in uniforms) withUniform(u, class_10789.field_60031)
            if (blend) withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)
        }.build()

    /**
     * Precompiles the pipeline on every call and reports whether it is usable. An exception or an
     * invalid result adds it to failed, after which it returns false at once without recompiling
     * or warning again, until a reload clears the set.
     */
    fun ready(pipeline: RenderPipeline): Boolean {
        if (pipeline in failed) return false
        val valid = try {
            RenderSystem.getDevice().precompilePipeline(pipeline).isValid()
        } catch (e: Exception) {
            LOG.warn("PolyCompose failed to compile {}", pipeline.getLocation(), e)
            false
        }
        if (valid) return true

        failed += pipeline
        LOG.warn("PolyCompose effect pipeline {} is unavailable; backdrops using it are skipped", pipeline.getLocation())
        return false
    }

    /**
     * Draws one backdrop panel into target: clip the panel, build the source copy, run the chain's
     * texture stages, maybe queue a colour sample, then composite. Example: x0 = 10 and pad = 6
     * with liquid give reach = 6 and clip[0] = 4; without liquid reach is 0 and the clip is the
     * panel rect itself, clamped to the target.
     */
    fun execute(spec: BackdropSpec, target: class_276) {
        val out = target.method_71639() ?: return
        val w = target.field_1482.toFloat()
        val h = target.field_1481.toFloat()
        lastUsed = System.nanoTime()
        val b = spec.backdrop
        val reach = if (spec.liquid != null) spec.pad else 0f
        val clip = floatArrayOf(
            max(spec.x0 - reach, 0f), max(spec.y0 - reach, 0f),
            min(spec.x1 + reach, w), min(spec.y1 + reach, h),
        )
        // The spec's own clip can only shrink the area, never grow it.
        val specClip = spec.clip
        if (specClip != null) {
            clip[0] = max(clip[0], specClip[0]); clip[1] = max(clip[1], specClip[1])
            clip[2] = min(clip[2], specClip[2]); clip[3] = min(clip[3], specClip[3])
        }
        // An empty or inverted clip draws nothing and acquires no textures.
        if (clip[2] <= clip[0] || clip[3] <= clip[1]) return
        val rect = floatArrayOf(spec.x0, spec.y0, spec.x1, spec.y1)
        val ctx = Ctx(h, spec.scale, rect, slots)
        EffectGpuTimer.count(0)
        try {
            // While GUI output is redirected to another target, no source copy is taken.
            val src = if (GuiTargetRedirect.target != null) null else source(spec, target, ctx)
            if (src == null) {
                // Without a source the panel is drawn only when the fallback colour's alpha byte
                // is non-zero, as a flat fill in mode 1.
                if (b.fallbackColor ushr 24 != 0) draw(out, w, h, false, spec, null, 1, clip, ctx)
                return
            }
            val staged = stages(src, b.chain, ctx)
            sample(staged, spec, h, ctx)
            // Mode 3 turns on the spec's liquid uniforms in draw; mode 0 composites without them.
            draw(out, w, h, false, spec, staged, if (spec.liquid != null) 3 else 0, clip, ctx)
        } finally {
            EffectGpuTimer.end()
            free += inUse
            inUse.clear()
            trimPool()
        }
    }

    /**
     * Applies a layer's effect chain to content, whose drawn area is usedW by usedH, and
     * composites the result into out. Returns false when a texture or view is missing, the
     * composite pipeline is unavailable or the crop fails. When the chain has stages, only the
     * drawn area is cropped first, so the stages work on that area alone.
     */
    fun layer(
        e: LayerEffect,
        content: class_276,
        usedW: Int,
        usedH: Int,
        out: class_276,
        uniforms: EffectUniforms,
    ): Boolean {
        val tex = content.method_30277() ?: return false
        val view = content.method_71639() ?: return false
        val dst = out.method_71639() ?: return false
        if (!ready(composite)) return false
        lastUsed = System.nanoTime()
        val w = content.field_1482.toFloat()
        val h = content.field_1481.toFloat()
        var x0 = e.x0
        var y0 = e.y0
        var x1 = e.x1
        var y1 = e.y1
        var radius = e.radius
        // An unclamped blur spreads past the layer's edges, so the rect and corner radius grow by
        // the chain outset in pixels: outset 4 at scale 2 grows each side by 8.
        if (e.chain.textureStages.any { it is PolyEffect.Blur && !it.clampEdges }) {
            val grow = e.chain.outset * e.scale
            x0 -= grow
            y0 -= grow
            x1 += grow
            y1 += grow
            radius += grow
        }
        val ctx = Ctx(h, e.scale, floatArrayOf(x0, y0, x1, y1), uniforms)
        try {
            val owned = Src(view, tex, 0f, 0f, 1f, w, h, w, h)
            // With bottom-up storage the drawn area sits at the far end of the rows: h = 512 and
            // usedH = 300 crop from y = 212.
            val top = if (e.chain.textureStages.isNotEmpty())
                crop(owned, 0f, if (bottomUp) h - usedH else 0f, usedW.toFloat(), usedH.toFloat(), 1f, false, ctx)
                    ?: return false
            else owned
            val src = stages(top, e.chain, ctx)
            // framebuffer UVs: top-down samples at the y-down rect, GL at h - y
            fillEffect(
                ctx.rect, radius, 1f, 2, 0f, e.chain, e.scale, 0, src, h, null,
            )
            // Mapping origin and scale for fillTarget: origin h and scale -1 for bottom-up
            // targets, origin 0 and scale 1 otherwise.
            val yoff = if (bottomUp) h else 0f
            val yscale = if (bottomUp) -1f else 1f
            fillTarget(w, h, 0f, yoff, 1f, yscale, src, floatArrayOf(0f, 0f, w, h))
            val effectBuf = uniforms.buffer(effect, EFFECT_FLOATS)
            val targetBuf = uniforms.buffer(targetData, TARGET_FLOATS)
            // Clears dst to transparent before drawing, unlike execute, which draws over the
            // target's existing content.
            pass(dst, true) { pass ->
                pass.setPipeline(composite)
                pass.setUniform("PolyEffect", effectBuf)
                pass.setUniform("PolyLiquid", zeroLiquid())
                pass.setUniform("PolyTarget", targetBuf)
                bindSource(pass, src.view, true)
                drawTriangle(pass)
            }
            return true
        } finally {
            free += inUse
            inUse.clear()
            trimPool()
        }
    }

    /**
     * An intermediate image and where it sits in target space: ox, oy is the target-pixel position
     * of its first texel, ws the target pixels per texel, texW and texH the allocated texture
     * size, and usedW and usedH the valid part, which can be smaller because pool textures are
     * rounded up.
     */
    private class Src(
        val view: GpuTextureView,
        val texture: GpuTexture,
        val ox: Float,
        val oy: Float,
        val ws: Float,
        val texW: Float,
        val texH: Float,
        val usedW: Float,
        val usedH: Float,
    )

    /**
     * Per-call values shared by every pass: target height for y flips, the UI scale, the effect
     * rect, and the source of uniform buffers.
     */
    private class Ctx(val height: Float, val scale: Float, val rect: FloatArray, val uniforms: EffectUniforms)

    /**
     * A pool texture with its view; width and height are the allocated, rounded-up size.
     */
    private class Pooled(
        val texture: GpuTexture,
        val view: GpuTextureView,
        val width: Int,
        val height: Int,
    )

    /**
     * One queued 8x8 read-back: the buffer it copies into, the key that decides where publish
     * sends the colours, and the frame it was issued in. done is set from the copy's completion
     * callback, hence volatile.
     */
    private class PendingRead(
        val buffer: GpuBuffer,
        val key: Any,
        val frame: Long,
    ) {
        @Volatile
        var done = false
    }

    /**
     * Must run once per frame after all drawing. It rewinds uniform slots, re-arms the global
     * sample, publishes finished reads and then advances the frame counter, so a read issued in
     * frame N is published at the end of frame N+1 at the earliest. After five seconds without
     * execute or layer calls it releases all cached resources.
     */
    fun endFrame() {
        UiBlur.frameEnded()
        slots.rewind()
        sampledFrame = false
        drainReads()
        frame++
        if (lastUsed != 0L && System.nanoTime() - lastUsed > RELEASE_AFTER_NANOS) release()
    }

    /**
     * Closes free pool textures, uniform slots, the zero liquid block, the sample grid and idle
     * sample buffers; each is recreated on demand. inUse is empty here because execute and layer
     * drain it on exit.
     */
    private fun release() {
        lastUsed = 0L
        for (p in free) close(p)
        free.clear()
        slots.release()
        zeroLiquid?.close()
        zeroLiquid = null
        grid?.let(::close)
        grid = null
        for (b in sampleBuffers) b.close()
        sampleBuffers.clear()
    }

    /**
     * Builds the source copy for a backdrop, or returns null. The padded rect is floored and
     * ceiled to whole pixels and clamped to the target; for example h = 480 with a y range of
     * 100..160 gives my0 = 320 when bottom-up.
     */
    private fun source(spec: BackdropSpec, target: class_276, ctx: Ctx): Src? {
        val w = target.field_1482.toFloat()
        val h = target.field_1481.toFloat()
        val p = spec.pad
        val dx0 = floor(max(spec.x0 - p, 0f))
        val dy0 = floor(max(spec.y0 - p, 0f))
        val dx1 = ceil(min(spec.x1 + p, w))
        val dy1 = ceil(min(spec.y1 + p, h))
        if (dx1 <= dx0 || dy1 <= dy0) return null
        val my0 = if (bottomUp) h - dy1 else dy0
        // Source 1 reads UiBlur's backdrop, only while UiBlur.fresh is set. With no stages it is
        // used whole and uncopied; otherwise its region is cropped at ws 4, a quarter of the size
        // in each direction.
        if (spec.backdrop.source == 1) {
            if (!UiBlur.fresh) return null
            val view = UiBlur.backdrop ?: return null
            val mw = UiBlur.backdropWidth.toFloat()
            val mh = UiBlur.backdropHeight.toFloat()
            val frame = Src(view, view.texture(), 0f, 0f, 1f, mw, mh, mw, mh)
            if (spec.backdrop.chain.textureStages.isEmpty()) return frame
            sourceCopy()
            return crop(frame, dx0, my0, dx1 - dx0, dy1 - dy0, 4f, true, ctx)
        }
        // Any source other than 0 or 1 yields no source.
        if (spec.backdrop.source != 0) return null
        val texture = target.method_30277() ?: return null
        val view = target.method_71639() ?: return null
        val down = spec.backdrop.downscale
        // The first crop already halves the size when downscale is 2 or more or the first blur is
        // coarse, and downscale 4 or more halves once more.
        val first = if (down >= 2 || coarse(spec)) 2f else 1f
        val whole = Src(view, texture, 0f, 0f, 1f, w, h, w, h)
        sourceCopy()
        var src = crop(whole, dx0, my0, dx1 - dx0, dy1 - dy0, first, first > 1f, ctx) ?: return null
        if (down >= 4) src = halve(src, ctx) ?: return null
        return src
    }

    /**
     * True when the chain starts with a blur whose sigma, computed as in sigmaOf, reaches the
     * coarse threshold; source then crops at half size.
     */
    private fun coarse(spec: BackdropSpec): Boolean {
        val first = spec.backdrop.chain.textureStages.firstOrNull() as? PolyEffect.Blur ?: return false
        return EffectParams.SIGMA_SCALE * first.radius * spec.scale + EffectParams.SIGMA_BIAS >= EffectParams.COARSE_SIGMA
    }

    /**
     * Timer bookkeeping for the source copy; it issues no GPU work itself.
     */
    private fun sourceCopy() {
        EffectGpuTimer.mark(0)
        EffectGpuTimer.count(2)
    }

    /**
     * Copies the target-pixel rect mx0, my0, mw, mh of src into a pool texture at ws target pixels
     * per texel; ws = 2 and mw = 130 give 65 texels across. Returns null if no texture can be
     * acquired or the blur pipeline is unavailable.
     */
    private fun crop(
        src: Src,
        mx0: Float,
        my0: Float,
        mw: Float,
        mh: Float,
        ws: Float,
        linear: Boolean,
        ctx: Ctx,
    ): Src? {
        val ow = ceil(mw / ws).toInt()
        val oh = ceil(mh / ws).toInt()
        val dst = acquire(ow, oh) ?: return null
        // The direct copy is taken only when nothing is scaled and src's recorded width equals its
        // texture's width, so the rect coordinates are plain texel coordinates.
        if (ws == 1f && src.ws == 1f && GpuBackend.isVulkan &&
            src.texture.format == TextureFormat.RGBA8 && src.texW.toInt() == src.texture.getWidth(0)) {
            // unscaled RGBA8 crop on Vulkan: a direct texture copy instead of a shader pass
            EffectGpuTimer.count(3)
            RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
                src.texture, dst.texture, 0, 0, 0, mx0.toInt(), my0.toInt(), ow, oh,
            )
        } else {
            // Otherwise a blur pass with zero steps resamples the rect, filtered linearly or by
            // nearest texel.
            if (!blurPass(src, dst, mx0, my0, ws, 0f, 0f, linear, ctx)) return null
        }
        // The result starts at the requested origin; its used size is ow by oh even though the
        // pool texture may be larger.
        return Src(dst.view, dst.texture, mx0, my0, ws, dst.width.toFloat(), dst.height.toFloat(),
            ow.toFloat(), oh.toFloat())
    }

    /**
     * Downsamples src to half size with a linear blur pass, keeping its origin and doubling ws;
     * usedW = 65 gives 33.
     */
    private fun halve(src: Src, ctx: Ctx): Src? {
        val ow = ceil(src.usedW / 2f).toInt()
        val oh = ceil(src.usedH / 2f).toInt()
        val dst = acquire(ow, oh) ?: return null
        if (!blurPass(src, dst, src.ox, src.oy, src.ws * 2f, 0f, 0f, true, ctx)) return null
        return Src(dst.view, dst.texture, src.ox, src.oy, src.ws * 2f, dst.width.toFloat(), dst.height.toFloat(),
            ow.toFloat(), oh.toFloat())
    }

    /**
     * Runs each texture stage in order on the previous stage's output. A stage that fails or is
     * skipped passes its input on unchanged, and stage kinds other than Blur and Custom are
     * ignored here.
     */
    private fun stages(start: Src, chain: PolyEffectChain, ctx: Ctx): Src {
        var cur = start
        for (stage in chain.textureStages) {
            EffectGpuTimer.mark(1)
            cur = when (stage) {
                is PolyEffect.Blur -> blurStage(
                    cur, sigmaOf(stage.radius, ctx.scale), sigmaOf(stage.radiusX, ctx.scale), sigmaOf(stage.radiusY, ctx.scale), ctx,
                ) ?: cur
                is PolyEffect.Custom -> customStage(cur, stage, ctx) ?: cur
                else -> cur
            }
        }
        return cur
    }

    /**
     * Converts a radius in UI units to a blur sigma in target pixels; a zero or negative radius
     * gives 0.
     */
    private fun sigmaOf(radius: Float, scale: Float) =
        if (radius > 0f) EffectParams.SIGMA_SCALE * radius * scale + EffectParams.SIGMA_BIAS else 0f

    /**
     * Two-pass separable blur. It halves the image until ws reaches 2^blurLevel(sigma) or a side
     * drops under 2 pixels, then blurs horizontally into a and vertically into b. The step is the
     * sigma in texels of the reduced image over KERNEL_SIGMA: sigmaX = 8 at ws = 2 gives 8 / 2 /
     * 1.94, about 2.06 texels.
     */
    private fun blurStage(start: Src, sigma: Float, sigmaX: Float, sigmaY: Float, ctx: Ctx): Src? {
        if (sigma < MIN_SIGMA) return null
        var cur = start
        val want = (1 shl EffectParams.blurLevel(sigma)).toFloat()
        while (cur.ws < want && cur.usedW >= 2f && cur.usedH >= 2f) cur = halve(cur, ctx) ?: return null
        val stepX = sigmaX / cur.ws / KERNEL_SIGMA
        val stepY = sigmaY / cur.ws / KERNEL_SIGMA
        val w = cur.usedW.toInt()
        val h = cur.usedH.toInt()
        // a stays in inUse while b is acquired, so the two passes never write the same texture.
        val a = acquire(w, h) ?: return null
        if (!blurPass(cur, a, cur.ox, cur.oy, cur.ws, stepX, 0f, true, ctx)) return null
        val b = acquire(w, h) ?: return null
        // The second pass reads a with cur's origin, scale and used size, since a holds cur's
        // content, only blurred.
        if (!blurPass(
                Src(a.view, a.texture, cur.ox, cur.oy, cur.ws, a.width.toFloat(), a.height.toFloat(),
                    cur.usedW, cur.usedH), b, cur.ox, cur.oy, cur.ws, 0f, stepY, true, ctx,
        )) return null
        return Src(b.view, b.texture, cur.ox, cur.oy, cur.ws, b.width.toFloat(), b.height.toFloat(),
            cur.usedW, cur.usedH)
    }

    /**
     * Runs a custom shader over cur into a same-size texture, or returns null when EffectShaders
     * has no pipeline or no texture is free. The effect block carries only the rect, the source
     * mapping and up to 16 stage params, and the target block maps dst texels to target pixels
     * with cur's origin and ws, flipped when bottom-up.
     */
    private fun customStage(cur: Src, stage: PolyEffect.Custom, ctx: Ctx): Src? {
        val p = EffectShaders.pipeline(stage.shader) ?: return null
        val dst = acquire(cur.usedW.toInt(), cur.usedH.toInt()) ?: return null
        fillEffect(ctx.rect, 0f, 1f, 2, 0f, PolyEffectChain.Empty, ctx.scale, 0, cur, ctx.height, stage.params)
        fillTarget(
            dst.width.toFloat(), dst.height.toFloat(), cur.ox,
            if (bottomUp) ctx.height - cur.oy else cur.oy,
            cur.ws, if (bottomUp) -cur.ws else cur.ws, cur, null,
        )
        val effectBuf = ctx.uniforms.buffer(effect, EFFECT_FLOATS)
        val targetBuf = ctx.uniforms.buffer(targetData, TARGET_FLOATS)
        pass(dst.view, false) { pass ->
            pass.setPipeline(p)
            pass.setUniform("PolyEffect", effectBuf)
            pass.setUniform("PolyTarget", targetBuf)
            bindSource(pass, cur.view, true)
            drawTriangle(pass)
        }
        return Src(dst.view, dst.texture, cur.ox, cur.oy, cur.ws, dst.width.toFloat(), dst.height.toFloat(),
            cur.usedW, cur.usedH)
    }

    /**
     * Shared resampling pass that renders dst from src, dst's texels being ws target pixels apart
     * from ox, oy. Slots 4..5 hold the UV advance per dst pixel, 6..7 the UV of dst's origin
     * inside src, 8..9 the tap step in UV, 12..15 the clamp rect. Example: src at ws 1 with texW
     * 128 and dst at ws 2 advance 2 / 128 per pixel.
     */
    private fun blurPass(
        src: Src,
        dst: Pooled,
        ox: Float,
        oy: Float,
        ws: Float,
        stepX: Float,
        stepY: Float,
        linear: Boolean,
        ctx: Ctx,
    ): Boolean {
        // Returns false, failing the calling step, when the blur pipeline cannot be used.
        if (!ready(blur)) return false
        // kx and ky are the target-pixel span of the whole src texture, the divisor that turns
        // target pixels into src UVs.
        val kx = src.ws * src.texW
        val ky = src.ws * src.texH
        blurData[0] = dst.width.toFloat()
        blurData[1] = dst.height.toFloat()
        blurData[2] = 0f
        blurData[3] = 0f
        blurData[4] = ws / kx
        blurData[5] = ws / ky
        blurData[6] = (ox - src.ox) / kx
        blurData[7] = (oy - src.oy) / ky
        blurData[8] = stepX / src.texW
        blurData[9] = stepY / src.texH
        blurData[10] = 0f
        blurData[11] = 0f
        clampOf(src, blurData, 12)
        val buf = ctx.uniforms.buffer(blurData, BLUR_FLOATS)
        pass(dst.view, false) { pass ->
            pass.setPipeline(blur)
            pass.setUniform("PolyBlur", buf)
            bindSource(pass, src.view, linear)
            drawTriangle(pass)
        }
        return true
    }

    /**
     * Final composite into out over the clipped area, using the target's own mapping; with a null
     * src the source mapping slots stay 0 and the clamp spans the full UV range.
     */
    private fun draw(
        out: GpuTextureView,
        w: Float,
        h: Float,
        clear: Boolean,
        spec: BackdropSpec,
        src: Src?,
        mode: Int,
        clip: FloatArray,
        ctx: Ctx,
    ) {
        // Nothing is drawn when the composite pipeline is unavailable.
        if (!ready(composite)) return
        EffectGpuTimer.mark(2)
        // a null source falls back to the first glyph-atlas page, a valid texture
        // onto which the fallback colour flat-fills the panel
        fillEffect(
            ctx.rect, spec.radius, spec.alpha, mode, spec.frost, spec.backdrop.chain,
            spec.scale, spec.backdrop.fallbackColor, src, h, null,
        )
        fillTarget(w, h, 0f, if (bottomUp) h else 0f, 1f, if (bottomUp) -1f else 1f, src, clip)
        val effectBuf = ctx.uniforms.buffer(effect, EFFECT_FLOATS)
        val targetBuf = ctx.uniforms.buffer(targetData, TARGET_FLOATS)
        val liquid = spec.liquid
        // The spec's liquid array, 80 floats, is used only in mode 3; otherwise the shared zero
        // block fills the PolyLiquid slot, which the composite pipeline always declares.
        val liquidBuf = if (liquid != null && mode == 3) ctx.uniforms.buffer(liquid, 20 * 4) else zeroLiquid()
        // The scissor is the clip rounded outward to whole pixels: y 100.4..159.2 becomes
        // 100..160, and with h = 480 the scissor starts at y 320 with height 60.
        val sx0 = floor(clip[0]).toInt()
        val sy0 = floor(clip[1]).toInt()
        val sx1 = ceil(clip[2]).toInt()
        val sy1 = ceil(clip[3]).toInt()
        val view = src?.view
            ?: GlyphAtlas.page(PolyGlyphPage.pages[0]).texture.method_71659()
        pass(out, clear) { pass ->
            pass.setPipeline(composite)
            pass.setUniform("PolyEffect", effectBuf)
            pass.setUniform("PolyLiquid", liquidBuf)
            pass.setUniform("PolyTarget", targetBuf)
            bindSource(pass, view, true)
            // gl scissor is bottom-up; the host's rect is y-down
            pass.enableScissor(sx0, h.toInt() - sy1, sx1 - sx0, sy1 - sy0)
            drawTriangle(pass)
        }
    }

    /**
     * Fills the shared effect block. It is zeroed first, so parts the chain lacks stay 0. Layout:
     * 0..3 rect, 4 radius, 5..7 refraction, 8..11 source origin and inverse texture span (y
     * negated when bottom-up), 12 alpha, 13 mode, 14 frost, 16 onward colour matrix, 32 its
     * offset, 36 highlight colour, 40 highlight params, 44 noise, 48 fallback colour, 52..67
     * custom params.
     */
    private fun fillEffect(
        rect: FloatArray,
        radius: Float,
        alpha: Float,
        mode: Int,
        frost: Float,
        chain: PolyEffectChain,
        scale: Float,
        fallback: Int,
        src: Src?,
        h: Float,
        params: FloatArray?,
    ) {
        val d = effect
        d.fill(0f)
        d[0] = rect[0]
        d[1] = rect[1]
        d[2] = rect[2]
        d[3] = rect[3]
        val refract = chain.refract
        d[4] = radius
        if (refract != null) {
            d[5] = refract.band * scale
            d[6] = refract.strength
            d[7] = refract.dispersion
        }
        if (src != null) {
            d[8] = src.ox
            d[9] = if (bottomUp) h - src.oy else src.oy
            // One target pixel in src UV: 1 / 256 for ws 2 and texW 128.
            d[10] = 1f / (src.ws * src.texW)
            val k = if (bottomUp) -1f else 1f
            d[11] = k / (src.ws * src.texH)
        }
        d[12] = alpha
        d[13] = mode.toFloat()
        d[14] = frost
        val m = chain.colorMatrix
        EffectParams.matrixInto(m, d, 16)
        if (m != null) EffectParams.matrixOffsetInto(m, d, 32)
        val highlight = chain.highlight
        if (highlight != null) {
            ColorMath.premultiplyInto(highlight.color, d, 36)
            EffectParams.highlightInto(highlight, scale, d, 40)
        }
        val noise = chain.noise
        if (noise != null) EffectParams.noiseInto(noise, scale, d, 44)
        ColorMath.premultiplyInto(fallback, d, 48)
        if (params != null) {
            // Params beyond 16 are dropped to stay inside the 68-float block.
            val n = min(params.size, 16)
            for (i in 0 until n) d[52 + i] = params[i]
        }
    }

    /**
     * Fills the shared target block: output size, mapping origin and scale, the source clamp rect
     * and the clip. Without a source the clamp spans the whole 0..1 UV range; without a clip the
     * bounds are ±1e9, so nothing is clipped.
     */
    private fun fillTarget(
        w: Float,
        h: Float,
        mapX: Float,
        mapY: Float,
        scaleX: Float,
        scaleY: Float,
        src: Src?,
        clip: FloatArray?,
    ) {
        val t = targetData
        t[0] = w
        t[1] = h
        t[2] = 0f
        t[3] = 0f
        t[4] = mapX
        t[5] = mapY
        t[6] = scaleX
        t[7] = scaleY
        if (src != null) clampOf(src, t, 8) else {
            t[8] = 0f
            t[9] = 0f
            t[10] = 1f
            t[11] = 1f
        }
        if (clip != null) {
            t[12] = clip[0]
            t[13] = clip[1]
            t[14] = clip[2]
            t[15] = clip[3]
        } else {
            t[12] = -1e9f
            t[13] = -1e9f
            t[14] = 1e9f
            t[15] = 1e9f
        }
    }

    /**
     * Writes at out[at..at+3] the UV rect that keeps filtering inside src's used area, inset by
     * half a texel. usedW = 65 in a 128-wide texture gives u from about 0.0039 to 0.504; the upper
     * bound is never less than half a texel.
     */
    private fun clampOf(src: Src, out: FloatArray, at: Int) {
        out[at] = 0.5f / src.texW
        out[at + 1] = 0.5f / src.texH
        out[at + 2] = max(src.usedW - 0.5f, 0.5f) / src.texW
        out[at + 3] = max(src.usedH - 0.5f, 0.5f) / src.texH
    }

    /**
     * Returns the cached 80-float zero liquid block, recreating it if it is missing or closed.
     */
    private fun zeroLiquid(): GpuBuffer {
        zeroLiquid?.let { if (!it.isClosed()) return it }
        val buf = uniformBuffer(FloatArray(80), 80)
        zeroLiquid = buf
        return buf
    }

    /**
     * Opens one render pass on out, clearing it to transparent when clear is set, binds the
     * default uniforms, runs block, and closes the pass when block returns or throws.
     */
    private inline fun pass(out: GpuTextureView, clear: Boolean, block: (RenderPass) -> Unit) {
        val clearColor = if (clear) OptionalInt.of(0) else OptionalInt.empty()
        EffectGpuTimer.count(3)
        RenderSystem.getDevice().createCommandEncoder()
            .createRenderPass({ "PolyCompose backdrop" }, out, clearColor).use { pass ->
                RenderSystem.bindDefaultUniforms(pass)
                block(pass)
            }
    }

    /**
     * Binds view to the Source sampler with linear or nearest filtering taken from the shared
     * sampler cache.
     */
    private fun bindSource(pass: RenderPass, view: GpuTextureView, linear: Boolean) {
        val sampler = RenderSystem.getSamplerCache()
            .method_75294(if (linear) FilterMode.LINEAR else FilterMode.NEAREST)
        pass.bindTexture("Source", view, sampler)
    }

    /**
     * One three-vertex draw with no vertex buffer; counted as a batch when profiling is on.
     */
    private fun drawTriangle(pass: RenderPass) {
        if (FrameProfiler.enabled) {
            FrameProfiler.count(ProfileCounter.Batches, 1L)
            FrameProfiler.count(ProfileCounter.Vertices, 3L)
        }
        pass.draw(0, 3)
    }

    /**
     * Returns the smallest free texture by area that is at least w by h, or creates an RGBA8 one
     * rounded up to multiples of 64, so 65 by 30 becomes 128 by 64. Either way it goes into inUse.
     * Non-positive sizes and creation failures give null.
     */
    private fun acquire(w: Int, h: Int): Pooled? {
        // smallest free texture that fits; otherwise a new one rounded up to the pool step
        if (w <= 0 || h <= 0) return null
        var best = -1
        for (i in free.indices) {
            val p = free[i]
            if (p.width >= w && p.height >= h &&
                (best < 0 || p.width * p.height < free[best].width * free[best].height)
            ) best = i
        }
        if (best >= 0) return free.removeAt(best).also { inUse += it }
        val tw = ((w + POOL_STEP - 1) / POOL_STEP) * POOL_STEP
        val th = ((h + POOL_STEP - 1) / POOL_STEP) * POOL_STEP
        return try {
            val usage = GpuTexture.USAGE_RENDER_ATTACHMENT or GpuTexture.USAGE_TEXTURE_BINDING or GpuTexture.USAGE_COPY_SRC or GpuTexture.USAGE_COPY_DST
            val texture = RenderSystem.getDevice().createTexture({ "PolyCompose backdrop" }, usage, TextureFormat.RGBA8, tw, th, 1, 1)
            val view = RenderSystem.getDevice().createTextureView(texture)
            Pooled(texture, view, tw, th).also { inUse += it }
        } catch (e: Exception) {
            LOG.warn("PolyCompose could not create a backdrop texture", e)
            null
        }
    }

    /**
     * Pool textures are sized in multiples of POOL_STEP, so nearby sizes share textures; at most
     * MAX_POOLED stay free.
     */
    private const val POOL_STEP = 64
    private const val MAX_POOLED = 8

    /**
     * Closes from the front of the free list, which holds the textures returned earliest.
     */
    private fun trimPool() {
        while (free.size > MAX_POOLED) close(free.removeAt(0))
    }

    private fun close(p: Pooled) {
        p.view.close()
        p.texture.close()
    }

    private const val GAME_FRAME_SCALE = 4f

    /**
     * Queues a colour sample of the staged source when the chain has a non-clear liquid or the
     * backdrop asks for sampling, unless eight reads are already pending. The key chooses the
     * destination: the liquid sample id, else the spec's sample region, else the global sample, at
     * most once per frame; each path returns early unless its due check passes.
     */
    private fun sample(src: Src, spec: BackdropSpec, h: Float, ctx: Ctx) {
        val l = spec.backdrop.chain.liquid
        val adaptive = l != null && !l.clear
        if (!adaptive && !spec.backdrop.sample) return
        if (pendingReads.size >= MAX_PENDING_READS) return
        val id = if (l != null && !l.clear) l.sampleId else 0
        val region = spec.sampleKey
        val key: Any
        if (id != 0) {
            if (!PolyLiquidSamples.due(id)) return
            key = id
        } else if (region != null) {
            if (!region.due()) return
            key = region
        } else {
            if (sampledFrame || !BackdropSample.due()) return
            sampledFrame = true
            key = GlobalSample
        }
        readGrid(src, spec, h, key, ctx)
    }

    /**
     * Resamples the unpadded panel rect into the 8x8 grid, so a panel 160 wide gives wsx = 20
     * target pixels per cell. The grid is then copied into a mappable buffer whose completion
     * callback marks the read done. Any failure warns once and closes the buffer.
     */
    private fun readGrid(src: Src, spec: BackdropSpec, h: Float, key: Any, ctx: Ctx) {
        val wsx = (spec.x1 - spec.x0) / SAMPLE_GRID
        val wsy = (spec.y1 - spec.y0) / SAMPLE_GRID
        if (wsx <= 0f || wsy <= 0f || !ready(blur)) return
        val target = sampleGrid() ?: return
        val my0 = if (bottomUp) h - spec.y1 else spec.y0
        var buffer: GpuBuffer? = null
        try {
            // render the panel area into the small sample grid, then read it back asynchronously
            val kx = src.ws * src.texW
            val ky = src.ws * src.texH
            blurData[0] = SAMPLE_GRID.toFloat()
            blurData[1] = SAMPLE_GRID.toFloat()
            blurData[2] = 0f
            blurData[3] = 0f
            blurData[4] = wsx / kx
            blurData[5] = wsy / ky
            blurData[6] = (spec.x0 - src.ox) / kx
            blurData[7] = (my0 - src.oy) / ky
            blurData[8] = 0f
            blurData[9] = 0f
            blurData[10] = 0f
            blurData[11] = 0f
            clampOf(src, blurData, 12)
            val buf = ctx.uniforms.buffer(blurData, BLUR_FLOATS)
            pass(target.view, false) { pass ->
                pass.setPipeline(blur)
                pass.setUniform("PolyBlur", buf)
                bindSource(pass, src.view, true)
                drawTriangle(pass)
            }
            val device = RenderSystem.getDevice()
            // Reuses a buffer kept by an earlier publish when one is available.
            val b = sampleBuffers.removeLastOrNull()
                ?: device.createBuffer(
                    { "PolyCompose backdrop sample" },
                    GpuBuffer.USAGE_COPY_DST or GpuBuffer.USAGE_MAP_READ,
                    SAMPLE_BYTES,
                )
            buffer = b
            val read = PendingRead(b, key, frame)
            device.createCommandEncoder().copyTextureToBuffer(
                target.texture,
                b,
                0,
                {
                    read.done = true
                },
                0,
                0,
                0,
                SAMPLE_GRID,
                SAMPLE_GRID,
            )
            // The read joins the pending list only once its copy is queued.
            pendingReads += read
        } catch (e: Exception) {
            warnSample(e)
            buffer?.close()
        }
    }

    /**
     * Returns the 8x8 sample target, creating it on first use; it lives until release.
     */
    private fun sampleGrid(): Pooled? {
        grid?.let { return it }
        return try {
            val usage = GpuTexture.USAGE_RENDER_ATTACHMENT or GpuTexture.USAGE_TEXTURE_BINDING or
                GpuTexture.USAGE_COPY_SRC
            val texture = RenderSystem.getDevice().createTexture(
                { "PolyCompose backdrop sample" }, usage, TextureFormat.RGBA8, SAMPLE_GRID, SAMPLE_GRID, 1, 1,
            )
            val view = RenderSystem.getDevice().createTextureView(texture)
            Pooled(texture, view, SAMPLE_GRID, SAMPLE_GRID).also { grid = it }
        } catch (e: Exception) {
            warnSample(e)
            null
        }
    }

    private fun warnSample(e: Throwable) {
        if (warnedSample) return
        warnedSample = true
        LOG.warn("PolyCompose backdrop sampling is unavailable on this render target", e)
    }

    /**
     * Cap on queued reads; sample issues no new read while it is reached.
     */
    private const val MAX_PENDING_READS = 8
    private const val MAX_SAMPLE_BUFFERS = 4

    /**
     * Publishes and removes each read whose copy has finished and that was issued before the
     * current frame; the rest stay queued in order.
     */
    private fun drainReads() {
        var i = 0
        while (i < pendingReads.size) {
            val r = pendingReads[i]
            if (!r.done || r.frame >= frame) {
                i++
                continue
            }
            pendingReads.removeAt(i)
            publish(r)
        }
    }

    /**
     * Maps the read buffer, turns its RGBA bytes into ARGB ints and sends them where the key type
     * points. The buffer is kept for reuse while fewer than four are cached and closed otherwise;
     * on failure it is closed and nothing is published.
     */
    private fun publish(read: PendingRead) {
        val buffer = read.buffer
        if (buffer.isClosed()) return
        var keep = false
        try {
            val encoder = RenderSystem.getDevice().createCommandEncoder()
            val view = encoder.mapBuffer(buffer, true, false)
            try {
                val data = view.data()
                val argb = IntArray(SAMPLE_GRID * SAMPLE_GRID)
                for (i in argb.indices) {
                    val row = i / SAMPLE_GRID
                    val col = i % SAMPLE_GRID
                    // Bottom-up: output row 0 comes from stored row 7, at byte offset 7 * 8 * 4 =
                    // 224.
                    val second = if (bottomUp) SAMPLE_GRID - 1 - row else row
                    val o = (second * SAMPLE_GRID + col) * 4
                    val r = data.get(o).toInt() and 0xFF
                    val g = data.get(o + 1).toInt() and 0xFF
                    val b = data.get(o + 2).toInt() and 0xFF
                    // Alpha is forced to 255; the stored alpha byte is ignored.
                    argb[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                }
                when (val key = read.key) {
                    is Int -> PolyLiquidSamples.publish(key, argb)
                    is BackdropSample.Region -> key.publish(argb)
                    else -> BackdropSample.publish(argb)
                }
            } finally {
                view.close()
            }
            keep = sampleBuffers.size < MAX_SAMPLE_BUFFERS
        } catch (e: Exception) {
            warnSample(e)
            return
        } finally {
            if (!keep) buffer.close()
        }
        if (keep) sampleBuffers += buffer
    }

    /**
     * Key that routes a read to BackdropSample.publish.
     */
    private object GlobalSample

    /**
     * Side of the square sample grid in texels.
     */
    private const val SAMPLE_GRID = 8

    /**
     * Read-back size: 8 x 8 texels at 4 bytes each is 256.
     */
    private const val SAMPLE_BYTES = 256L
}
