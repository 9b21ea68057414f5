package org.melmevik.compose.minecraft.render.gl

import androidx.compose.runtime.snapshots.SnapshotStateObserver
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_06196994
import net.minecraft.unmapped.C_16155876
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_43718703
import net.minecraft.unmapped.C_53551716
import org.lwjgl.opengl.GL11
import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.host.HostCallbacks
import org.melmevik.compose.host.HostErrors
import org.melmevik.compose.host.HostMessages
import org.melmevik.compose.host.OverlayRenderer
import org.melmevik.compose.minecraft.compat.ArgentumFramebuffer
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.minecraft.profile.ProfilerHooks
import org.melmevik.compose.minecraft.render.GpuBackend
import org.melmevik.compose.minecraft.render.RenderTargetFbo
import org.melmevik.compose.minecraft.screen.ComposeScreen
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileHost
import org.melmevik.compose.profile.ProfilePhase
import org.melmevik.compose.render.RenderContext
import org.slf4j.LoggerFactory
import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

internal object GlHost {
    private val LOG = LoggerFactory.getLogger(GlHost::class.java)

    private val client: Minecraft get() = Minecraft.m_20213497()

    /** When set, draws skip the GL state capture/restore and the backdrop blur. */
    @JvmField internal var vanillaPipeline = false

    /** Whether the shared-GL host runs: the vanilla pipeline is forced or Vulkan Mod is absent. */
    @JvmField internal val legacyGl = vanillaPipeline || !isVulkanModInstalled

    private val gl = StoredGLState()
    private var hudTarget: C_06196994? = null
    private var hudFrame: GlRenderer? = null

    private var glScreen: ((RenderContext) -> Unit)? = null
    /** Forces the next screen replay to record afresh. */
    private var glScreenDirty = false

    private var glBlurAlpha = 0f
    private var glBackdrop = false
    private var glBeneath: ((RenderContext) -> Unit)? = null
    private var glUnderlay: (() -> Unit)? = null
    private var screenFrame: GlRenderer? = null
    private var beneathFrame: GlRenderer? = null
    /** Profile host active when the screen was submitted; its draw is timed under it. */
    private var glScreenProfile: ProfileHost? = null

    /** drawBeforeBlit already drew this frame, so the swap-time draw is skipped. */
    private var drawnBeforeBlit = false
    /** Whether this frame's backdrop blur was refreshed. */
    var backdropFresh = false
        private set
    /** The frame was drawn before the blit, so the GUI pass draws over it; false when it was drawn at buffer swap. */
    var drawsGuiOverScreen = true
        private set
    /** Inside drawGui. */
    private var drawingGui = false
    /** Debug overlay held back to draw after this frame's screen and overlays. */
    private var deferredDebugScreen: C_53551716? = null

    var drawingCover = false
        private set
    var coverPainted = false
        private set

    private val detachedGl = StoredGLState(true)

    /** The pre-blit hook has run at least once. */
    private var presentHookSeen = false

    /** Swap-time draws counted while the pre-blit hook has not run. */
    private var presentFallbacks = 0
    private var presentFallbackReported = false

    private val overlayPasses = HashMap<OverlayRenderer, OverlayPass>()
    /** Overlays found visible by this frame's collect, as two parallel lists for the draw pass. */
    private val shownOverlays = ArrayList<OverlayRenderer>()
    private val shownPasses = ArrayList<OverlayPass>()
    private var overlayFrame = 0L

    /** Consecutive frames without a screen draw; at 60 the blur and glass pools are released. */
    private var idleFrames = 0

    /** The oversize viewport warning has been logged. */
    private var oversizeReported = false
    /** Max texture size, queried once; 0 until queried. */
    private var maxTextureSizeCache = 0
    private var hudStable: GlRenderer? = null
    private var hudVolatile: GlRenderer? = null
    private val stableLayer = GlRenderer.Layer(true)
    private val volatileLayer = GlRenderer.Layer()
    /** A HUD draw has succeeded; gates the blit. */
    private var hudLayersReady = false
    /** Cache the HUD layers are composited through. */
    private val hudCache = GlRenderer.Layer.Cache()
    /** Tracks state reads made while drawing the volatile HUD layer; a change marks it stale. */
    private val liveReads = SnapshotStateObserver { it() }.also { it.start() }
    /**
     * Volatile because the change callback can run on whichever thread applies the snapshot
     * change.
     */
    @Volatile private var liveStale = false
    /** Shared sink so the changed lambda allocates once, not per frame. */
    private val onLiveStateChanged: (Any) -> Unit = { liveStale = true }
    /** The HUD blit's volatile recorder; its reads are tracked only while it runs. */
    private val hudReads = GlRenderer.Layer.LiveReads { block ->
        liveStale = false
        var painted = false
        liveReads.observeReads(this, onLiveStateChanged) { painted = block.run() }
        painted
    }

