/*
 * GlHost paints Compose content with GL into the game's framebuffers: a screen paint, the overlay
 * renderers from ComposeHost, and a two-layer HUD kept in an offscreen target. The screen() method
 * stores the latest screen paint, and the HUD is recorded by drawHudGl() and later blitted through
 * the GUI by blitHud(). drawBeforeBlit() or drawAtPresent() then run draw(), which paints the
 * screen and the visible overlays between a GL state capture and restore. Renderers, VBOs and the
 * HUD target are cached across frames in the object's mutable fields and are rebuilt only when
 * dirty flags, sizes or staleness say so. Only liveStale is marked volatile.
 */
package org.melmevik.compose.minecraft.render.gl

import androidx.compose.runtime.snapshots.SnapshotStateObserver
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.textures.GpuTexture
import com.mojang.blaze3d.textures.GpuTextureView
import net.minecraft.class_1044
import net.minecraft.class_10799
import net.minecraft.class_276
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_6367
import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.host.HostCallbacks
import org.melmevik.compose.host.HostErrors
import org.melmevik.compose.host.HostMessages
import org.melmevik.compose.host.OverlayRenderer
import org.melmevik.compose.minecraft.mc.McItemAtlas
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.minecraft.profile.ProfilerHooks
import org.melmevik.compose.minecraft.render.GpuBackend
import org.melmevik.compose.minecraft.render.RenderTargetFbo
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileHost
import org.melmevik.compose.profile.ProfilePhase
import org.melmevik.compose.render.RenderContext
import org.slf4j.LoggerFactory

object GlHost {
    @JvmStatic
    val isVulkanModInstalled: Boolean get() = GpuBackend.isVulkanMod

    /**
     * Starts true when GpuBackend reports the Vulkan mod. While true, isolated() skips the GL
     * state capture and drawScreen never paints the blur backdrop.
     */
    @JvmField
    var vanillaPipeline: Boolean = GpuBackend.isVulkanMod
    /**
     * While false, draw() and drawBeforeBlit() return at once, so no screen or overlay is painted.
     */
    @JvmField
    var legacyGl: Boolean = false

    @JvmOverloads
    fun unavailableReason(messages: HostMessages = HostMessages.Default): String? = null

    /**
     * Every GL paint here is wrapped in capture() and restore() on this, so the game's GL state is
     * put back afterwards.
     */
    private val gl = StoredGLState()

    private fun maxTextureSize(): Int = RenderSystem.getDevice().getMaxTextureSize()
    /**
     * Zero means the device has not been asked yet; see cachedMaxTextureSize.
     */
    private var maxTextureSizeCache: Int = 0

    private var hudTarget: class_276? = null
    private var hudFrame: GlRenderer? = null

    /**
     * This is the id the HUD wrapper texture is registered under in blitHud, and the id the blit
     * call samples.
     */
    private val HUD_TEXTURE_LOC: class_2960 = class_2960.method_60655("polycompose", "hud_skia")
    private var hudTextureWrapper: HudGpuTexture? = null

    private var glScreen: ((RenderContext) -> Unit)? = null
    /**
     * Set by screen() when it is passed dirty and by drawScreen when backdrop freshness flips.
     * While false, the previous screenFrame is replayed instead of re-recorded.
     */
    private var glScreenDirty: Boolean = false
    private var glBlurAlpha: Float = 0f
    private var glBackdrop: Boolean = false
    private var glBeneath: ((RenderContext) -> Unit)? = null
    private var glUnderlay: ((class_332) -> Unit)? = null
    private var screenFrame: GlRenderer? = null
    private var beneathFrame: GlRenderer? = null

    private var glScreenProfile: ProfileHost? = null
    /**
     * Set by drawBeforeBlit and consumed by the next drawAtPresent, so a frame is drawn only once.
     */
    private var drawnBeforeBlit: Boolean = false
    /**
     * True when the last screen draw also painted the blur backdrop.
     */
    var backdropFresh: Boolean = false
        private set
    /**
     * Holds the drawnBeforeBlit value from the latest draw: true for the pre-blit hook path and
     * false for the buffer-swap path.
     */
    var drawsGuiOverScreen: Boolean = true
        private set
    private var presentHookSeen: Boolean = false
    /**
     * Counts buffer-swap draws while the pre-blit hook has never run; the warning fires once this
     * reaches PRESENT_FALLBACK_FRAMES.
     */
    private var presentFallbacks: Int = 0
    private var presentFallbackReported: Boolean = false

