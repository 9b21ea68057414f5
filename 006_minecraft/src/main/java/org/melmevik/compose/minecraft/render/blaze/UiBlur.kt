/*
 * Gives GUI code a blurred copy of the main framebuffer at a quarter of its size, then draws it
 * back over the screen with a chosen alpha. request registers the blur with the current GUI render
 * state and sets pending. process then runs once per request, either from beforeGuiRender or
 * processAtBlur. It runs a three-pass post chain: main to ping, ping to pong, and pong to out.
 * afterGuiRender clears all per-frame flags and counts idle frames, so a request only lasts for
 * the frame in which it was made.
 */
package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.buffers.GpuBuffer
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.textures.FilterMode
import com.mojang.blaze3d.textures.GpuTextureView
import net.minecraft.class_276
import net.minecraft.class_279
import net.minecraft.class_283
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import org.lwjgl.system.MemoryStack
import org.melmevik.compose.minecraft.mixin.render.GuiRenderStateBlurAccessor
import org.melmevik.compose.minecraft.mixin.render.PostChainAccessor
import org.melmevik.compose.minecraft.mixin.render.PostPassAccessor
import org.melmevik.compose.minecraft.render.OffscreenTarget
import java.util.OptionalInt
import kotlin.jvm.JvmStatic

internal object UiBlur {
    private val CHAIN = class_2960.method_60655("polycompose", "ui_blur")
    private val OUT = class_2960.method_60655("polycompose", "ui_blur_out")
    private val TARGETS = setOf(class_279.field_53104, OUT)

    /**
     * A blurred result younger than one second (1,000,000,000 ns) is reused instead of rerun, but
     * only while method_1493 returns true.
     */
    private const val REUSE_NS = 1_000_000_000L
    /**
     * Disposal fires only when the idle counter equals this value, so it happens once per idle
     * stretch rather than every frame after it.
     */
    private const val IDLE_DISPOSE_FRAMES = 120

    /**
     * out holds the quarter-size blurred image; ping and pong are resolved to the same size and
     * hold the intermediate passes.
     */
    private val out = OffscreenTarget(false)
    private val pingTarget = OffscreenTarget(false)
    private val pongTarget = OffscreenTarget(false)
    private var pending = false
    private var requested = false
    private var requestState: Any? = null
    private var owner: Any? = null
    /**
     * True when our blur could not be scheduled on its own or another blur was merged into it;
     * processAtBlur then reports it as not ours.
     */
    private var shared = false
    private var handled = false
    private var reachedBlur = false
    /**
     * Set at frame end when blur work happened but processAtBlur was never reached, so the next
     * frame processes from beforeGuiRender instead.
     */
    private var early = false
    private var blurred: class_276? = null
    private var blurredAt = 0L
    private var downInfo: GpuBuffer? = null
    private var blurInfo: GpuBuffer? = null
    /**
     * Packs main and out sizes into one value so both info buffers are rebuilt only when a size
     * changes.
     */
    private var infoKey = 0L
    private var compositor: BlazeRenderer? = null
    private var compositeView: GpuTextureView? = null
    private var compositeWidth = 0
    private var compositeHeight = 0
    /**
     * NaN never equals any alpha, so the first extract always builds the composite.
     */
    private var compositeAlpha = Float.NaN
    private var idleFrames = 0

    /**
     * A cached composite is replayed only if the target view is the same open view and the main
     * size and alpha are unchanged; otherwise the renderer is reset and refilled with one textured
     * quad covering the main size.
     */
    fun extract(ctx: class_332, alpha: Float) {
        if (alpha <= 0f) return
        if (!request(ctx)) return
        val main = class_310.method_1551().method_1522()
        val target = out.target ?: return
        val guiScale = class_310.method_1551().method_22683().method_4495().toFloat()
        val view = target.method_71639()
        val cached = compositor?.takeIf { it.matches(guiScale) }
        val renderer: BlazeRenderer
        if (cached != null && view != null && view === compositeView &&
            !view.isClosed &&
            main.field_1482 == compositeWidth && main.field_1481 == compositeHeight &&
            alpha == compositeAlpha
        ) {
            renderer = cached
        } else {
            // reset clears the old ops before the quad is added again, so they do not pile up
            // across rebuilds.
            val r = cached?.apply { reset() } ?: BlazeRenderer(guiScale).also { compositor = it }
            r.texture(target, 0f, 0f, main.field_1482.toFloat(), main.field_1481.toFloat(),
                0f, 1f, 1f, 0f, alpha)
            compositeView = view
            compositeWidth = main.field_1482
            compositeHeight = main.field_1481
            compositeAlpha = alpha
            renderer = r
        }
        for (op in renderer.finish()) op(ctx)
    }

    fun beginFrame() {
        requested = false
    }

    /**
     * out is sized with rounded-up division: a 1921x1081 main gives 481x271. A second request for
     * the same state only sets requested. A first request records whether scheduling succeeded;
     * owner is set only when it did.
     */
    fun request(ctx: class_332): Boolean {
        val main = class_310.method_1551().method_1522()
        if (!out.resolve((main.field_1482 + 3) / 4, (main.field_1481 + 3) / 4)) return false
        val state = ctx.field_59826
        requested = true
        if (pending && requestState === state) return true
        shared = !scheduleBlur(ctx)
        requestState = state
        owner = if (shared) null else state
        pending = true
        return true
    }

    /**
     * With the accessor, a stratum index other than Int.MAX_VALUE means a blur is already placed,
     * so false is returned without calling method_71278. Without it, an IllegalStateException from
     * that call is taken as failure.
     */
    private fun scheduleBlur(ctx: class_332): Boolean {
        val accessor = ctx.field_59826 as? GuiRenderStateBlurAccessor
        if (accessor != null) {
            if (accessor.`polycompose$getFirstStratumAfterBlur`() != Int.MAX_VALUE) return false
            ctx.method_71278()
            return true
        }

        return try {
            ctx.method_71278()
            true
        } catch (e: IllegalStateException) {
            false
        }
    }