    private const val ALLOC_RETRY_COOLDOWN_MS = 2000L

    private const val PRESENT_FALLBACK_FRAMES = 120
    /** Frames between sweeps of the overlay passes. */
    private const val OVERLAY_SWEEP_FRAMES = 64L
    /** Frames an overlay can go undrawn before its renderer and VBO are released. */
    private const val OVERLAY_RELEASE_FRAMES = 600L
    private const val EFFECT_IDLE_RELEASE_FRAMES = 60
    private var allocFailedAt = 0L
    private var allocReported = false

    private const val HUD_TARGET = "hud"

    /** Whether Vulkan Mod is installed. */
    @JvmStatic
    val isVulkanModInstalled: Boolean
        get() = GpuBackend.isVulkanMod()

    /** Reason the host cannot run on this install, or null if available. */
    @JvmOverloads
    fun unavailableReason(messages: HostMessages = HostMessages.Default): String? =
        if (legacyGl) null else messages.vulkanModUnsupported

    /** Composites the recorded HUD layers onto the bound draw framebuffer. */
    fun blitHud() {
        if (!hudLayersReady) return
        gl.capture()
        try {
            val fbo = gl.getDrawFramebuffer()
            val containerW = McWindow.viewportWidth()
            val containerH = McWindow.viewportHeight()
            if (containerW > 0 && containerH > 0) {
                // Cached composite when available; otherwise the cache is dropped and the layers draw directly.
                if (C_16155876.m_16091954()) {
                    hudCache.draw(fbo, containerW, containerH, stableLayer, volatileLayer, liveStale, hudReads)
                } else {
                    // Invalidated so a cache filled earlier is not reused once the cached path
                    // becomes available again.
                    hudCache.invalidate()
                    GlRenderer.Layer.draw(fbo, containerW, containerH, false, false, stableLayer, volatileLayer)
                }
            }
        } catch (t: Throwable) {
            HostErrors.warn("GlHost.blitHud() error", t)
        } finally {
            gl.restore()
        }
    }

    /**
     * Submits [paint] as this frame's screen draw. [dirty] forces it to record
     * afresh; [blurAlpha] and [backdrop] request the backdrop blur. [beneath]
     * draws before the screen, and [underlay] in the GUI pass beneath it.
     */
    fun screen(
        dirty: Boolean, blurAlpha: Float, underlay: (() -> Unit)?, backdrop: Boolean = false,
        beneath: ((RenderContext) -> Unit)? = null, paint: (RenderContext) -> Unit,
    ) {
        glScreen = paint
        glScreenProfile = FrameProfiler.active
        glBlurAlpha = blurAlpha
        glBackdrop = backdrop
        glBeneath = beneath
        glUnderlay = underlay
        // Only ever set here, so a dirty request stays pending until the next screen draw consumes
        // it, even if later submissions pass false.
        if (dirty) glScreenDirty = true
    }

    /**
     * Holds the debug overlay back so it draws after this frame's screen and
     * overlays. No effect inside the GUI pass, when the GUI doesn't draw over
     * the frame, or when no Compose screen is open; returns whether it took it.
     */
    fun deferDebugScreen(overlay: C_53551716): Boolean {
        if (drawingGui || !drawsGuiOverScreen || McScreens.current() !is ComposeScreen) return false
        deferredDebugScreen = overlay
        return true
    }

    /** Draws this frame into the main framebuffer before it is blitted. */
    fun drawBeforeBlit() {
        if (!legacyGl) return
        drawnBeforeBlit = true
        presentHookSeen = true
        draw(mainDrawFbo())
    }

    /** The main render target's framebuffer, or 0 for the default framebuffer. */
    fun mainDrawFbo(): Int =
        if (C_16155876.m_16091954() && !ArgentumFramebuffer.isRenderingDirect()) client.m_17688331().f_51909452 else 0