    /**
     * Holds per-overlay cached state, keyed by overlay instance and pruned by sweepOverlays.
     */
    private val overlayPasses = HashMap<OverlayRenderer, OverlayPass>()
    /**
     * shownOverlays and shownPasses are parallel lists filled by collectOverlays and cleared at
     * the end of draw; index i in both refers to the same overlay.
     */
    private val shownOverlays = ArrayList<OverlayRenderer>()
    private val shownPasses = ArrayList<OverlayPass>()
    /**
     * Increases once per draw(); seenAt and drawnAt are stamped against it.
     */
    private var overlayFrame: Long = 0L
    /**
     * The effects are released only on the exact frame this reaches 60, and the count resets once
     * a screen is painted again.
     */
    private var idleFrames: Int = 0
    private var oversizeReported: Boolean = false

    /**
     * Returns without drawing until drawHudGl has created a target. It repaints the layers if they
     * are stale, then points the wrapper at the target's current color texture and view, because
     * resizing can replace the target.
     */
    fun blitHud(guiGraphics: class_332) {
        val rt = hudTarget ?: return
        refreshHud(rt)
        val w = rt.field_1482
        val h = rt.field_1481
        val guiScale = client.method_22683().method_4495().toFloat()

        val colorTex: GpuTexture = rt.method_30277() ?: return
        var wrapper = hudTextureWrapper
        if (wrapper == null) {
            wrapper = HudGpuTexture()
            hudTextureWrapper = wrapper
            client.method_1531().method_4616(HUD_TEXTURE_LOC, wrapper)
        }
        wrapper.setGpuTexture(colorTex)
        wrapper.setGpuTextureView(rt.method_71639())

        val poseStack = guiGraphics.method_51448()
        poseStack.pushMatrix()
        try {
            // The HUD target is viewport-sized, so undo the GUI scale before blitting it
            poseStack.scale(1f / guiScale, 1f / guiScale)
            // Example: with guiScale 3 and a 1920x1080 target, the 1920x1080 quad is scaled to
            // 640x360 GUI units, which covers the whole window one texel per pixel.
            guiGraphics.method_25290(
                class_10799.field_59968,
                HUD_TEXTURE_LOC,
                0, 0,
                0f, 0f,
                w, h,
                w, h
            )
        } finally {
            poseStack.popMatrix()
        }
    }

    private fun refreshHud(rt: class_276) {
        // hudFresh is consumed here, so only the first refresh after drawHudGl can skip the
        // repaint on freshness.
        val fresh = hudFresh
        hudFresh = false
        val generation = McItemAtlas.contentGeneration
        // If the atlas changed but neither layer samples it, the new generation is adopted without
        // forcing a repaint.
        if (generation != hudAtlasGeneration &&
            !GlRenderer.Layer.samplesAtlas(stableLayer, volatileLayer)
        ) {
            hudAtlasGeneration = generation
        }

        // The repaint is skipped only when no observed state changed, the atlas generation is
        // current, and the layers are either just painted or not dirty.
        if (
            !liveStale &&
            generation == hudAtlasGeneration &&
            (fresh || !GlRenderer.Layer.dirty(stableLayer, volatileLayer))
        ) return
        val fbo = RenderTargetFbo.getFboId(rt)
        if (fbo <= 0) return
        // The generation is adopted before painting, so a paint that throws is not retried on
        // atlas grounds alone.
        hudAtlasGeneration = generation
        gl.capture()
        try {
            paintHud(fbo, rt.field_1482, rt.field_1481)
        } catch (e: Throwable) {
            HostErrors.warn("GlHost.blitHud() error", e)
        } finally {
            gl.restore()
        }
    }

