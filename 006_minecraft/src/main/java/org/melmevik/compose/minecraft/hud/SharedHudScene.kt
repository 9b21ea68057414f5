package org.melmevik.compose.minecraft.hud

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import java.util.IdentityHashMap
import net.minecraft.class_332
import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.host.ComposeOptions
import org.melmevik.compose.host.HostErrors
import org.melmevik.compose.minecraft.canvas.InlineCanvasSurface
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.minecraft.screen.ComposeSupport
import org.melmevik.compose.minecraft.screen.SceneHandle
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfilePhase

/** One Compose scene shared by every Compose HUD layer of the same [ComposeOptions]. */
internal class SharedHudScene private constructor(options: ComposeOptions) :
    HudSceneBase(
        if (options === ComposeOptions.Default) "hud/@shared"
        else "hud/@shared/${options::class.java.name}",
        options,
    ) {

    /** Draw order; `seq` breaks ties so layers sharing an `order` keep a fixed stack. */
    private val slotOrder = compareBy<HudSlot>({ it.order }, { it.seq })
    private val slots = mutableStateListOf<HudSlot>()
    /** Mounted slots only (not yet detached), so the per-frame passes never walk unmounted ones. */
    private val attachedSlots = ArrayList<HudSlot>()
    /**
     * Recomputed every tick in syncSlots from shown layers that accept input.
     */
    private var inputWanted = false

    /** Counted up at the end of every frame. */
    private var frame = 0L
    /**
     * Starts below any frame so the very first draw call advances the scene.
     */
    private var advancedFrame = -1L
    private var advanced = false

    /** Set after a failure; admissions are then spaced out until the scene stays healthy. */
    private var recovering = false
    /** The slot on trial and when it was admitted. */
    private var lastAdmitted: HudSlot? = null
    private var lastAdmittedAt = 0L

    /** The slot whose gate is currently raised. */
    private var raised: HudSlot? = null

    // ---- Per-frame paint-run state ----

    private var lastCall: HudSlot? = null
    private var run: List<HudSlot> = emptyList()
    private var runNext = 0
    /** Result of the current run, returned to the calls it covers. */
    private var runResult = false
    /** See [collectRun]: a per-collect token marks membership without a per-frame reset pass. */
    private var collectToken = 0L

    init {
        // After every frame, whether or not this scene ticked: a group the handler no longer
        // calls must still notice it produced nothing.
        HostEvents.onFrameEnd {
            frame++
            if (attachedSlots.isEmpty()) return@onFrameEnd
            // Frame is bumped before this check, so this holds once no draw call has advanced the
            // scene for two whole frames. For example, last advanced at 10 with frame now 13 gives
            // 10 < 11. Even then, only slots idle past IDLE_DETACH_NANOS are dropped.
            if (advancedFrame < frame - 2) {
                detachIdle(System.nanoTime())
            }
        }
    }

    /** Walks backwards because [detach] removes from [attachedSlots]. */
    private fun detachIdle(now: Long) {
        for (i in attachedSlots.indices.reversed()) {
            // Guards the index in case detaching shrank the list.
            val slot = attachedSlots.getOrNull(i) ?: continue
            if (now - slot.calledAt > IDLE_DETACH_NANOS) detach(slot)
        }
    }

    override val routesInput: Boolean get() = inputWanted
    override val acceptsPointer: Boolean get() = inputWanted

    /**
     * Draws [slot]'s layer. The first call of a run paints every slot chained behind it; the
     * following calls of that run skip the paint and return the run's result.
     */
    fun draw(slot: HudSlot, graphics: class_332): Boolean {
        attach(slot)
        slot.requestedFrame = frame
        if (advancedFrame != frame) {
            advancedFrame = frame
            startFrame()
            advanced = advance()
        }
        if (!advanced) return false

        val prev = lastCall
        // Consecutive means no other GUI drawing landed since the previous slot's call, so both
        // can share one paint.
        val consecutive = prev != null && prev !== slot && untouched(graphics)
        // The learned link only takes effect next frame, when startFrame copies it into runNext.
        if (consecutive) prev.learnedNext = slot
        lastCall = slot
        when {
            // This call is the next member of the run already painted, so it only advances the
            // cursor.
            consecutive && runNext < run.size && run[runNext] === slot -> {
                runNext++
                return runResult
            }
            // Already painted this frame as part of an earlier run.
            slot.paintedFrame == frame -> return runResult
        }

        // Without an open scene handle nothing is drawn.
        val handle = handle ?: return false
        return try {
            collectRun(slot)
            val members = slot.run
            val surface = slot.surface(frame)
            // A run whose membership changed must repaint even if no member is dirty.
            var dirty = slot.runChanged()
            for (member in members) {
                if (member.dirty) dirty = true
                member.painting = true
            }
            val drawn = try {
                val profile = profile()
                if (profile == null) surface.draw(graphics, dirty, paintScene)
                else {
                    val previous = FrameProfiler.enter(profile)
                    profile.begin(ProfilePhase.Record)
                    try {
                        surface.draw(graphics, dirty, paintScene)
                    } finally {
                        profile.end()
                        FrameProfiler.exit(previous)
                    }
                }
            } finally {
                // Cleared in finally so a throwing draw leaves no member marked as painting.
                for (member in members) member.painting = false
            }
            // The run is recorded as a unit through its head.
            slot.recorded(drawn)
            if (drawn) {
                for (member in members) {
                    member.dirty = false
                    member.paintedFrame = frame
                }
                lastDrawn = System.nanoTime()
            }
            // Run aliases the head's member list; the head is index 0, so the cursor starts at 1.
            run = slot.run
            runNext = 1
            runResult = drawn
            // Marked after painting so the next call can tell whether anything else drew in
            // between.
            mark(graphics)
            // Errors the scene captured during drawing surface here and go to fail like a thrown
            // one.
            handle.rethrow()
            drawn
        } catch (t: Throwable) {
            // Any failure, including a rethrown one, tears down the whole shared scene.
            fail(t)
            false
        }
    }

    /** Helpers around [GuiDrawMarker]. */
    private fun untouched(graphics: class_332): Boolean = GuiDrawMarker.unchanged(graphics)
    private fun mark(graphics: class_332) { GuiDrawMarker.take(graphics) }
    private fun clearMark() { GuiDrawMarker.clear() }

    // ---- HudSceneBase abstracts ----

    override fun collectLayers(into: MutableList<HudLayer>) {
        // Hidden slots stay mounted but are left out of the layers.
        for (slot in attachedSlots) if (slot.shown) into.add(slot.layer)
    }

    override fun claims(layer: HudLayer, position: Offset): Boolean {
        val slot = layer.slot
        // A hit also raises the slot's gate, so the pointer goes to that layer.
        if (!slot.attached || !slot.shown || !slot.gate.hits(position)) return false
        raise(slot)
        return true
    }

    private fun raise(slot: HudSlot?) {
        if (raised === slot) return
        // The old gate is lowered before the new one is raised, so at most one gate is up.
        raised?.gate?.raised = false
        slot?.gate?.raised = true
        raised = slot
        // Recompose now rather than whenever some other mutation happens to land.
        Snapshot.sendApplyNotifications()
    }

    /** Unmounts [slot] from the shared scene; the scene is released once no slot is left. */
    fun detach(slot: HudSlot) {
        // Detaching twice is a no-op.
        if (!slot.attached) return
        slot.attached = false
        slot.shown = false
        if (raised === slot) raise(null)
        slots.remove(slot)
        attachedSlots.remove(slot)
        slot.closeSurface()
        dirty = true
        // The scene is released once the last slot leaves, and a later attach reopens it.
        if (slots.isEmpty()) releaseScene()
    }

    // ---- Recovery: admit one layer at a time ----

    /**
     * Whether [slot] may mount now. While recovering, admissions are spaced
     * [ADMIT_SPACING_NANOS] apart so one layer at a time is on trial.
     */
    fun admit(slot: HudSlot): Boolean {
        // An already mounted slot is never throttled.
        if (slot.attached) return true
        // A slot that was exiled before puts the scene into recovery on its own.
        if (slot.exiles > 0) recovering = true
        if (!recovering) return true
        val now = System.nanoTime()
        val trial = lastAdmitted
        // One admission per ADMIT_SPACING_NANOS. After an admission at t, a request at t + 0.4 s
        // is refused and one at t + 1 s passes.
        if (trial != null && now - lastAdmittedAt < ADMIT_SPACING_NANOS) return false
        lastAdmitted = slot
        lastAdmittedAt = now
        return true
    }

    private fun attach(slot: HudSlot) {
        if (slot.attached) return
        slot.attached = true
        slots.add(slot)
        attachedSlots.add(slot)
        dirty = true
    }

    /**
     * Same flow as draw, with the draw-marker checks and the paint passed in.
     */
    private fun drawSlot(
        slot: HudSlot,
        untouched: () -> Boolean,
        mark: () -> Unit,
        paint: (InlineCanvasSurface, Boolean, (PolyCanvas) -> Unit) -> Boolean,
    ): Boolean {
        attach(slot)
        slot.requestedFrame = frame
        if (advancedFrame != frame) {
            advancedFrame = frame
            startFrame()
            advanced = advance()
        }
        if (!advanced) return false

        val prev = lastCall
        // The caller's untouched check plays the role of the draw marker.
        val consecutive = prev != null && prev !== slot && untouched()
        if (consecutive) prev.learnedNext = slot
        lastCall = slot
        when {
            consecutive && runNext < run.size && run[runNext] === slot -> {
                runNext++
                return runResult
            }
            slot.paintedFrame == frame -> return runResult
        }

        val handle = handle ?: return false
        val drawn = try {
            collectRun(slot)
            val members = slot.run
            val surface = slot.surface(frame)
            var dirty = slot.runChanged()
            for (member in members) {
                if (member.dirty) dirty = true
                member.painting = true
            }
            val drawn = try {
                val profile = profile()
                if (profile == null) paint(surface, dirty, paintScene)
                else {
                    val previous = FrameProfiler.enter(profile)
                    profile.begin(ProfilePhase.Record)
                    try {
                        paint(surface, dirty, paintScene)
                    } finally {
                        profile.end()
                        FrameProfiler.exit(previous)
                    }
                }
            } finally {
                for (member in members) member.painting = false
            }
            // The run is recorded as a unit through its head.
            slot.recorded(drawn)
            if (drawn) {
                for (member in members) {
                    member.dirty = false
                    member.paintedFrame = frame
                }
                lastDrawn = System.nanoTime()
            }
            run = slot.run
            runNext = 1
            runResult = drawn
            mark()
            handle.rethrow()
            drawn
        } catch (t: Throwable) {
            fail(t)
            false
        }
        return drawn
    }

    /** Paints [head] and the run collected behind it in one [paint] call. */
    private fun paintRun(
        head: HudSlot,
        paint: (InlineCanvasSurface, Boolean, (PolyCanvas) -> Unit) -> Boolean,
    ): Boolean {
        collectRun(head)
        val members = head.run
        val surface = head.surface(frame)
        var dirty = head.runChanged()
        for (member in members) {
            if (member.dirty) dirty = true
            member.painting = true
        }
        val drawn = try {
            val profile = profile()
            if (profile == null) paint(surface, dirty, paintScene)
            else {
                val previous = FrameProfiler.enter(profile)
                profile.begin(ProfilePhase.Record)
                try {
                    paint(surface, dirty, paintScene)
                } finally {
                    profile.end()
                    FrameProfiler.exit(previous)
                }
            }
        } finally {
            for (member in members) member.painting = false
        }
        head.recorded(drawn)
        if (drawn) {
            for (member in members) {
                member.dirty = false
                member.paintedFrame = frame
            }
            lastDrawn = System.nanoTime()
        }
        return drawn
    }

    private fun collectRun(head: HudSlot) {
        val members = head.run
        members.clear()
        // A fresh token per collect marks membership. A learned cycle such as A→B→A therefore
        // stops at the head without clearing collectedBy on every slot.
        val token = ++collectToken
        head.collectedBy = token
        members.add(head)
        var next = head.runNext
        // Follow the learned chain, skipping detached, already painted and already collected slots.
        while (next != null && members.size < MAX_RUN &&
            next.attached && next.paintedFrame != frame && next.collectedBy != token
        ) {
            next.collectedBy = token
            members.add(next)
            next = next.runNext
        }
    }

    private fun startFrame() {
        lastCall = null
        run = emptyList()
        runNext = 0
        clearMark()
        for (slot in attachedSlots) {
            // This frame follows the chain learned last frame, and the chain is relearned from
            // scratch. A changed draw order therefore takes one frame to be picked up.
            slot.runNext = slot.learnedNext
            slot.learnedNext = null
            slot.releaseIdleSurface(frame)
        }
    }

    /** Runs once per frame before any group call, so compositions already reflect this tick. */
    private fun advance(): Boolean {
        val w = McWindow.windowWidth()
        val h = McWindow.windowHeight()
        // A zero-sized window skips the whole frame, and every draw call returns false.
        if (w <= 0 || h <= 0) return false
        val handle = ensureScene() ?: return false
        val ticked = try {
            val scene = handle.scene
            val base = hudBaseDensity()
            if (handle.resize(w, h, base)) dirty = true

            val now = System.nanoTime()
            prepareSlots(base, now)
            text.updateContainerSize(w, h, base)
            lastDrawn = now

            // Routing also needs HudPointer to allow input this frame.
            val routing = routesInput && HudPointer.inputAllowedThisFrame()
            // Keys held while routing are released when routing stops, so none stay pressed.
            if (wasRouting && !routing) HudInput.releaseHeldKeys(this)
            wasRouting = routing
            pointer.route(scene, routing, base)
            // Drop focus once input stops routing to the HUD.
            if (!routing && text.sessions > 0) scene.focusManager.releaseFocus()
            text.density = base
            text.sync(routing)
            // Viewport over window width, for example 2880 / 1440 = 2.0. The floor keeps it above
            // zero.
            val ratio = (McWindow.viewportWidth() / w.toFloat()).coerceAtLeast(0.01f)
            if (ratio != appliedRatio) { appliedRatio = ratio; dirty = true }

            if (dirty || frames.hasWork(handle.recomposer, scene)) {
                frames.advance(handle.recomposer, scene, now, profile())
            }
            handle.rethrow()
            handle
        } catch (t: Throwable) {
            fail(t)
            null
        }
        // The tick threw: nothing is stamped on it.
        if (ticked == null) return false
        // The tick finished: a scene-wide change repaints every attached slot.
        if (dirty) {
            dirty = false
            // A scene-wide change becomes a per-slot flag, so each run's head repaints.
            for (slot in attachedSlots) slot.dirty = true
        }
        afterFrame(lastDrawn)
        return true
    }

    /** Viewport density, then slot flags: presence, density and z order, in one pass. */
    private fun prepareSlots(base: Float, now: Long) {
        if (syncSlots(base, now)) dirty = true
        // Flag changes are published now so this tick's recomposition sees them.
        if (dirty) Snapshot.sendApplyNotifications()
    }

    /** Called once the whole tick has completed. */
    override fun afterFrame(now: Long) {
        super.afterFrame(now)
        // Healthy long enough: stop queuing admissions.
        if (recovering && now - builtAt > 30_000_000_000L && now - lastAdmittedAt > 30_000_000_000L) {
            recovering = false
            lastAdmitted = null
        }
    }

    private fun syncSlots(base: Float, now: Long): Boolean {
        var changed = false
        var wantsInput = false
        var stale: ArrayList<HudSlot>? = null
        // A slot counts as shown while it was requested this frame or the previous one.
        val previous = frame - 1
        for (slot in attachedSlots) {
            val layer = slot.layer
            // A slot requested at frame 6 still counts as shown during frame 7. This bridges the
            // slot whose call comes after the tick.
            val shown = layer.visible && slot.requestedFrame >= previous
            if (slot.shown != shown) {
                slot.shown = shown
                changed = true
            }
            // Slots not called for a while are detached after the pass.
            if (now - slot.calledAt > IDLE_DETACH_NANOS) (stale ?: ArrayList<HudSlot>().also { stale = it }).add(slot)
            val density = base * layer.scaleFactor
            if (slot.density != density) { slot.density = density; changed = true }
            if (slot.order != layer.order) { slot.order = layer.order; changed = true }
            // Only shown layers resume their tick activity.
            if (shown) slot.tickActivity.resume()
            if (shown && layer.acceptsInput) wantsInput = true
        }
        inputWanted = wantsInput
        // Detaching changes attachedSlots, so it runs after the loop.
        stale?.forEach {
            LOGGER.debug("HUD layer '{}' was not drawn for a while; its composition was released", it.layer.id)
            detach(it)
            changed = true
        }
        return changed
    }

    override fun ensureScene(): SceneHandle? {
        handle?.let { return it }
        if (!ComposeSupport.isAvailable()) return null
        // Slots sort through sortedWith per recomposition.
        return openScene {
            // The wheel's composition locals for every layer.
            val wheel = pointer.wheel.provided()
            CompositionLocalProvider(*wheel) {
                // Keyed by slot, so each layer keeps its composition state when the order changes.
                for (slot in slots.sortedWith(slotOrder)) key(slot) { slot.host() }
            }
        }
    }

    override fun fail(cause: Throwable) {
        val now = System.nanoTime()
        // Broke while recovering soon after a fresh member joined: that member is the suspect.
        val trial = lastAdmitted
        // A failure counts against the trial slot only within 5 s of its admission.
        val suspect = if (recovering && trial != null && trial.attached &&
            now - lastAdmittedAt < SUSPECT_NANOS) trial else null
        val until = if (suspect != null) {
            suspect.exiles++
            // Exponential probation for repeat offenders.
            val backoff = 30_000_000_000L shl (suspect.exiles - 1).coerceIn(0, MAX_PROBATION_SHIFT)
            suspect.probationUntil = now + backoff
            HostErrors.error(
                "Compose HUD layer '${suspect.layer.id}' (${suspect.layer.ownerName}) broke the shared HUD scene; it runs in its own scene for a while",
                cause, LOGGER,
            )
            // With a suspect found, the other slots are held back for only 1 s.
            now + 1_000_000_000L
        } else {
            failures++
            // Backoff grows with every failure of the whole scene.
            val backoff = 5_000_000_000L shl (failures - 1).coerceIn(0, MAX_PROBATION_SHIFT)
            HostErrors.error(
                "The shared Compose HUD scene failed; its layers run in their own scenes and rejoin one at a time. Layers: " +
                    slots.joinToString { "'${it.layer.id}' (${it.layer.ownerName})" },
                cause, LOGGER,
            )
            now + backoff
        }
        recovering = true
        lastAdmitted = null
        raise(null)
        // Slots are unmounted directly instead of through detach, so releaseScene runs exactly
        // once below.
        for (slot in slots.toList()) {
            // The convicted slot keeps its own probation; everyone else gets this one.
            if (slot !== suspect) slot.probationUntil = until
            slot.attached = false
            slot.shown = false
            slot.closeSurface()
        }
        slots.clear()
        attachedSlots.clear()
        releaseScene()
    }

    override fun releaseScene() {
        inputWanted = false
        super.releaseScene()
    }

    companion object {
        /** Largest backoff shift for repeated failures. */
        private const val MAX_PROBATION_SHIFT = 4
        private const val REJOIN_NANOS = 5_000_000_000L
        /** Spacing of trial admissions while recovering. */
        private const val ADMIT_SPACING_NANOS = 1_000_000_000L
        /** How long a fresh member stays a suspect after joining. */
        private const val SUSPECT_NANOS = 5_000_000_000L
        /** Slots not called for this long are detached. */
        private const val IDLE_DETACH_NANOS = 10_000_000_000L
        /** A group paints this many slots in one call at most, however many were learned. */
        private const val MAX_RUN = 256

        private val scenes = IdentityHashMap<ComposeOptions, SharedHudScene>()
        /**
         * Options are matched by identity, so two equal but distinct instances get separate
         * scenes.
         */
        fun of(options: ComposeOptions) = scenes.getOrPut(options) { SharedHudScene(options) }
    }
}