    /** The framebuffer GL is bound to for drawing. */
    fun boundDrawFbo(): Int = GlFbo.binding(36009) // GL_DRAW_FRAMEBUFFER

    /** Pushes and pops the matrix stack once. */
    fun flushLegacyBatches() {
        C_37925375.m_55305366()
        C_37925375.m_23590488()
    }

    /**
     * Paints [paint] into [fbo] at [w]x[h] under the detached GL state,
     * replaying [cached] when given. Returns the renderer drawn, or null
     * when the draw failed.
     */
    fun paintDetached(
        fbo: Int, w: Int, h: Int, cached: GlRenderer?, spare: GlRenderer?, paint: (RenderContext) -> Unit,
    ): GlRenderer? = try {
        paintGl(fbo, w, h, cached, spare, true, null, paint, detachedGl)
    } catch (t: VirtualMachineError) {
        // VirtualMachineError is rethrown so out-of-memory and stack overflow are not reduced to a
        // per-frame warning.
        throw t
    } catch (t: Throwable) {
        HostErrors.warn("GlHost.paintDetached() error", t)
        null
    }

    /** Draws the frame at buffer swap unless drawBeforeBlit already drew it; warns once if the pre-blit hook never runs. */
    fun drawAtPresent() {
        // The flag is consumed here, so each drawBeforeBlit suppresses exactly one swap-time draw.
        if (drawnBeforeBlit) {
            drawnBeforeBlit = false
            return
        }
        if (legacyGl && !presentHookSeen && !presentFallbackReported) {
            // Counts only until the hook first runs; after 120 swap-time draws without it, the
            // warning is logged once.
            presentFallbacks++
            if (presentFallbacks >= PRESENT_FALLBACK_FRAMES) {
                presentFallbackReported = true
                LOG.warn("GlHost: the pre-blit hook never ran; drawing PolyCompose UI at buffer swap, so it will be missing from screenshots and recordings")
            }
        }
        draw(0)
    }

    private fun draw(fbo: Int) {
        if (!legacyGl) return
        // The GUI pass draws over the frame only when it went out before the blit.
        drawsGuiOverScreen = drawnBeforeBlit

        // Nothing submitted: drop the screen frames and, after an idle stretch, the effect pools.
        val paint = glScreen
        if (paint == null) {
            screenFrame = null
            beneathFrame = null
            backdropFresh = false
            // Taken on idle frames too, as drawScreen does on drawn ones, so the game frame demand
            // is consumed every frame.
            GlEffects.takeGameFrameDemand()
            // Pre-increment with == fires the release once, on the 60th consecutive idle frame; a
            // submitted screen resets the count.
            if (++idleFrames == EFFECT_IDLE_RELEASE_FRAMES) {
                GlBlur.release()
                GlGlass.release()
            }
        } else idleFrames = 0

        overlayFrame++
        collectOverlays()
        // Every 64th frame a sweep forces entry into the draw block, so stale passes are freed
        // even on frames with no screen and no visible overlay.
        val sweep = overlayFrame % OVERLAY_SWEEP_FRAMES == 0L && overlayPasses.isNotEmpty()
        if (paint != null || shownOverlays.isNotEmpty() || sweep) {
            if (vanillaPipeline) {
                if (paint != null) {
                    val drawProfile = glScreenProfile
                    // The submission is cleared before drawing so it is consumed once: a frame
                    // without a new call to screen counts as idle, and a draw that throws is not
                    // retried.
                    glScreen = null
                    glScreenProfile = null
                    if (drawProfile == null) drawScreen(fbo, paint) else {
                        val prev = FrameProfiler.enter(drawProfile)
                        try {
                            drawScreen(fbo, paint)
                        } finally {
                            FrameProfiler.exit(prev)
                        }
                    }
                }
                // shownOverlays and shownPasses are filled together in collectOverlays, so index i
                // pairs an overlay with its pass.
                for (i in shownOverlays.indices) drawOverlay(fbo, shownOverlays[i], shownPasses[i])
                if (sweep) sweepOverlays()
            } else {
                gl.capture()
                try {
                    if (paint != null) {
                        val drawProfile = glScreenProfile
                        glScreen = null
                        glScreenProfile = null
                        if (drawProfile == null) drawScreen(fbo, paint) else {
                            val prev = FrameProfiler.enter(drawProfile)
                            try {
                                drawScreen(fbo, paint)
                            } finally {
                                FrameProfiler.exit(prev)
                            }
                        }
                    }
                    for (i in shownOverlays.indices) drawOverlay(fbo, shownOverlays[i], shownPasses[i])
                    if (sweep) sweepOverlays()
                } finally {
                    gl.restore()
                }
            }
        }
        // Cleared every frame, including frames that skip the draw block, so the next collect
        // starts empty.
        shownOverlays.clear()
        shownPasses.clear()

        // The deferred debug overlay draws last, at GUI scale.
        deferredDebugScreen?.let { overlay ->
            deferredDebugScreen = null
            // drawGui sets drawingGui, so the overlay's own render cannot defer itself again
            // through deferDebugScreen.
            drawGui { overlay.m_58915502(C_43718703(client)) }
        }
    }