    /**
     * Only stores state; nothing is drawn until draw(). The dirty flag is sticky, since a later
     * call with false does not clear a pending true. The active profile is taken now, so the later
     * draw runs under the profiler that was active at submission.
     */
    fun screen(
        dirty: Boolean,
        blurAlpha: Float,
        underlay: ((class_332) -> Unit)?,
        backdrop: Boolean = false,
        beneath: ((RenderContext) -> Unit)? = null,
        paint: (RenderContext) -> Unit
    ) {
        glScreen = paint
        glScreenProfile = FrameProfiler.active
        glBlurAlpha = blurAlpha
        glBackdrop = backdrop
        glBeneath = beneath
        glUnderlay = underlay
        if (dirty) glScreenDirty = true
    }

    fun drawBeforeBlit() {
        if (!legacyGl) return
        // Marks the hook as seen even when the framebuffer id is unusable, which stops the
        // buffer-swap fallback warning from counting.
        presentHookSeen = true
        val fbo = RenderTargetFbo.getFboId(client.method_1522())
        if (fbo <= 0) return
        drawnBeforeBlit = true
        draw(fbo)
    }

    /**
     * Runs at buffer swap and returns at once if the pre-blit hook already drew this frame.
     * Otherwise it draws to framebuffer 0, the default GL framebuffer.
     */
    fun drawAtPresent() {
        if (drawnBeforeBlit) {
            drawnBeforeBlit = false
            return
        }
        if (legacyGl && !presentHookSeen && !presentFallbackReported) {
            presentFallbacks++
            if (presentFallbacks >= PRESENT_FALLBACK_FRAMES) {
                presentFallbackReported = true
                LOG.warn("GlHost: the pre-blit hook never ran; drawing PolyCompose UI at buffer swap, so it will be missing from screenshots and recordings")
            }
        }
        draw(fbo = 0)
    }

    /**
     * One frame: it updates the idle counter, collects the visible overlays, then paints the
     * screen, the overlays and any due sweep inside isolated(). It skips all GL work when there is
     * no screen, no visible overlay and no sweep.
     */
    private fun draw(fbo: Int) {
        if (!legacyGl) return
        drawsGuiOverScreen = drawnBeforeBlit
        val paint = glScreen

        if (paint == null) {
            screenFrame = null
            beneathFrame = null
            backdropFresh = false
            // The effect demand is consumed even with no screen, so a stale request cannot carry
            // into a later screen draw.
            GlEffects.takeGameFrameDemand()
            // Free the effect resources once no screen has been painted for a while
            if (++idleFrames == EFFECT_IDLE_RELEASE_FRAMES) {
                GlBlur.release()
                GlGlass.release()
            }
        } else {
            idleFrames = 0
        }

        overlayFrame++
        collectOverlays()
        // Example: the sweep runs at overlayFrame 128 but not at 129, and only when some pass
        // exists.
        val sweep = overlayFrame % OVERLAY_SWEEP_FRAMES == 0L && overlayPasses.isNotEmpty()
        if (paint != null || shownOverlays.isNotEmpty() || sweep) {
            isolated {
                paint?.let { p ->
                    val profile = glScreenProfile
                    // glScreen is cleared once taken, so screen() must be called again before each
                    // draw, or the next draw treats the frame as having no screen.
                    glScreen = null
                    glScreenProfile = null
                    if (profile == null) {
                        drawScreen(fbo, p)
                    } else {
                        val previous = FrameProfiler.enter(profile)
                        try {
                            drawScreen(fbo, p)
                        } finally {
                            FrameProfiler.exit(previous)
                        }
                    }
                }
                for (i in shownOverlays.indices) drawOverlay(fbo, shownOverlays[i], shownPasses[i])
                if (sweep) sweepOverlays()
            }
        }
        shownOverlays.clear()
        shownPasses.clear()
    }