    @JvmStatic
    fun mergeForeignBlur(state: Any): Boolean {
        if (!pending || owner !== state) return false
        shared = true
        return true
    }

    @JvmStatic
    fun beforeGuiRender() {
        if (early && pending) handled = process()
    }

    @JvmStatic
    fun processAtBlur(): Boolean {
        reachedBlur = true
        val ours = handled || process()
        if (ours) handled = true
        return ours && !shared
    }

    @JvmStatic
    fun afterGuiRender() {
        if (!pending && !handled) {
            // Free the offscreen targets once blur has gone unused for a while.
            idleFrames++
            if (idleFrames == IDLE_DISPOSE_FRAMES) disposeTargets()
        } else {
            // Updated only in frames that had blur work, so idle frames keep the last choice.
            early = !reachedBlur
            idleFrames = 0
        }
        pending = false
        handled = false
        reachedBlur = false
        shared = false
        requestState = null
        owner = null
    }

    private fun disposeTargets() {
        out.dispose()
        pingTarget.dispose()
        pongTarget.dispose()
        blurred = null
        compositeView = null
        downInfo?.close()
        blurInfo?.close()
        downInfo = null
        blurInfo = null
        infoKey = 0L
    }

    /**
     * Null unless request ran since the last beginFrame, even when out still holds an older image.
     */
    val backdrop: GpuTextureView?
        get() {
            if (!requested) return null
            return out.target?.method_71639()
        }

    internal var fresh = false
        private set

    internal fun frameEnded() {
        fresh = false
    }

    /**
     * These report the main framebuffer size, not the quarter-size out target.
     */
    val backdropWidth: Int get() = class_310.method_1551().method_1522().field_1482

    val backdropHeight: Int get() = class_310.method_1551().method_1522().field_1481

    @JvmStatic
    fun process(): Boolean {
        // Clearing pending first means a failure later in this method still uses up the request
        // for this frame.
        if (!pending) return false
        pending = false
        val target = out.target ?: return false
        val now = System.nanoTime()
        if (target === blurred && now - blurredAt < REUSE_NS && class_310.method_1551().method_1493()) {
            fresh = true
            return true
        }

        val chain = chain() ?: return false
        val passes = (chain as PostChainAccessor).`polycompose$getPasses`()
        // Pass order is fixed: pass 0 downsamples, and passes 1 and 2 blur. Any other pass count
        // skips the blur.
        if (passes.size != 3) return false

        val w = target.field_1482
        val h = target.field_1481
        if (!pingTarget.resolve(w, h) || !pongTarget.resolve(w, h)) return false

        val main = class_310.method_1551().method_1522()
        // Must run before blurInfo is read, because downInfo closes and recreates blurInfo
        // whenever a size changes.
        val down = downInfo(main.field_1482, main.field_1481, w, h)
        val blur = blurInfo ?: return false
        val src = main.method_71639() ?: return false
        val ta = pingTarget.target ?: return false
        val tb = pongTarget.target ?: return false
        draw(passes[0], src, ta, down)
        draw(passes[1], ta.method_71639() ?: return false, tb, blur)
        draw(passes[2], tb.method_71639() ?: return false, target, blur)
        blurred = target
        blurredAt = now
        fresh = true
        return true
    }

    internal fun chain(): class_279? =
        class_310.method_1551().method_62887().method_62941(CHAIN, TARGETS)

    private fun downInfo(mainW: Int, mainH: Int, w: Int, h: Int): GpuBuffer {
        // Each size uses 16 bits; for example, 1920, 1080, 480 and 270 form one key.
        val key = (mainW.toLong() shl 48) or (mainH.toLong() shl 32) or
            (w.toLong() shl 16) or h.toLong()
        downInfo?.let { if (key == infoKey) return it }
        // Both buffers depend on the out size, so both are closed and rebuilt together.
        downInfo?.close()
        blurInfo?.close()
        infoKey = key
        blurInfo = info(w, h, w, h)
        return info(w, h, mainW, mainH).also { downInfo = it }
    }

    private fun info(outW: Int, outH: Int, inW: Int, inH: Int): GpuBuffer =
        MemoryStack.stackPush().use { stack ->
            val data = stack.malloc(16)
            // The four floats are 16 bytes: output width and height, then input width and height.
            // flip makes them readable from the start.
            data.putFloat(outW.toFloat()).putFloat(outH.toFloat())
                .putFloat(inW.toFloat()).putFloat(inH.toFloat())
                .flip()
            RenderSystem.getDevice().createBuffer({ "PolyCompose UI blur SamplerInfo" }, 128, data)
        }

    /**
     * Returns silently if output has no view. Otherwise it binds the pass pipeline, default and
     * custom uniforms, and the input with linear filtering, then draws three vertices.
     */
    private fun draw(pass: class_283, input: GpuTextureView, output: class_276, info: GpuBuffer) {
        val access = pass as PostPassAccessor
        val view = output.method_71639() ?: return
        val sampler = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR)
        RenderSystem.getDevice().createCommandEncoder()
            .createRenderPass({ "PolyCompose UI blur" }, view, OptionalInt.empty()).use { rp ->
                rp.setPipeline(access.`polycompose$getPipeline`())
                RenderSystem.bindDefaultUniforms(rp)
                rp.setUniform("SamplerInfo", info)
                for ((name, buffer) in access.`polycompose$getCustomUniforms`()) rp.setUniform(name, buffer)
                rp.bindTexture("InSampler", input, sampler)
                rp.draw(0, 3)
            }
    }
}