    /**
     * Runs [draw] at GUI scale with identity matrices and a fresh depth clear,
     * then restores the projection and modelview stacks and the matrix mode.
     */
    private fun drawGui(draw: () -> Unit) {
        // The outer flag is restored rather than cleared, so a nested drawGui leaves drawingGui
        // set for the enclosing call.
        val outer = drawingGui
        drawingGui = true
        try {
            val screenW = McWindow.guiWidth()
            val screenH = McWindow.guiHeight()
            // The current matrix mode is restored afterwards.
            val priorMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE)
            C_37925375.m_76931806(GL11.GL_PROJECTION)
            C_37925375.m_55305366()
            C_37925375.m_89802155()
            C_37925375.m_80062613(0.0, screenW.toDouble(), screenH.toDouble(), 0.0, 1000.0, 3000.0)
            C_37925375.m_76931806(GL11.GL_MODELVIEW)
            C_37925375.m_55305366()
            C_37925375.m_89802155()
            C_37925375.m_36201038(0f, 0f, -2000f)
            try {
                client.m_17688331().m_33031986(true)
                C_37925375.m_10221654(GL11.GL_DEPTH_BUFFER_BIT)
                draw()
                client.m_17688331().m_15841644()
            } finally {
                // Pops run in finally, so a throwing draw still leaves both stacks at their prior
                // depth and the matrix mode as it was.
                C_37925375.m_76931806(GL11.GL_MODELVIEW)
                C_37925375.m_23590488()
                C_37925375.m_76931806(GL11.GL_PROJECTION)
                C_37925375.m_23590488()
                C_37925375.m_76931806(priorMode)
            }
        } catch (t: Throwable) {
            HostErrors.warn("GlHost.drawGui() error", t)
        } finally {
            drawingGui = outer
        }
    }

    /**
     * Picks this frame's visible overlays into two parallel lists for the
     * draw pass; hidden ones are marked unshown.
     */
    private fun collectOverlays() {
        val overlays = ComposeHost.overlays
        // With no overlays listed, no pass gets this frame's stamp, so the next sweep releases and
        // removes every pass.
        if (overlays.isEmpty()) return
        val guiHidden = guiHidden()
        var i = 0
        while (i < overlays.size) {
            val overlay = overlays[i++]
            val pass = overlayPasses.getOrPut(overlay) { OverlayPass() }
            pass.seenAt = overlayFrame
            // Disabled callbacks skip the overlay without touching its shown flag.
            if (HostCallbacks.isDisabled(overlay)) continue
            val show = HostCallbacks.call(overlay, "OverlayRenderer.visible",
                false) { overlay.visible && (!guiHidden || overlay.showWhenGuiHidden) }
            if (!show) {
                pass.shown = false
                continue
            }
            shownOverlays.add(overlay)
            shownPasses.add(pass)
        }
    }

    private fun drawOverlay(fbo: Int, overlay: OverlayRenderer, pass: OverlayPass) {
        val w = McWindow.viewportWidth()
        val h = McWindow.viewportHeight()
        val gw = McWindow.guiWidth()
        if (w <= 0 || h <= 0 || gw <= 0) return

        val appeared = !pass.shown
        // Cleared before drawing and set again only after a successful draw, so a failed or
        // skipped draw makes the next frame count as a fresh appearance and record afresh.
        pass.shown = false
        // A null result from prepare, when the callback failed or is disabled, skips the overlay
        // for this frame with shown left false and the previous renderer still in the pass.
        val changed = HostCallbacks.call(overlay, "OverlayRenderer.prepare", null) { overlay.prepare(gw, McWindow.guiHeight()) } ?: return
        val profile = if (FrameProfiler.enabled) ProfilerHooks.overlayHost(overlay) else null
        val prev = pass.renderer
        pass.renderer = null // null across draw, so a failure can't leave a broken frame cached
        var previousProfile: ProfileHost? = null
        if (profile != null) previousProfile = FrameProfiler.enter(profile)
        val drawn = try {
            HostCallbacks.call(overlay, "OverlayRenderer.draw", null) {
                // A cached frame is replayed only when prepare reported no change, the overlay's
                // last draw succeeded and it has not been hidden since, and the renderer still
                // matches the viewport and GUI width and is not stale. Otherwise the old renderer
                // goes to paintGl only as a spare to record into.
                val cached = prev?.takeIf { !changed && !appeared && it.matches(w, h, gw) && !it.stale() }
                // The VBO is retained lazily, and retained again after a release has freed it.
                val vbo = pass.vbo ?: GlProgram.retain().also { pass.vbo = it }
                // The bound reference is kept per pass and rebuilt only when the owner differs, so
                // overlay::draw is not allocated every frame.
                val draw = pass.draw?.takeIf { pass.drawOwner === overlay } ?: overlay::draw.also {
                    pass.draw = it
                    pass.drawOwner = overlay
                }
                pass.renderer = paintGl(fbo, w, h, cached, prev, false, vbo, draw)
                Unit
            }
        } finally {
            if (profile != null) FrameProfiler.exit(previousProfile)
        }
        // Null means the draw callback failed or is disabled; the pass is then left with no
        // renderer and stays unshown.
        if (drawn == null) return
        pass.shown = true
        pass.drawnAt = overlayFrame
    }

    /** Drops passes whose overlay is gone and frees ones not drawn for a long while. */
    private fun sweepOverlays() {
        val passes = overlayPasses.iterator()
        while (passes.hasNext()) {
            val otherPass = passes.next().value
            // A pass not stamped by this frame's collect belongs to an overlay no longer listed,
            // so it is released and removed. A listed pass is only released, and kept, once it
            // goes more than 600 frames undrawn: drawnAt 100 at frame 704 gives 604.
            val swept = otherPass.seenAt != overlayFrame
            if (swept || overlayFrame - otherPass.drawnAt > OVERLAY_RELEASE_FRAMES) otherPass.release()
            if (swept) passes.remove()
        }
    }

    /**
     * Draws the submitted screen: the beneath layer first, then the backdrop
     * blur when wanted, the underlay in the GUI pass, and the screen frame,
     * replayed unless it is dirty.
     */
    private fun drawScreen(fbo: Int, paint: (RenderContext) -> Unit) {
        val beneath = glBeneath
        // Never replayed: beneathFrame goes in only as a spare, so the beneath layer records
        // afresh every frame.
        if (beneath != null) beneathFrame = drawGl(fbo, null, beneathFrame, draw = beneath)

        // The demand is taken every frame, whether or not the blur is otherwise wanted.
        val demand = GlEffects.takeGameFrameDemand()
        // Together with usesGameFrame below, the blur keeps refreshing while the last recorded
        // screen still samples the game frame, even once no blur is requested. On the vanilla
        // pipeline the backdrop is never refreshed.
        val wantsGameFrame = glBlurAlpha > 0f || glBackdrop || demand
        // A change in backdrop freshness forces the screen to record afresh.
        val refillBackdrop = (wantsGameFrame || screenFrame?.usesGameFrame == true) &&
            !vanillaPipeline && drawBlur(fbo, glBlurAlpha)
        if (refillBackdrop != backdropFresh) glScreenDirty = true
        backdropFresh = refillBackdrop

        if (drawsGuiOverScreen) glUnderlay?.let { underlay -> gl.restored { drawGui(underlay) } }
        // The previous frame is replayed unless dirty, and it is also passed as the spare, so a
        // re-record can reuse its allocation while the viewport still matches.
        val nextScreen = if (screenFrame != null && !glScreenDirty) screenFrame else null
        glScreenDirty = false
        screenFrame = drawGl(fbo, nextScreen, screenFrame, true, paint)
    }

    /** Runs [block] between GL state capture and restore, bare on the vanilla pipeline. */
    private inline fun isolated(block: () -> Unit) {
        if (vanillaPipeline) {
            block()
            return
        }
        gl.capture()
        try {
            block()
        } finally {
            gl.restore()
        }
    }

    /** Blurs the game frame into the backdrop at [alpha]; returns whether the backdrop was refreshed. */
    private fun drawBlur(fbo: Int, alpha: Float): Boolean {
        val w = McWindow.viewportWidth()
        val h = McWindow.viewportHeight()
        if (w <= 0 || h <= 0) return false

        gl.capture()
        try {
            GlBlur.draw(fbo, w, h, alpha, client.m_67869219())
            return true
        } catch (t: Throwable) {
            HostErrors.warn("GlHost.drawBlur() error", t)
            return false
        } finally {
            gl.restore()
        }
    }

    /** Viewport-sized draw that reports failures and returns null instead of throwing. */
    private fun drawGl(
        fbo: Int, cached: GlRenderer?, spare: GlRenderer? = null, kept: Boolean = false, draw: (RenderContext) -> Unit,
    ): GlRenderer? = try {
        paintGl(fbo, cached, spare, kept, null, draw)
    } catch (t: VirtualMachineError) {
        // As in paintDetached, VM errors propagate while any other failure becomes a warning and a
        // null frame.
        throw t
    } catch (t: Throwable) {
        HostErrors.warn("GlHost.drawGl() error", t)
        null
    }

    /** Viewport-sized variant; null when the viewport or GUI is empty. */
    private fun paintGl(
        fbo: Int, cached: GlRenderer?, spare: GlRenderer?, kept: Boolean = false, vbo: GlProgram.Vbo? = null,
        draw: (RenderContext) -> Unit,
    ): GlRenderer? {
        val w = McWindow.viewportWidth()
        val h = McWindow.viewportHeight()
        if (w <= 0 || h <= 0 || McWindow.guiWidth() <= 0) return null
        return paintGl(fbo, w, h, cached, spare, kept, vbo, draw)
    }

    /**
     * Replays [cached] when given; otherwise records [draw] into a reused
     * [spare] or a new renderer. Runs between [state]'s capture and restore.
     */
    private fun paintGl(
        fbo: Int, w: Int, h: Int, cached: GlRenderer?, spare: GlRenderer?, kept: Boolean,
        vbo: GlProgram.Vbo?, draw: (RenderContext) -> Unit, state: StoredGLState = gl,
    ): GlRenderer {
        state.capture()
        try {
            // A cached renderer is drawn without calling draw. Otherwise the spare is reset and
            // re-recorded when it matches, or a new renderer is made.
            val renderer = cached ?: reuse(spare, w, h).also { record(it, draw) }
            renderer.draw(fbo, w, h, false, false, kept, vbo)
            return renderer
        } finally {
            state.restore()
        }
    }

    /** Records [draw] into [renderer], timed as the record phase when profiling. */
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

    private fun maxTextureSize(): Int = Minecraft.m_48314345()

    /** Max texture size, queried once; a failed or non-positive result means no limit. */
    private fun cachedMaxTextureSize(): Int {
        if (maxTextureSizeCache == 0) {
            val queried = runCatching { maxTextureSize() }.getOrNull()
            // Zero marks "not queried". A failed or non-positive query is stored as Int.MAX_VALUE,
            // so it is never queried again and every viewport fits.
            maxTextureSizeCache = if (queried != null && queried > 0) queried else Int.MAX_VALUE
        }
        return maxTextureSizeCache
    }

    /** Whether the viewport fits the max texture size; warns once and drops the HUD target when it doesn't. */
    private fun viewportFitsTexture(w: Int, h: Int): Boolean {
        val max = cachedMaxTextureSize()
        if (w <= max && h <= max) {
            // Reset on fit, so a later oversize viewport logs again and drops the target again.
            oversizeReported = false
            return true
        }
        if (!oversizeReported) {
            oversizeReported = true
            LOG.warn("GlHost: viewport {}x{} is past the max texture size ({}); skipping the HUD target", w, h, max)
            // The target is recreated once the viewport fits again.
            destroyHudTarget()
        }
        return false
    }

    /** Resets and reuses [renderer] when it matches the viewport, else creates a new one. */
    private fun reuse(renderer: GlRenderer?, w: Int = McWindow.viewportWidth(), h: Int = McWindow.viewportHeight()): GlRenderer =
        if (renderer != null && renderer.matches(w, h, McWindow.guiWidth())) {
            renderer.reset()
            renderer
        } else GlRenderer(w, h)

    /** Draws the HUD layers while tracking the reads made, so a change marks them stale. */
    private fun paintHud(fbo: Int, w: Int, h: Int) {
        liveStale = false
        liveReads.observeReads(this, onLiveStateChanged) {
            GlRenderer.Layer.draw(fbo, w, h, true, true, stableLayer, volatileLayer)
        }
    }

    /** Records the HUD into the stable and volatile layers for [blitHud] to composite. */
    fun drawHudGl(draw: (RenderContext, RenderContext) -> Unit): Boolean {
        gl.capture()
        try {
            val stable = reuse(hudStable).also { hudStable = it }
            val volatile = reuse(hudVolatile).also { hudVolatile = it }
            draw(RenderContext(stable), RenderContext(volatile))
            stableLayer.take(stable)
            volatileLayer.take(volatile)
            hudCache.touch()
            hudLayersReady = true
            return true
        } catch (t: Throwable) {
            HostErrors.warn("GlHost.drawHudGl() error", t)
            return false
        } finally {
            gl.restore()
        }
    }

    private fun resolveHudTarget(): C_06196994? {
        val w = McWindow.viewportWidth()
        val h = McWindow.viewportHeight()
        if (w <= 0 || h <= 0) return null
        if (!viewportFitsTexture(w, h)) return null

        // A new target is allocated when none exists or its stored size differs from the viewport.
        val needSurface = hudTarget.let { it == null || it.f_30707394 != w || it.f_78498832 != h }

        if (needSurface) {
            // Within 2000 ms of the last failure no allocation is tried. allocFailedAt starts at
            // 0, so the first attempt always proceeds.
            val retry = System.currentTimeMillis() - allocFailedAt < ALLOC_RETRY_COOLDOWN_MS
            if (retry) return null
            destroyHudTarget()
            // Allocating rebinds to one of ours mid-frame; keep the caller's.
            val prevTarget = RenderTargetFbo.saveBoundTarget()
            hudTarget = try {
                C_06196994(w, h, false)
            } catch (t: Throwable) {
                onAllocFailure(HUD_TARGET, w, h, t)
                return null
            }
            RenderTargetFbo.restoreBoundTarget(prevTarget)
        }

        return hudTarget
    }

    private fun destroyHudTarget() {
        val ours = hudTarget
        if (ours != null) {
            val prevTarget = RenderTargetFbo.saveBoundTarget()
            ours.m_31065883()
            RenderTargetFbo.restoreBoundTarget(prevTarget)
        }
        hudTarget = null
    }

    /** Starts the retry cooldown, frees the target, logs, and shows a message once. */
    private fun onAllocFailure(what: String, w: Int, h: Int, error: Throwable) {
        allocFailedAt = System.currentTimeMillis()
        destroyHudTarget()

        LOG.error("GlHost: failed to allocate the {}x{} {} target; skipping offscreen frames", w, h, what, error)

        // Failures are logged every time, but the on-screen message is shown once per run, and a
        // failure while showing it is swallowed.
        if (!allocReported) {
            allocReported = true
            runCatching { McScreens.showMessage(HostMessages.Default.gpuAllocFailed(w, h)) }
        }
    }

    /** Drops the HUD target and frame on a resize to a non-empty size. */
    fun recreateSurface(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        destroyHudTarget()
        hudFrame = null
    }

    /** Per-overlay renderer, VBO and draw reference, freed by [release]. */
    private class OverlayPass {
        var renderer: GlRenderer? = null
        var vbo: GlProgram.Vbo? = null
        var drawOwner: OverlayRenderer? = null
        var draw: ((RenderContext) -> Unit)? = null
        var shown = false
        var seenAt = 0L
        var drawnAt = 0L

        fun release() {
            renderer = null
            vbo?.let(GlProgram::release)
            vbo = null
            drawOwner = null
            draw = null
        }
    }
}