    /**
     * Each overlay's pass is stamped seenAt even when it is disabled or hidden, so sweepOverlays
     * keeps its entry. A hidden overlay gets shown=false, so its next draw counts as a first draw.
     */
    private fun collectOverlays() {
        val overlays = ComposeHost.overlays
        if (overlays.isEmpty()) return
        val hidden = guiHidden()
        for (overlay in overlays) {
            val pass = overlayPasses.getOrPut(overlay) { OverlayPass() }
            pass.seenAt = overlayFrame
            if (HostCallbacks.isDisabled(overlay)) continue
            val show = try {
                // If visible throws, the failure is reported and the overlay is treated as hidden
                // for this frame.
                overlay.visible && (!hidden || overlay.showWhenGuiHidden)
            } catch (e: Throwable) {
                HostCallbacks.failed(overlay, "OverlayRenderer.visible", e)
                false
            }
            if (!show) {
                pass.shown = false
                continue
            }
            shownOverlays += overlay
            shownPasses += pass
        }
    }

    private fun drawOverlay(fbo: Int, overlay: OverlayRenderer, pass: OverlayPass) {
        val w = McWindow.viewportWidth()
        val h = McWindow.viewportHeight()
        val gw = McWindow.guiWidth()
        if (w <= 0 || h <= 0 || gw <= 0) return

        // first means the overlay was not drawn successfully on the previous pass. shown is
        // cleared now, so every early return leaves it false.
        val first = !pass.shown
        pass.shown = false

        // If the overlay is disabled or prepare() throws, the method returns before touching
        // pass.renderer, so the old renderer stays for later.
        val changed = (if (HostCallbacks.isDisabled(overlay)) null else try {
            overlay.prepare(gw.toFloat(), McWindow.guiHeight().toFloat())
        } catch (e: Throwable) {
            HostCallbacks.failed(overlay, "OverlayRenderer.prepare", e)
            null
        }) ?: return

        val profile = if (FrameProfiler.enabled) ProfilerHooks.overlayHost(overlay) else null
        val previous = pass.renderer
        // The renderer is cleared before painting, so a failed draw leaves none, and the previous
        // renderer is offered as the spare to reuse.
        pass.renderer = null

        // Yields Unit once painted, null when the overlay is disabled or its draw failed
        val paintPass: () -> Unit? = paint@{
            if (HostCallbacks.isDisabled(overlay)) return@paint null
            try {
                val cached = previous?.takeIf {
                    // The previous renderer is replayed only when prepare reported no change, the
                    // overlay was drawn last time, the sizes still match and it is not stale.
                    !changed && !first && it.matches(w, h, gw) && !it.stale()
                }
                val vbo = pass.vbo ?: GlProgram.retain().also { pass.vbo = it }
                var draw = pass.draw
                // The bound reference is rebuilt only when the owner changes, so the same function
                // object is passed on each frame.
                if (draw == null || pass.drawOwner !== overlay) {
                    draw = overlay::draw
                    pass.draw = draw
                    pass.drawOwner = overlay
                }
                pass.renderer = paintGl(fbo, w, h, cached, previous,
                    shared = false, vbo = vbo, draw)
                Unit
            } catch (e: Throwable) {
                HostCallbacks.failed(overlay, "OverlayRenderer.draw", e)
                null
            }
        }

        val drawn = if (profile == null) {
            paintPass()
        } else {
            val previousHost = FrameProfiler.enter(profile)
            try {
                paintPass()
            } finally {
                FrameProfiler.exit(previousHost)
            }
        }
        if (drawn == null) return
        pass.shown = true
        pass.drawnAt = overlayFrame
    }

    // Drops passes of overlays that are gone and frees those not drawn for a long time
    private fun sweepOverlays() {
        val it = overlayPasses.iterator()
        while (it.hasNext()) {
            val pass = it.next().value
            // collectOverlays runs earlier in the same draw, so a seenAt other than the current
            // frame means the overlay left ComposeHost.overlays. Example: drawnAt 100 at frame 704
            // gives 604 > 600, so the pass is released but its entry kept.
            val removed = pass.seenAt != overlayFrame
            if (removed || overlayFrame - pass.drawnAt > OVERLAY_RELEASE_FRAMES) pass.release()
            if (removed) it.remove()
        }
    }

