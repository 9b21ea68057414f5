/*
 * Produces a blurred, quarter-size copy of the main target for the GUI and draws it back as a
 * backdrop. Each frame, beginFrame clears the request and extract or request schedules a blur
 * against the current render state. The mixin hooks then decide when the blur runs:
 * beforeGuiRender, processAtBlur or mergeForeignBlur, with afterGuiRender resetting the per-frame
 * flags. process runs three post-chain passes: main target into blurTargetA, then into
 * blurTargetB, then into out. The result is reused for up to a second when out is unchanged.
 * Targets and info buffers are freed after 120 idle frames.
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

object UiBlur {

    private val CHAIN = class_2960.method_60655("polycompose", "ui_blur")
    private val OUT = class_2960.method_60655("polycompose", "ui_blur_out")
    private val TARGETS = setOf(class_279.field_53104, OUT)

    /**
     * The quarter-size blur result, which backdrop exposes; the A and B targets are resized to
     * match it and hold the intermediate passes.
     */
    private val out = OffscreenTarget(false)
    private val blurTargetA = OffscreenTarget(false)
    private val blurTargetB = OffscreenTarget(false)

    /**
     * Set by request and cleared by beginFrame, so backdrop returns null on frames where nothing
     * asked for a blur.
     */
    private var requested = false

    /**
     * pending is true from a successful request until process or afterGuiRender clears it; owner
     * is the render state that scheduled the blur, or null when the blur is shared.
     */
    private var pending = false
    private var requestState: Any? = null
    private var owner: Any? = null
    private var shared = false
    private var handled = false
    private var reachedBlur = false
    private var early = false

    /**
     * The last out target written and when, used by process to skip redrawing a blur less than
     * REUSE_NS old.
     */
    private var blurred: class_276? = null

    private var blurredAt = 0L

    private var downInfo: GpuBuffer? = null
    private var blurInfo: GpuBuffer? = null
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
     * Set whenever process produces or reuses a blur; only frameEnded clears it.
     */
    internal var fresh = false
        private set

    fun extract(ctx: class_332, alpha: Float) {
        // Nothing is drawn when alpha is zero or below, or when request cannot size the output.
        if (alpha <= 0f || !request(ctx)) return
        val main = class_310.method_1551().method_1522()
        val target = out.target ?: return
        val guiScale = class_310.method_1551().method_22683().method_4495()

        val existing = compositor?.takeIf { it.matches(guiScale) }
        val view = target.method_71639()
        // Reuse the cached composite while the backdrop view, size and alpha are unchanged
        val renderer = if (
            existing != null &&
            view != null && view === compositeView && !view.isClosed &&
            main.field_1482 == compositeWidth && main.field_1481 == compositeHeight &&
            alpha == compositeAlpha
        ) {
            existing
        } else {
            // A renderer whose matches check fails for this guiScale is dropped and a new one is
            // cached in its place.
            val fresh = existing?.also { it.reset() }
                ?: BlazeRenderer(guiScale).also { compositor = it }
            fresh.texture(target, 0f, 0f, main.field_1482, main.field_1481, 0f, 1f, 1f, 0f, alpha)
            compositeView = view
            compositeWidth = main.field_1482
            compositeHeight = main.field_1481
            compositeAlpha = alpha
            fresh
        }
        // The finished renderer yields draw commands that are replayed on ctx, including when the
        // cached composite is reused.
        for (command in renderer.finish()) command(ctx)
    }

    fun beginFrame() {
        requested = false
    }

    fun request(ctx: class_332): Boolean {
        val main = class_310.method_1551().method_1522()
        // The blur output is a quarter of the main target, rounded up
        val w = (main.field_1482 + 3) / 4
        val h = (main.field_1481 + 3) / 4
        if (!out.resolve(w, h)) return false

        val state = ctx.field_59826
        requested = true

        // Further calls in the same frame with the same render state keep the first scheduling and
        // do not schedule again.
        if (pending && requestState === state) return true

        // When scheduling fails, another blur already covers this state, so the result is marked
        // shared and no owner is kept.
        shared = !scheduleBlur(ctx)

        requestState = state
        owner = if (shared) null else state
        pending = true
        return true
    }

    private fun scheduleBlur(ctx: class_332): Boolean {
        val guiState = ctx.field_59826
        if (guiState is GuiRenderStateBlurAccessor) {
            // Any stratum already placed after the blur means scheduling is refused, and the
            // request becomes shared.
            if (guiState.`polycompose$getFirstStratumAfterBlur`() != Int.MAX_VALUE) return false
            ctx.method_71278()
            return true
        }
        // Without the accessor, an IllegalStateException from method_71278 is taken to mean
        // scheduling failed.
        return try {
            ctx.method_71278()
            true
        } catch (_: IllegalStateException) {
            false
        }
    }

    @JvmStatic
    fun mergeForeignBlur(state: Any): Boolean {
        // Only the state that owns the pending blur can merge; after merging, processAtBlur stops
        // reporting the blur as its own.
        if (!pending || owner !== state) return false
        shared = true
        return true
    }

    @JvmStatic
    fun beforeGuiRender() {
        // early is set when the previous frame never reached the blur point, so the blur is
        // produced before the GUI renders instead.
        if (!early || !pending) return
        handled = process()
    }

    @JvmStatic
    fun processAtBlur(): Boolean {
        reachedBlur = true
        // handled stops process from running twice when beforeGuiRender already ran it; the result
        // counts as ours only when it is not shared.
        val ours = handled || process()
        if (ours) handled = true
        return ours && !shared
    }

    @JvmStatic
    fun afterGuiRender() {
        if (pending || handled) {
            // Records whether this frame's blur point was reached, which controls early processing
            // on the next frame.
            early = !reachedBlur
            idleFrames = 0
        } else if (++idleFrames == IDLE_DISPOSE_FRAMES) {
            disposeTargets()
        }
        // Every per-frame flag is cleared here, so the next frame starts unscheduled.
        pending = false
        handled = false
        reachedBlur = false
        shared = false
        requestState = null
        owner = null
    }

    private fun disposeTargets() {
        out.dispose()
        blurTargetA.dispose()
        blurTargetB.dispose()
        blurred = null
        compositeView = null
        // Clearing downInfo to null makes the next downInfo call rebuild both buffers.
        downInfo?.close(); blurInfo?.close()
        downInfo = null; blurInfo = null
        infoKey = 0L
    }

    val backdrop: GpuTextureView?
        get() = if (requested) out.target?.method_71639() else null

    internal fun frameEnded() {
        fresh = false
    }

    val backdropWidth: Int get() = class_310.method_1551().method_1522().field_1482

    val backdropHeight: Int get() = class_310.method_1551().method_1522().field_1481

    @JvmStatic
    fun process(): Boolean {
        if (!pending) return false
        pending = false

        val target = out.target ?: return false
        val now = System.nanoTime()
        // A blur less than one second old on the same target is reused if method_1493 returns
        // true, skipping all three passes.
        if (target === blurred && now - blurredAt < REUSE_NS && class_310.method_1551().method_1493()) {
            fresh = true
            return true
        }

        val chain = chain() ?: return false
        val passes = (chain as PostChainAccessor).`polycompose$getPasses`()
        // The chain must have exactly three passes: the first samples the main target using the
        // down info, the other two use the blur info.
        if (passes.size != 3) return false

        val w = target.field_1482
        val h = target.field_1481
        if (!blurTargetA.resolve(w, h) || !blurTargetB.resolve(w, h)) return false
        val main = class_310.method_1551().method_1522()
        val down = downInfo(main.field_1482, main.field_1481, w, h)
        val up = blurInfo ?: return false

        val source = main.method_71639() ?: return false
        val a = blurTargetA.target ?: return false
        val b = blurTargetB.target ?: return false

        draw(passes[0] as class_283, source, a, down)
        val t1 = a.method_71639() ?: return false
        draw(passes[1] as class_283, t1, b, up)
        val t2 = b.method_71639() ?: return false
        draw(passes[2] as class_283, t2, target, up)

        blurred = target
        blurredAt = now
        fresh = true
        return true
    }

    internal fun chain(): class_279? =
        class_310.method_1551().method_62887().method_62941(CHAIN, TARGETS)

    private fun downInfo(mainW: Int, mainH: Int, w: Int, h: Int): GpuBuffer {
        // Sizes packed into one key; the buffers are rebuilt only when it changes
        val key = (mainW.toLong() shl 48) or (mainH.toLong() shl 32) or (w.toLong() shl 16) or h.toLong()
        val down = downInfo
        if (down != null && key == infoKey) return down
        downInfo?.close(); blurInfo?.close()
        infoKey = key
        // blurInfo has matching in and out sizes for the same-size passes, while downInfo maps the
        // main size to the quarter size.
        blurInfo = info(w, h, w, h)
        return info(w, h, mainW, mainH).also { downInfo = it }
    }

    private fun info(outW: Int, outH: Int, inW: Int, inH: Int): GpuBuffer =
        MemoryStack.stackPush().use { stack ->
            val data = stack.malloc(16)
            // Four floats fill the 16 bytes: output width and height, then input width and height;
            // flip rewinds the buffer so the upload starts at the first float.
            data.putFloat(outW.toFloat()).putFloat(outH.toFloat())
                .putFloat(inW.toFloat()).putFloat(inH.toFloat())
                .flip()
            RenderSystem.getDevice().createBuffer({ "PolyCompose UI blur SamplerInfo" }, 128, data)
        }

    private fun draw(pass: class_283, input: GpuTextureView, output: class_276, info: GpuBuffer) {
        val access = pass as PostPassAccessor
        val view = output.method_71639() ?: return
        // No clear colour is passed to the render pass.
        val clear = OptionalInt.empty()
        RenderSystem.getDevice().createCommandEncoder()
            .createRenderPass({ "PolyCompose UI blur" }, view, clear).use { rp ->
                rp.setPipeline(access.`polycompose$getPipeline`())
                RenderSystem.bindDefaultUniforms(rp)
                rp.setUniform("SamplerInfo", info)
                // Custom uniforms from the pass are bound after SamplerInfo, so one with the same
                // name would replace it.
                for ((name, buffer) in access.`polycompose$getCustomUniforms`()) rp.setUniform(name, buffer)
                legacyFilter(input, FilterMode.LINEAR)
                rp.bindSampler("InSampler", input)
                rp.setVertexBuffer(0, RenderSystem.getQuadVertexBuffer())
                rp.draw(0, 3)
            }
    }

    /**
     * One second in nanoseconds, compared against System.nanoTime differences.
     */
    private const val REUSE_NS = 1_000_000_000L
    private const val IDLE_DISPOSE_FRAMES = 120
}