    /**
     * Holds one overlay's cached renderer, retained VBO and bound draw, plus frame stamps for
     * visibility and sweeping.
     */
    private class OverlayPass {
        var renderer: GlRenderer? = null
        var vbo: GlProgram.Vbo? = null
        var drawOwner: OverlayRenderer? = null
        var draw: ((RenderContext) -> Unit)? = null
        var shown: Boolean = false
        var seenAt: Long = 0L
        var drawnAt: Long = 0L

        /**
         * Returns the VBO to GlProgram and drops the cached references; shown and the frame stamps
         * are left as they were.
         */
        fun release() {
            renderer = null
            vbo?.let { GlProgram.release(it) }
            vbo = null
            drawOwner = null
            draw = null
        }
    }

    /**
     * The beneath layer is recorded fresh on each call, reusing beneathFrame's storage. The
     * backdrop is wanted when there is blur alpha, a backdrop, an effect demand, or the last
     * screen frame used the game frame.
     */
    private fun drawScreen(fbo: Int, paint: (RenderContext) -> Unit) {
        val beneath = glBeneath
        if (beneath != null) {
            beneathFrame = drawGl(fbo, cached = null, spare = beneathFrame, draw = beneath)
        }
        val demand = GlEffects.takeGameFrameDemand()
        val wanted =
            glBlurAlpha > 0f || glBackdrop || demand || screenFrame?.usesGameFrame == true
        val fresh = wanted && !vanillaPipeline && drawBlur(fbo, glBlurAlpha)
        // A flip in backdrop freshness forces re-recording, since the screen's recorded content
        // may depend on the backdrop.
        if (fresh != backdropFresh) glScreenDirty = true
        backdropFresh = fresh

        // The old frame is replayed only when nothing marked the screen dirty, and the dirty flag
        // is consumed here.
        val reuse = screenFrame?.takeIf { !glScreenDirty }
        glScreenDirty = false
        screenFrame =
            drawGl(fbo, cached = reuse, spare = screenFrame, shared = true, draw = paint)
    }

    private inline fun isolated(block: () -> Unit) {
        // Under the vanilla pipeline the block runs without capturing or restoring GL state.
        if (vanillaPipeline) return block()
        gl.capture()
        try {
            block()
        } finally {
            gl.restore()
        }
    }

    /**
     * Returns true only when GlBlur.draw finished; a zero-sized viewport or an exception gives
     * false.
     */
    private fun drawBlur(fbo: Int, alpha: Float): Boolean {
        val w = McWindow.viewportWidth()
        val h = McWindow.viewportHeight()
        if (w <= 0 || h <= 0) return false
        gl.capture()
        try {
            GlBlur.draw(fbo, w, h, alpha, client.method_1493())
            return true
        } catch (e: Throwable) {
            HostErrors.warn("GlHost.drawBlur() error", e)
            return false
        } finally {
            gl.restore()
        }
    }

    /**
     * VirtualMachineError is rethrown. Any other failure is logged and yields null, so the
     * caller's cached frame becomes null and the next frame records afresh.
     */
    private fun drawGl(
        fbo: Int,
        cached: GlRenderer?,
        spare: GlRenderer? = null,
        shared: Boolean = false,
        draw: (RenderContext) -> Unit
    ): GlRenderer? = try {
        paintGl(fbo, cached, spare, shared, vbo = null, draw)
    } catch (e: VirtualMachineError) {
        throw e
    } catch (e: Throwable) {
        HostErrors.warn("GlHost.drawGl() error", e)
        null
    }

    private fun paintGl(
        fbo: Int,
        cached: GlRenderer?,
        spare: GlRenderer?,
        shared: Boolean = false,
        vbo: GlProgram.Vbo? = null,
        draw: (RenderContext) -> Unit
    ): GlRenderer? {
        // A zero viewport or GUI width yields null without touching GL.
        val w = McWindow.viewportWidth()
        val h = McWindow.viewportHeight()
        if (w <= 0 || h <= 0 || McWindow.guiWidth() <= 0) {
            return null
        }
        return paintGl(fbo, w, h, cached, spare, shared, vbo, draw)
    }

    private fun paintGl(
        fbo: Int,
        w: Int,
        h: Int,
        cached: GlRenderer?,
        spare: GlRenderer?,
        shared: Boolean,
        vbo: GlProgram.Vbo?,
        draw: (RenderContext) -> Unit
    ): GlRenderer {
        gl.capture()
        try {
            // Recording happens only without a cached renderer; otherwise the cached commands are
            // replayed. kept follows shared, which drawScreen sets and overlays do not.
            val renderer = cached ?: reuse(spare).also { record(it, draw) }
            renderer.draw(fbo, w, h, topDown = false, clear = false,
                kept = shared, vbo = vbo)
            return renderer
        } finally {
            gl.restore()
        }
    }

    /**
     * Runs the draw lambda against a RenderContext over the renderer, and times it as the Record
     * phase when a profiler is active.
     */
    private fun record(renderer: GlRenderer, draw: (RenderContext) -> Unit) {
        val profile = FrameProfiler.active
        if (profile == null) {
            draw(RenderContext(renderer))
            return
        }
        val previous = FrameProfiler.enter(profile)
        profile.begin(ProfilePhase.Record)
        try {
            draw(RenderContext(renderer))
        } finally {
            profile.end()
            FrameProfiler.exit(previous)
        }
    }

    /**
     * The device is queried once. If the query throws or returns 0 or less, the cache becomes
     * Int.MAX_VALUE and no size check fails afterwards.
     */
    private fun cachedMaxTextureSize(): Int {
        if (maxTextureSizeCache == 0) {
            maxTextureSizeCache = runCatching { maxTextureSize() }
                .getOrNull()
                ?.takeIf { it > 0 }
                ?: Int.MAX_VALUE
        }
        return maxTextureSizeCache
    }

    /**
     * Warns and destroys the HUD target once per oversize stretch; a fitting size resets the flag,
     * so a later oversize warns again.
     */
    private fun viewportFitsTexture(w: Int, h: Int): Boolean {
        val max = cachedMaxTextureSize()
        if (w <= max && h <= max) {
            oversizeReported = false
            return true
        }
        if (!oversizeReported) {
            oversizeReported = true
            LOG.warn("GlHost: viewport {}x{} is past the max texture size ({}); skipping the HUD target", w, h, max)
            destroyHudTarget()
        }
        return false
    }

    // Repaints both HUD layers while tracking snapshot reads, so a state change marks the HUD stale
    private fun paintHud(fbo: Int, w: Int, h: Int) {
        liveStale = false
        // Snapshot reads made inside Layer.draw are tracked with this as the scope. Any later
        // change to those reads sets liveStale, which makes refreshHud repaint.
        liveReads.observeReads(this, onLiveStateChanged) {
            GlRenderer.Layer.draw(
                fbo, w, h, topDown = true, clear = true,
                stableLayer, volatileLayer
            )
        }
    }

    private val onLiveStateChanged: (Any) -> Unit = { liveStale = true }
    /**
     * Change notifications run at once on the notifying thread, and the observer is started when
     * the object is first initialised.
     */
    private val liveReads = SnapshotStateObserver { it() }.apply { start() }

    /**
     * Volatile because the change callback may set it from a thread other than the render thread.
     */
    @Volatile
    private var liveStale = false

    private var hudStable: GlRenderer? = null
    private var hudVolatile: GlRenderer? = null

    private val stableLayer = GlRenderer.Layer(coalesce = true)
    private val volatileLayer = GlRenderer.Layer()

    private var hudFresh: Boolean = false
    private var hudAtlasGeneration: Int = 0

    /**
     * Returns true when there is no target or framebuffer, since there is nothing to do, and false
     * only when recording or painting threw. It records both layers, hands them to the Layer
     * objects, paints immediately and marks the HUD fresh so the next blit can skip repainting.
     */
    fun drawHudGl(draw: (stable: RenderContext, volatile: RenderContext) -> Unit): Boolean {
        val rt = resolveHudTarget() ?: return true
        val fbo = RenderTargetFbo.getFboId(rt)
        if (fbo <= 0) return true
        gl.capture()
        try {
            val stable = reuse(hudStable).also { hudStable = it }
            val volatile = reuse(hudVolatile).also { hudVolatile = it }
            draw(RenderContext(stable), RenderContext(volatile))
            stableLayer.take(stable)
            volatileLayer.take(volatile)
            paintHud(fbo, rt.field_1482, rt.field_1481)
            hudFresh = true
            hudAtlasGeneration = McItemAtlas.contentGeneration
            return true
        } catch (e: Throwable) {
            HostErrors.warn("GlHost.drawHudGl() error", e)
            return false
        } finally {
            gl.restore()
        }
    }

    private var allocFailedAt: Long = 0L
    private var allocReported: Boolean = false

    private fun resolveHudTarget(): class_276? {
        val w = McWindow.viewportWidth()
        val h = McWindow.viewportHeight()
        if (w <= 0 || h <= 0) return null
        if (!viewportFitsTexture(w, h)) return null
        var rt = hudTarget
        // A new target is needed when none exists or its field_1482 and field_1481 differ from the
        // viewport width and height.
        val needNewTarget = rt == null || rt.field_1482 != w || rt.field_1481 != h
        if (needNewTarget) {
            // Back off for a while after a failed allocation instead of retrying every frame
            if (System.currentTimeMillis() - allocFailedAt < ALLOC_RETRY_COOLDOWN_MS) return null
            destroyHudTarget()
            rt = try {
                class_6367(null, w, h, true)
            } catch (e: Throwable) {
                onAllocFailure(HUD_TARGET, w, h, e)
                return null
            }
            hudTarget = rt
            val fboId = RenderTargetFbo.getFboId(rt)
            // A target without a usable framebuffer id is destroyed and null is returned, so the
            // next frame allocates again.
            if (fboId <= 0) {
                LOG.warn("GlHost: hud TextureTarget FBO not ready (id={}), retry next frame", fboId)
                hudTarget = null
                (rt as class_6367).method_1238()
                return null
            }
        }
        return rt
    }

    private fun destroyHudTarget() {
        hudTarget?.method_1238()
        hudTarget = null
    }

    /**
     * Stamps the failure time for the retry cooldown and logs each failure, but shows the
     * on-screen message only once per run.
     */
    private fun onAllocFailure(what: String, w: Int, h: Int, error: Throwable) {
        allocFailedAt = System.currentTimeMillis()
        destroyHudTarget()
        LOG.error("GlHost: failed to allocate the {}x{} {} target; skipping offscreen frames", w, h, what, error)
        if (!allocReported) {
            allocReported = true
            runCatching { McScreens.showMessage(HostMessages.Default.gpuAllocFailed(w, h)) }
        }
    }

    /**
     * Drops the HUD target, so the next drawHudGl allocates one at the current viewport size.
     */
    fun recreateSurface(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        destroyHudTarget()
        hudFrame = null
    }

    // Exposes the HUD target's color attachment as a registered texture for blitting
    private class HudGpuTexture : class_1044() {
        fun setGpuTexture(t: GpuTexture?) { field_56974 = t }
        fun setGpuTextureView(v: GpuTextureView?) { field_60597 = v }
        override fun close() {
            field_56974 = null
            field_60597 = null
        }
    }

    /**
     * Resets and returns the given renderer when matches() holds; otherwise it builds a new
     * GlRenderer.
     */
    private fun reuse(renderer: GlRenderer?): GlRenderer =
        if (renderer != null && renderer.matches()) {
            renderer.reset()
            renderer
        } else {
            GlRenderer()
        }

    private val client get() = class_310.method_1551()

    private val LOG = LoggerFactory.getLogger(GlHost::class.java)

    private const val HUD_TARGET = "hud"

    /**
     * Example: after a failed allocation at 10,000 ms, resolveHudTarget returns null until 12,000
     * ms.
     */
    private const val ALLOC_RETRY_COOLDOWN_MS: Long = 2_000L

    /**
     * About 120 buffer-swap draws without the pre-blit hook trigger the one-time warning.
     */
    private const val PRESENT_FALLBACK_FRAMES: Int = 120

    private const val OVERLAY_SWEEP_FRAMES: Long = 64L

    private const val OVERLAY_RELEASE_FRAMES: Long = 600L

    private const val EFFECT_IDLE_RELEASE_FRAMES: Int = 60
}
