/*
 * Keeps item icons in shared offscreen atlas pages, one page per rounded pixel size, and hands
 * callers IconEntry handles that sample their own cell. open registers a handle, and drawing it
 * reports the drawn size, which picks a page size and marks the topology dirty. The before-UI and
 * before-extract hooks call renderAll, which reassigns slots, redraws changed cells and bumps
 * revision states so observers redraw. Each client tick checks for world changes, viewport
 * resizes, delayed shrinks and decoration changes. The lock guards active, atlases, failedVariants
 * and entry placement, and contentGeneration tells atlasTargets when to rebuild its cached list.
 */
package org.melmevik.compose.minecraft.mc

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot

import com.mojang.blaze3d.systems.RenderSystem

import java.util.ArrayDeque
import java.util.LinkedHashSet

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sqrt

import net.minecraft.class_11228
import net.minecraft.class_11245
import net.minecraft.class_11246
import net.minecraft.class_11540
import net.minecraft.class_1799
import net.minecraft.class_276
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_758
import net.minecraft.class_8030
import net.minecraft.class_811
import net.minecraft.class_9334

import org.joml.Matrix3x2f
import org.melmevik.compose.minecraft.compat.GnetumCompat
import org.melmevik.compose.minecraft.compat.GnetumOffscreenState
import org.melmevik.compose.minecraft.mixin.render.GameRendererAccessor
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.minecraft.preview.McFrameHooks
import org.melmevik.compose.minecraft.render.GuiTargetRedirect
import org.melmevik.compose.minecraft.render.OffscreenTarget
import org.melmevik.compose.minecraft.render.TextureRenderer
import org.melmevik.compose.minecraft.render.blaze.BlazeRenderer
import org.melmevik.compose.minecraft.render.blaze.ItemGlint
import org.melmevik.compose.minecraft.render.gl.GlRenderer
import org.melmevik.compose.render.RenderContext
import org.slf4j.LoggerFactory

/**
 * Renders item stacks into shared offscreen atlas pages and hands out icon
 * handles that draw from them.
 */
internal object McItemAtlas {
    private val LOG = LoggerFactory.getLogger("PolyCompose/ItemIcons")
    /**
     * Slots are laid out in GUI units of this size; place and clearCells scale them to real pixels
     * by iconSizePx / CELL_SIZE.
     */
    private const val CELL_SIZE = 16
    /**
     * One second in nanoseconds, used as the refresh period for special entries and, through
     * SHRINK_DELAY_NS, as the shrink delay.
     */
    private const val SPECIAL_REFRESH_NS = 1_000_000_000L
    /**
     * Upper bound on any requested page size; pageSizeFor, pageFor, setRenderSizePx and
     * setBaseSize all clamp to it.
     */
    private const val MAX_CELL_PX = 512
    /**
     * Caps failedVariants; when full, markFailed drops the oldest stored copy before adding a new
     * one.
     */
    private const val MAX_FAILED_VARIANTS = 256

    // Page sizes are rounded up to this step so small resizes share a page.
    private const val PAGE_STEP_PX = CELL_SIZE

    // How long a smaller drawn size must persist before the icon moves to a
    // smaller page.
    private const val SHRINK_DELAY_NS = SPECIAL_REFRESH_NS

    /**
     * Rounds up to the next multiple of PAGE_STEP_PX, then clamps: 17 gives 32, 32 stays 32, 600
     * gives 512. Zero gives 0, so callers clamp to at least 1 first.
     */
    private fun pageSizeFor(size: Int): Int =
        ((size + PAGE_STEP_PX - 1) / PAGE_STEP_PX * PAGE_STEP_PX).coerceAtMost(MAX_CELL_PX)

    /**
     * Guards active, atlases, failedVariants and the placement fields of entries; ticks, render
     * passes and handle calls take it before touching them.
     */
    private val lock = Any()
    /**
     * Pages keyed by requested render size in pixels, so every entry asking for the same rounded
     * size shares one page.
     */
    private val atlases = HashMap<Int, AtlasState>()
    /**
     * Open handles in insertion order; close removes them, and reconcileTopology frees the slots
     * of any entry no longer here.
     */
    private val active = LinkedHashSet<IconEntry>()
    /**
     * Cached result of atlasTargets, refilled only when pageTargetsGeneration lags behind
     * contentGeneration.
     */
    private val pageTargets = ArrayList<class_276>()

    /**
     * Set whenever membership or a requested size changes; reconcileTopology clears it after
     * reassigning slots. It starts true so the first pass runs.
     */
    @Volatile private var topologyDirty = true
    /**
     * Set when a whole render pass throws; renderAll then does nothing until recover clears it on
     * a world change, resize or resource reload.
     */
    @Volatile private var renderingFailed = false
    /**
     * Copies of stacks whose icon failed; a newly placed entry whose stack matches one per
     * sameVariant starts out failed and stays blank.
     */
    private val failedVariants = ArrayList<class_1799>()
    /**
     * Entries whose placement or foil changed during a render pass; renderAll bumps their
     * revisions only after every page has rendered.
     */
    private val pendingInvalidations = ArrayList<IconEntry>()
    /**
     * Reused list for entries whose decoration key changed during onTick; emptied at the end of
     * each tick.
     */
    private val tickInvalidations = ArrayList<IconEntry>()
    /**
     * Starts at -1 so it cannot match contentGeneration, making the first atlasTargets call fill
     * the cache.
     */
    private var pageTargetsGeneration = -1
    /**
     * Advanced once per onTick; resolvedTick, cleanTick and animatedTick compare against it so
     * per-entry work happens at most once per tick.
     */
    private var clientTick = 0
    /**
     * World seen on the previous tick, compared by reference in onTick.
     */
    private var lastLevel: Any? = null
    private var lastViewportW = 0
    private var lastViewportH = 0
    /**
     * Subscriptions made by ensureHooks; a non-null value means registered, and releaseHooks
     * closes and nulls all of them once no handle remains.
     */
    private var frameHook: AutoCloseable? = null
    private var extractHook: AutoCloseable? = null
    private var tickHook: AutoCloseable? = null
    private var reloadHook: AutoCloseable? = null
    /**
     * Never reset, so requestAvailability runs its body only once.
     */
    private var initializationStarted = false

    // Bumped whenever a page target is created, replaced, disposed, or
    // receives new pixels.
    var contentGeneration = 0
        private set

    /** Whether item icons can be drawn; observable from composition. */
    val available: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Holds a message until markAvailable sets it to null.
     */
    @Volatile
    var unavailableReason: String? = "Item icons start when the first icon is shown"
        private set

    /**
     * Returns every page that currently has a target. The same list object is cleared and refilled
     * on later calls after a content change, so callers should not keep it across frames.
     */
    fun atlasTargets(): List<class_276> {
        if (pageTargetsGeneration != contentGeneration) {
            pageTargets.clear()
            atlases.values.forEach { page ->
                page.offscreenTarget.target?.let(pageTargets::add)
            }
            pageTargetsGeneration = contentGeneration
        }
        return pageTargets
    }

    /**
     * Compares by reference, so only the exact target objects of current pages match.
     */
    fun isAtlas(target: class_276): Boolean = atlasTargets().any { it === target }

    /**
     * A new handle has requestedSizePx 0, and reconcileTopology places only entries with a
     * positive size, so it gets no page until draw or setBaseSize sets one; those calls also start
     * the hooks.
     */
    fun open(stack: class_1799): McItemIconHandle =
        IconEntry(stack).also {
            synchronized(lock) {
                active.add(it)
                topologyDirty = true
            }
            requestAvailability()
        }

    /**
     * Converts a logical size to device pixels through the context's scale before rounding.
     */
    private fun renderPx(
        ctx: RenderContext,
        size: Float,
    ): Int = renderPx(size * ctx.deviceScale())

    /**
     * Dispatches on the concrete renderer type; any other renderer draws no glint, leaving only
     * the plain icon.
     */
    private fun drawGlint(
        renderer: Any,
        target: class_276,
        cells: Int,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        u0: Float,
        v0: Float,
        u1: Float,
        v1: Float,
        alpha: Float,
    ) {
        when (renderer) {
            is GlRenderer -> renderer.itemGlint(target, cells, x, y, w, h, u0, v0, u1, v1, alpha)
            is BlazeRenderer -> renderer.itemGlint(target, cells, x, y, w, h, u0, v0, u1, v1, alpha)
            else -> Unit
        }
    }

    /**
     * When false, resolveIconState bakes the stack as it is and draw adds no glint pass.
     */
    private fun glintOverlay(): Boolean = ItemGlint.usable

    /**
     * Sets field_49641 to false on the copy returned by method_7972, leaving the caller's stack as
     * it was; resolveIconState bakes this copy only when a separate glint overlay will be drawn.
     */
    private fun withoutFoil(stack: class_1799): class_1799 {
        val copy = stack.method_7972()
        copy.method_57379(class_9334.field_49641, false)
        return copy
    }

    /**
     * Subtracts 0.01 before rounding up so float noise just above a whole number adds no pixel:
     * 32.004 gives 32, 32.5 gives 33, and anything below 1 becomes 1.
     */
    private fun renderPx(devicePx: Float): Int =
        ceil(devicePx - 0.01f).toInt().coerceAtLeast(1)

    /**
     * Registers each hook only if absent, so repeated size changes never stack subscriptions.
     * lastLevel is captured here so the first tick after registering does not see a world change.
     */
    private fun ensureHooks() {
        if (frameHook == null) frameHook = McFrameHooks.beforeUi(::renderAll)
        if (extractHook == null) extractHook = McFrameHooks.beforeExtract(::renderAll)
        if (tickHook == null) {
            lastLevel = class_310.method_1551().field_1687
            tickHook = HostEvents.onClientTick(::onTick)
        }
        if (reloadHook == null) reloadHook = HostEvents.onResourcesReloaded(::clearCaches)
    }

    /**
     * Closes every hook and forgets the world, so the next ensureHooks starts from scratch.
     */
    private fun releaseHooks() {
        frameHook?.close()
        frameHook = null
        extractHook?.close()
        extractHook = null
        tickHook?.close()
        tickHook = null
        reloadHook?.close()
        reloadHook = null
        lastLevel = null
    }

    /**
     * Runs markAvailable at most once; later calls return at once.
     */
    fun requestAvailability() {
        if (initializationStarted) return
        initializationStarted = true
        markAvailable()
    }

    /**
     * Writes inside a mutable snapshot so composition reading available picks up the change.
     */
    private fun markAvailable() {
        unavailableReason = null
        Snapshot.withMutableSnapshot { available.value = true }
    }

    /**
     * Runs once per client tick. A world change clears all pages and a viewport resize retries
     * failures; animated entries finish delayed shrinks; entries whose decoration key changed get
     * their revisions bumped.
     */
    private fun onTick() {
        clientTick++
        val mc = class_310.method_1551()
        val level = mc.field_1687
        // Compare identity, not just nullity, so switching to another world
        // also clears the caches.
        if (level !== lastLevel) {
            // Entering a world after none clears caches only if pages already exist; leaving a
            // world clears nothing.
            val hadLevel = lastLevel != null
            lastLevel = level
            if (level != null && (hadLevel || atlases.isNotEmpty())) clearCaches()
        }
        // Makes icons available once a world exists, even if no icon asked for it.
        if (level != null && !available.value) markAvailable()
        val w = McWindow.viewportWidth()
        val h = McWindow.viewportHeight()
        if (w != lastViewportW || h != lastViewportH) {
            lastViewportW = w
            lastViewportH = h
            // A resize clears failure state and retries failed entries; the pages themselves are
            // kept.
            recover()
        }
        // Reuses the shared list; the finally block below empties it even if invalidation throws.
        val changed = tickInvalidations
        val now = System.nanoTime()
        synchronized(lock) {
            val entries = active.iterator()
            while (entries.hasNext()) {
                val entry = entries.next()
                val shrinkSince = entry.shrinkSinceNs
                // Animated entries drawn live skip drawnAt, so a shrink they started before going
                // live is finished here once the delay has passed.
                if (
                    entry.animated &&
                    shrinkSince != 0L &&
                    now - shrinkSince >= SHRINK_DELAY_NS
                ) {
                    entry.shrinkSinceNs = 0L
                    entry.setRenderSizePx(entry.shrinkTargetPx)
                }
                // Entries with decorations turned off keep their stored key unchanged.
                if (!entry.decorations) continue
                val key = McItemDecorations.key(entry.stack)
                if (key != entry.decorationKey) {
                    // Long.MIN_VALUE marks a key never read; the first read only records it, so a
                    // new or updated entry is not invalidated just for getting its key.
                    val first = entry.decorationKey == Long.MIN_VALUE
                    entry.decorationKey = key
                    if (!first) changed += entry
                }
            }
        }
        try {
            invalidateEntries(changed)
        } finally {
            changed.clear()
        }
    }

    /**
     * Drops every page, handing renderer closing to the client's queue instead of closing inline,
     * then retries failures.
     */
    private fun clearCaches() {
        synchronized(lock) { destroyAtlases(queueRendererDisposal = true) }
        recover()
    }

    /**
     * Clears the global failure flag and remembered variants, and resets each failed active entry
     * so its model is resolved again. Revisions are bumped only for retried entries, and only when
     * something had failed.
     */
    private fun recover() {
        var changed = renderingFailed
        renderingFailed = false
        val retry = ArrayList<IconEntry>()
        synchronized(lock) {
            if (failedVariants.isNotEmpty()) changed = true
            failedVariants.clear()
            active.forEach { entry ->
                if (entry.failed) {
                    changed = true
                    entry.failed = false
                    entry.failedStack = null
                    entry.identityInitialized = false
                    // Forces the page's next renderAtlas to visit its entries instead of skipping
                    // it as already clean this tick.
                    entry.atlas?.cleanTick = -1
                    retry += entry
                }
            }
        }
        if (changed) invalidateEntries(retry)
    }

    /**
     * Variant equality as decided by class_1799.method_31577; failedVariants lookups and update
     * rely on it to decide whether a failure carries over.
     */
    private fun sameVariant(
        a: class_1799,
        b: class_1799,
    ): Boolean = class_1799.method_31577(a, b)

    private fun findFailedVariant(stack: class_1799): class_1799? =
        failedVariants.firstOrNull { sameVariant(it, stack) }

    /**
     * Marks the entry failed and links it to a stored copy of its stack, reusing a matching copy
     * if one exists. Only the first failure of a variant is logged, so the same broken item in
     * many slots warns once.
     */
    private fun markFailed(
        entry: IconEntry,
        stage: String,
        throwable: Throwable,
    ) {
        val stack = entry.stack
        var firstFailure = false
        synchronized(lock) {
            entry.failed = true
            val known = findFailedVariant(stack)
            val stored = known ?: stack.method_7972().also { copy ->
                if (failedVariants.size >= MAX_FAILED_VARIANTS) failedVariants.removeAt(0)
                failedVariants += copy
            }
            entry.failedStack = stored
            firstFailure = known == null
        }
        if (firstFailure) {
            LOG.warn(
                "Item icon for {} failed while {}, it stays blank until the next world change, resize or resource reload",
                stack.method_7909(),
                stage,
                throwable,
            )
        }
    }

    /**
     * Called with the lock held, from update and close. Clears the entry's failure and forgets the
     * stored copy unless another active entry still links to that same copy.
     */
    private fun releaseFailure(entry: IconEntry) {
        val failedStack = entry.failedStack ?: return
        entry.failedStack = null
        entry.failed = false
        // Drop the remembered variant once no other active entry refers to it.
        val none = active.none { other -> other !== entry && other.failedStack === failedStack }
        if (none) failedVariants.removeAll { it === failedStack }
    }

    /**
     * Called from the before-UI and before-extract hooks. The order matters: topology first so
     * pages have layouts and members, then every page renders, then revisions are bumped so
     * observers redraw against filled targets. Any throw sets renderingFailed and drops all pages.
     */
    fun renderAll() {
        if (!available.value || renderingFailed) return
        try {
            reconcileTopology()
            atlases.values.forEach(::renderAtlas)
            invalidateEntries(pendingInvalidations)
        } catch (throwable: Throwable) {
            renderingFailed = true
            destroyAtlases()
            LOG.warn("Failed to render item icons", throwable)
        } finally {
            // Emptied even after a failure, so stale entries are not invalidated on a later pass.
            pendingInvalidations.clear()
        }
    }

    /**
     * Returns the page only when its target exists and has been filled. If the target vanished
     * while the page still has members, the page is flagged for rebuild with its current layout
     * and null is returned, so draw draws nothing this frame.
     */
    private fun readyAtlas(entry: IconEntry): AtlasState? =
        synchronized(lock) {
            val state = entry.atlas
            if (state?.offscreenTarget?.target == null) {
                if (state?.entries?.isNotEmpty() == true) resetAtlas(state, state.layout)
                null
            } else {
                state.takeIf { it.readyForSampling }
            }
        }

    /**
     * Returns true when cells were drawn. A page is skipped if it was already checked this tick,
     * needs no rebuild and still has a target. Otherwise it makes sure a square target of
     * atlasSizePx exists, gathers changed entries, clears the whole target or just their cells,
     * renders them and publishes placements.
     */
    private fun renderAtlas(atlasState: AtlasState): Boolean {
        val layout = atlasState.layout ?: return false
        if (atlasState.entries.isEmpty()) return false
        if (
            atlasState.cleanTick == clientTick &&
            !atlasState.rebuild &&
            atlasState.offscreenTarget.target != null
        ) {
            return false
        }
        val offscreenTarget = atlasState.offscreenTarget
        val previousTarget = offscreenTarget.target
        // A target that cannot be created throws, which renderAll turns into a global failure.
        check(offscreenTarget.resolve(layout.atlasSizePx, layout.atlasSizePx) && offscreenTarget.target != null) {
            "Failed to create a ${layout.iconSizePx}px item icon atlas"
        }
        val target = checkNotNull(offscreenTarget.target)
        // GUI space spans iconsPerSide cells of CELL_SIZE units; with 4 cells per side that is 64
        // units over a target of 4 * iconSizePx pixels.
        val guiSize = layout.iconsPerSide * CELL_SIZE
        val targetChanged = target !== previousTarget
        if (targetChanged) {
            // A new target holds no pixels yet; stop sampling until it is filled.
            atlasState.readyForSampling = false
            contentGeneration++
        }
        val changed = atlasState.changed
        changed.clear()
        // A new target or a flagged rebuild redraws every entry, not only the changed ones.
        val rebuild = targetChanged || atlasState.rebuild
        val now = System.nanoTime()
        // Animated entries not drawn live are redrawn at most once per tick.
        val animatedDue = atlasState.animatedTick != clientTick
        for (entry in atlasState.entries) {
            if (entry.failed) continue
            var resolvedChanged = false
            // Resolve the model again at most once per client tick.
            if (rebuild || !entry.identityInitialized || variantChanged(entry) || entry.resolvedTick != clientTick) {
                try {
                    resolvedChanged = resolveIconState(entry)
                } catch (throwable: Throwable) {
                    markFailed(entry, "resolving its model", throwable)
                    // The failed entry still joins changed so its cell gets cleared, though it
                    // will not be drawn.
                    changed += entry
                    continue
                }
                entry.resolvedTick = clientTick
                markResolved(entry)
            }
            val specialRefresh = entry.special && now - entry.specialRefreshAtNs >= 0L
            if (resolvedChanged || (entry.animated && !entry.drawnLive && animatedDue) || rebuild || specialRefresh) {
                changed += entry
                if (entry.special) entry.specialRefreshAtNs = now + SPECIAL_REFRESH_NS
            }
        }
        // Both ticks are stamped even when nothing changed, so later calls in the same tick return
        // early.
        atlasState.animatedTick = clientTick
        atlasState.cleanTick = clientTick
        if (changed.isEmpty()) return false
        // A rebuild wipes the whole target, so per-cell clearing is skipped in the call below.
        if (rebuild) clearTarget(target)
        renderItemsIsolated(
            atlasState = atlasState,
            target = target,
            layout = layout,
            changed = changed,
            guiSize = guiSize,
            clearFirst = !rebuild,
        )
        // readyForSampling is set only after the cells are filled, so draw never samples a blank
        // new target.
        contentGeneration++
        atlasState.readyForSampling = true
        atlasState.rebuild = false
        // On a rebuild any entry may have moved or changed target, so all are checked; otherwise
        // only redrawn cells.
        publishPlacements(
            entries = if (rebuild) atlasState.entries else changed,
            target = target,
            layout = layout,
        )
        return true
    }

    /**
     * Reference comparison: a new stack object passed to update counts as a change even if its
     * content is equal.
     */
    private fun variantChanged(entry: IconEntry): Boolean = entry.resolvedStack !== entry.stack

    private fun markResolved(entry: IconEntry) {
        entry.resolvedStack = entry.stack
    }

    /**
     * Queues an entry for invalidation only when what its observers sample differs from what they
     * last saw: target object, layout, slot or failure state.
     */
    private fun publishPlacements(
        entries: List<IconEntry>,
        target: class_276,
        layout: AtlasLayout,
    ) {
        for (entry in entries) {
            // Observers must redraw when an icon moves or its target changes.
            if (
                entry.publishedTarget !== target ||
                entry.publishedLayout != layout ||
                entry.publishedSlot != entry.slot ||
                entry.publishedFailed != entry.failed
            ) {
                entry.publishedTarget = target
                entry.publishedLayout = layout
                entry.publishedSlot = entry.slot
                entry.publishedFailed = entry.failed
                pendingInvalidations += entry
            }
        }
    }

    /**
     * Bumps every entry's revision inside one mutable snapshot, so readers of revisionState see
     * all bumps together.
     */
    private fun invalidateEntries(entries: List<IconEntry>) {
        if (entries.isEmpty()) return
        Snapshot.withMutableSnapshot {
            entries.forEach { it.revisionState.intValue++ }
        }
    }

    /**
     * Resolves the entry's model into its resolution state while collecting model keys into the
     * scratch buffer, then compares them with the committed keys. On a difference the two buffers
     * are swapped, so no new lists are made, and a stable copy is taken. Returns true when keys,
     * animation or foil changed, which makes renderAtlas redraw the cell.
     */
    private fun resolveIconState(entry: IconEntry): Boolean {
        val stack = entry.stack
        val client = class_310.method_1551()
        val scratch = entry.scratchIdentity
        scratch.clear()
        val overlay = glintOverlay()
        // Foil is split off only when a separate glint overlay can draw it; the model is then
        // resolved from a copy without it.
        val foil = overlay && stack.method_7958()
        val baked = if (foil) withoutFoil(stack) else stack
        // Points both collection and the reported identity at the scratch list while resolving.
        entry.resolutionState.useIdentity(scratch.values)
        client
            .method_65386()
            .method_65598(
                entry.resolutionState,
                baked,
                class_811.field_4317,
                client.field_1687,
                client.field_1724,
                0,
            )
        val animated = entry.resolutionState.method_70948()
        val special = false
        val changed =
            !entry.identityInitialized ||
                !scratch.sameAs(entry.committedIdentity)
        if (changed) {
            val old = entry.committedIdentity
            entry.committedIdentity = scratch
            entry.scratchIdentity = old
            entry.stableIdentity = entry.committedIdentity.values.toList()
        }
        // From here on the state reports the immutable copy, not the scratch list that the next
        // resolve will clear.
        entry.resolutionState.freezeIdentity(entry.stableIdentity)
        entry.identityInitialized = true
        val animationChanged = entry.animated != animated
        val foilChanged = entry.foil != foil
        entry.animated = animated
        entry.foil = foil
        entry.special = special
        // Foil switching on or off changes whether draw adds a glint pass, so observers must
        // redraw even if the cell pixels stay the same.
        if (foilChanged) pendingInvalidations += entry
        return changed || animationChanged || foilChanged
    }

    /**
     * Draws all renderable entries in one batch; if that throws, clears their cells and retries
     * each alone, marking only those that throw again as failed. clearFirst is false after a
     * rebuild, because the whole target was just cleared.
     */
    private fun renderItemsIsolated(
        atlasState: AtlasState,
        target: class_276,
        layout: AtlasLayout,
        changed: List<IconEntry>,
        guiSize: Int,
        clearFirst: Boolean,
    ) {
        // Failed entries are not drawn, but their cells are still cleared.
        val renderable = if (changed.any { it.failed }) changed.filterNot { it.failed } else changed
        if (renderable.isEmpty()) {
            if (clearFirst) clearCells(target, changed, layout)
            return
        }
        if (clearFirst) clearCells(target, changed, layout)
        val result = runCatching { renderItems(atlasState, target, renderable, guiSize, guiSize) }
        if (result.isSuccess) return

        // Retry each entry alone so one failing item does not blank the others.
        clearCells(target, renderable, layout)
        renderable.forEach { entry ->
            val single = listOf(entry)
            try {
                renderItems(atlasState, target, single, guiSize, guiSize)
            } catch (throwable: Throwable) {
                markFailed(entry, "rendering", throwable)
                clearCells(target, single, layout)
            }
        }
    }

    /**
     * Submits one GUI item element per entry into the page's GUI state, each scissored to its
     * cell, then draws that state with GuiTargetRedirect pointed at the atlas target. Every
     * redirect value is restored in finally blocks, and any throw also discards the page's GUI
     * resources so the next pass builds fresh ones.
     */
    private fun renderItems(
        page: AtlasState,
        target: class_276,
        entries: List<IconEntry>,
        guiWidth: Int,
        guiHeight: Int,
    ) {
        val mc = class_310.method_1551()
        val previousTarget = GuiTargetRedirect.target
        val previousScissor = GuiTargetRedirect.scissorTransform
        val renderSizePx = checkNotNull(page.layout).iconSizePx
        try {
            // The GUI state and renderer are built once per page and reused across passes until
            // discarded.
            val resources = page.itemGuiResources
                ?: run {
                    val state = class_11246()
                    (state as? GnetumOffscreenState)?.`polycompose$markOffscreen`()
                    ItemGuiResources(
                        state,
                        createItemGuiRenderer(mc, state),
                    ).also { page.itemGuiResources = it }
                }
            val graphics =
                class_332(
                    mc,
                    resources.state,
                    guiWidth,
                    guiHeight,
                )
            val pose = graphics.method_51448()
            pose.pushMatrix()
            // Map GUI coordinates onto the target's pixels.
            pose.scale(
                target.field_1482.toFloat() / guiWidth,
                target.field_1481.toFloat() / guiHeight,
            )
            try {
                entries.forEach { entry ->
                    val itemPose = Matrix3x2f(pose)
                    // The scissor is in target pixels: a cell at x = 32 units with 48-pixel icons
                    // starts at 32 / 16 * 48 = 96.
                    val scissor =
                        class_8030(
                            entry.x / CELL_SIZE * renderSizePx,
                            entry.y / CELL_SIZE * renderSizePx,
                            renderSizePx,
                            renderSizePx,
                        )
                    resources.state.method_70920(
                        class_11245(
                            entry.stack.method_7909().method_63680().toString(),
                            itemPose,
                            entry.resolutionState,
                            entry.x,
                            entry.y,
                            scissor,
                        ),
                    )
                }
            } finally {
                pose.popMatrix()
            }
            val previousRenderSize = GuiTargetRedirect.itemRenderSizePx
            GuiTargetRedirect.target = target
            // Rectangles are passed as x, y, width, height; on a 96-pixel-high target, a box with
            // top 0 and bottom 48 becomes y 48, height 48.
            GuiTargetRedirect.scissorTransform = GuiTargetRedirect.ScissorTransform { left, top, right, bottom ->
                // Convert top-left bounds to the target's bottom-left origin.
                intArrayOf(
                    left,
                    target.field_1481 - bottom,
                    right - left,
                    bottom - top,
                )
            }
            GuiTargetRedirect.itemRenderSizePx = renderSizePx
            try {
                try {
                    drawGui(mc, resources.renderer)
                } finally {
                    GnetumCompat.restore()
                }
            } finally {
                GuiTargetRedirect.scissorTransform = previousScissor
                GuiTargetRedirect.itemRenderSizePx = previousRenderSize
                GuiTargetRedirect.target = previousTarget
            }
            resources.renderer.method_70879()
        } catch (throwable: Throwable) {
            discardItemGuiResources(page)
            throw throwable
        }
    }

    /**
     * Draws the collected GUI state with the fog value that the game renderer's fog renderer
     * returns for field_60101, read through the accessor mixin.
     */
    private fun drawGui(
        mc: class_310,
        renderer: class_11228,
    ) {
        val fogType =
            (mc.field_1773 as GameRendererAccessor).`polycompose$getFogRenderer`().method_71109(
                class_758.class_4596.field_60101,
            )
        renderer.method_70890(fogType)
    }

    /**
     * Builds a renderer bound to this page's own GUI state, so no two pages share one.
     */
    private fun createItemGuiRenderer(
        client: class_310,
        state: class_11246,
    ): class_11228 =
        class_11228(
            state,
            client.method_22940().method_23000(),
            client.field_1773.method_72910(),
            client.field_1773.method_72911(),
            emptyList(),
        )

    /**
     * Detaches the resources before closing so a failing close cannot leave them attached; close
     * errors are logged, not thrown. With queued true, closing is passed to
     * class_310.method_1551().method_63588 instead of running inline.
     */
    private fun discardItemGuiResources(page: AtlasState, queued: Boolean = false) {
        val resources = page.itemGuiResources
        page.itemGuiResources = null
        resources?.let {
            val close = {
                try {
                    it.renderer.close()
                } catch (e: Throwable) {
                    LOG.warn("Failed to release item icon render resources", e)
                }
            }
            if (queued) class_310.method_1551().method_63588 { close() } else close()
        }
    }

    /**
     * Clears color to 0 and depth to 1.0 over the whole target; returns without clearing if either
     * texture is missing.
     */
    private fun clearTarget(target: class_276) {
        val encoder = RenderSystem.getDevice().createCommandEncoder()
        encoder.clearColorAndDepthTextures(
            target.method_30277() ?: return,
            0,
            target.method_30278() ?: return,
            1.0,
        )
    }

    /**
     * Clears only each entry's cell, converting GUI units to pixels and flipping y to a
     * bottom-left origin. On a 64-unit GUI over a 192-pixel target, an entry at x 16, y 32 clears
     * columns 48 to 96 and rows 96 to 144 from the top, passed as y 192 - 144 = 48, height 48.
     */
    private fun clearCells(
        target: class_276,
        entries: List<IconEntry>,
        layout: AtlasLayout,
    ) {
        val guiSize = layout.iconsPerSide * CELL_SIZE
        val colorTexture = target.method_30277() ?: return
        val depthTexture = target.method_30278() ?: return
        val encoder = RenderSystem.getDevice().createCommandEncoder()
        for (entry in entries) {
            val left = entry.x * target.field_1482 / guiSize
            val top = entry.y * target.field_1481 / guiSize
            val right = (entry.x + CELL_SIZE) * target.field_1482 / guiSize
            val bottom = (entry.y + CELL_SIZE) * target.field_1481 / guiSize
            encoder.clearColorAndDepthTextures(
                colorTexture,
                0,
                depthTexture,
                1.0,
                left,
                target.field_1481 - bottom,
                right - left,
                bottom - top,
            )
        }
    }

    /**
     * Rebuilds page membership after any open, close or size change. With no handles left it drops
     * all pages and releases hooks. Otherwise it frees slots of closed entries and of entries
     * whose size no longer matches their page, places unplaced entries on their size's page, and
     * disposes pages left empty.
     */
    private fun reconcileTopology() {
        if (!topologyDirty) return
        synchronized(lock) {
            // Checked again inside the lock, since the first check reads the volatile flag without
            // holding it.
            if (!topologyDirty) return
            if (active.isEmpty()) {
                destroyAtlases()
                topologyDirty = false
                releaseHooks()
                return
            }
            val maxTextureSizePx = maxSupportedTextureSize()
            for (page in atlases.values) {
                // Walks backwards because releaseSlot removes from this same list.
                for (index in page.entries.indices.reversed()) {
                    val entry = page.entries[index]
                    if (
                        entry !in active ||
                        entry.requestedSizePx != page.renderSizePx
                    ) {
                        releaseSlot(entry)
                    }
                }
            }
            for (entry in active) {
                if (
                    entry.atlas == null &&
                    entry.requestedSizePx > 0
                ) {
                    // A new placement inherits a failure recorded for the same variant, so a
                    // broken item is not retried until recover runs.
                    entry.failedStack = findFailedVariant(entry.stack)
                    entry.failed = entry.failedStack != null
                    val page = atlases.getOrPut(entry.requestedSizePx) {
                        AtlasState(entry.requestedSizePx)
                    }
                    allocateSlot(page, entry, maxTextureSizePx)
                }
            }
            val iterator = atlases.values.iterator()
            while (iterator.hasNext()) {
                val page = iterator.next()
                if (page.entries.isEmpty()) {
                    disposeAtlas(page)
                    discardItemGuiResources(page)
                    iterator.remove()
                }
            }
            topologyDirty = false
        }
    }
    /**
     * Uses a free slot if the layout has one. Otherwise grows the grid to ceil(sqrt((capacity + 1)
     * * 1.5)) per side: capacity 0 gives 2, capacity 4 gives ceil(sqrt(7.5)) = 3. Growth flags a
     * rebuild and re-places members at their existing slot numbers, which map to new positions in
     * the wider grid.
     */
    private fun allocateSlot(
        page: AtlasState,
        entry: IconEntry,
        maxTextureSizePx: Int,
    ) {
        takeFreeSlot(page)?.let { slot ->
            occupy(page, entry, slot)
            return
        }
        val layout = page.layout
        val side = ceil(sqrt(((layout?.capacity ?: 0) + 1) * 1.5)).toInt()
        // Cells shrink only when the grown page would exceed the texture limit.
        val cellSizePx = page.renderSizePx.coerceAtMost(maxTextureSizePx / side).coerceAtLeast(1)
        // With 512-pixel cells, 20 cells per side and a texture limit of 8192, cells become
        // min(512, 409) = 409 pixels.
        val grown = AtlasLayout(side, cellSizePx)
        // GUI resources are rebuilt only when the cell pixel size changes.
        if (layout?.iconSizePx != cellSizePx) {
            discardItemGuiResources(page)
        }
        resetAtlas(page, grown)
        page.entries.forEach { place(it, it.slot, grown) }
        val slot = checkNotNull(takeFreeSlot(page))
        occupy(page, entry, slot)
    }

    /**
     * Reuses released slots first, in release order, then hands out never-used slots up to
     * capacity; returns null when the layout is full or absent.
     */
    private fun takeFreeSlot(page: AtlasState): Int? {
        page.freeSlots.pollFirst()?.let { return it }
        val next = page.nextUnusedSlot
        val layout = page.layout
        if (next >= (layout?.capacity ?: 0)) return null
        page.nextUnusedSlot = next + 1
        return next
    }

    /**
     * Requires an unplaced entry; assigns page, slot and position, and marks the page not clean so
     * its next render pass visits the new cell.
     */
    private fun occupy(
        page: AtlasState,
        entry: IconEntry,
        slot: Int,
    ) {
        check(entry.atlas == null) { "Item atlas entry is already placed" }
        entry.atlas = page
        place(entry, slot, checkNotNull(page.layout))
        page.entries += entry
        // The pixels in a newly assigned cell are stale by definition, even if
        // the fresh entry has the same identity a released entry last had.
        entry.identityInitialized = false
        page.cleanTick = -1
    }

    /**
     * The slot number goes back for reuse but the old pixels stay; occupy makes the next occupant
     * redraw the cell.
     */
    private fun releaseSlot(entry: IconEntry) {
        val page = entry.atlas ?: return
        page.entries.remove(entry)
        entry.atlas = null
        page.freeSlots.addLast(entry.slot)
    }

    private fun maxSupportedTextureSize(): Int = RenderSystem.getDevice().maxTextureSize

    /**
     * Only swaps the layout and flags a rebuild; the target takes the new size on the next
     * renderAtlas through resolve.
     */
    private fun resetAtlas(
        state: AtlasState,
        layout: AtlasLayout?,
    ) {
        synchronized(lock) {
            state.layout = layout
            state.rebuild = true
        }
    }

    /**
     * Bumps revisions of every open handle before disposing all pages, and marks the topology
     * dirty so the next renderAll places them again.
     */
    private fun destroyAtlases(queueRendererDisposal: Boolean = false) {
        synchronized(lock) {
            invalidateEntries(active.toList())
            for (page in atlases.values) {
                disposeAtlas(page)
                discardItemGuiResources(page, queued = queueRendererDisposal)
            }
            atlases.clear()
            topologyDirty = true
        }
    }

    /**
     * Disposes the target, bumps contentGeneration so atlasTargets refreshes, unplaces every
     * member and resets slot bookkeeping; members keep stale slot fields until place overwrites
     * them.
     */
    private fun disposeAtlas(state: AtlasState) {
        state.offscreenTarget.dispose()
        contentGeneration++
        for (entry in state.entries) {
            entry.atlas = null
            // Cleared so the next publishPlacements sees a difference and invalidates the entry.
            entry.publishedTarget = null
        }
        state.entries.clear()
        state.freeSlots.clear()
        state.nextUnusedSlot = 0
    }

    /**
     * Maps a slot to row-major GUI coordinates and to pixel bounds in the target. With 3 cells per
     * side and 32-pixel icons, slot 5 sits at column 2, row 1: x 32, y 16 units, pixel bounds 64
     * to 96 across and 32 to 64 down.
     */
    private fun place(
        entry: IconEntry,
        slot: Int,
        layout: AtlasLayout,
    ) {
        val x = (slot % layout.iconsPerSide) * CELL_SIZE
        val y = (slot / layout.iconsPerSide) * CELL_SIZE
        val scale = layout.iconSizePx.toFloat() / CELL_SIZE
        entry.apply {
            this.slot = slot
            this.x = x
            this.y = y
            atlasSource[0] = x * scale
            atlasSource[1] = y * scale
            atlasSource[2] = (x + CELL_SIZE) * scale
            atlasSource[3] = (y + CELL_SIZE) * scale
        }
    }

    /**
     * Square grid of iconsPerSide cells per side, each iconSizePx pixels; a data class so
     * publishPlacements compares layouts by value.
     */
    private data class AtlasLayout(val iconsPerSide: Int, val iconSizePx: Int) {
        val atlasSizePx: Int get() = iconsPerSide * iconSizePx
        val capacity: Int get() = iconsPerSide * iconsPerSide
    }

    /**
     * One page for one requested size. renderSizePx is fixed at creation, while the layout's cell
     * pixels may drop below it to fit the texture limit.
     */
    private class AtlasState(
        val renderSizePx: Int,
    ) {
        val offscreenTarget = OffscreenTarget()
        val entries = ArrayList<IconEntry>()
        /**
         * Reused on each pass to gather the entries to redraw.
         */
        val changed = ArrayList<IconEntry>()
        var layout: AtlasLayout? = null
        /**
         * False until a render pass has filled the current target; readyAtlas refuses sampling
         * before then.
         */
        var readyForSampling = false
        /**
         * Starts true so the first pass clears and draws the whole target.
         */
        var rebuild = true
        var animatedTick = -1
        var cleanTick = -1
        val freeSlots = ArrayDeque<Int>()
        var nextUnusedSlot = 0
        var itemGuiResources: ItemGuiResources? = null
    }

    /**
     * The handle callers draw with. It carries its placement on a page, its resolved model
     * identity, its failure state and the published values that drive invalidation. Size requests
     * flow from draw through drawnAt, and from setBaseSize, into setRenderSizePx, which marks the
     * topology dirty.
     */
    private class IconEntry(stack: class_1799) : McItemIconHandle {
        override var stack: class_1799 = stack
        /**
         * Bumped by invalidateEntries; draw and drawDecorations read it so whoever observes them
         * redraws.
         */
        val revisionState = mutableIntStateOf(0)
        override val revision: Int
            get() = revisionState.intValue

        var closedFlag = false
        override val isClosed: Boolean
            get() = closedFlag
        /**
         * Page size this entry wants, a PAGE_STEP_PX multiple up to MAX_CELL_PX, or 0 before any
         * size is set.
         */
        var requestedSizePx = 0
        /**
         * Rounded size from setBaseSize; once set, pageFor picks multiples of it.
         */
        var baseSizePx = 0
        /**
         * Smallest multiple of baseSizePx to request, taken from maxScale, so scaling up to it
         * needs no new page.
         */
        var reservedMultiple = 1
        /**
         * nanoTime when a smaller page was first wanted, or 0 when no shrink is pending.
         */
        var shrinkSinceNs = 0L
        var shrinkTargetPx = 0

        /**
         * Clamps and rounds, and does nothing when closed or unchanged. Hooks are ensured outside
         * the lock, so the first sized icon starts the render and tick hooks.
         */
        fun setRenderSizePx(size: Int) {
            synchronized(lock) {
                val requested =
                    pageSizeFor(size.coerceIn(1, MAX_CELL_PX))
                if (closedFlag || requestedSizePx == requested) return
                requestedSizePx = requested
                topologyDirty = true
            }
            ensureHooks()
        }

        /**
         * Without a base size, rounds the drawn size up. With one, picks the smallest multiple of
         * base covering the drawn size, at least reservedMultiple, falling back to plain rounding
         * above MAX_CELL_PX. Base 32, reservedMultiple 2: drawn 40 gives 64, drawn 100 gives 4 *
         * 32 = 128.
         */
        private fun pageFor(drawnPx: Int): Int {
            val drawn = drawnPx.coerceIn(1, MAX_CELL_PX)
            return if (baseSizePx <= 0) {
                pageSizeFor(drawn)
            } else {
                val pageMultiple = max(reservedMultiple, (drawn + baseSizePx - 1) / baseSizePx)
                (baseSizePx * pageMultiple).takeIf { it <= MAX_CELL_PX }
                    ?: pageSizeFor(drawn)
            }
        }

        /**
         * Grows at once but shrinks only after a smaller page has been wanted for SHRINK_DELAY_NS,
         * so brief size dips do not reshuffle pages. A draw that fits the current page cancels a
         * pending shrink, and the shrink target follows the latest smaller size.
         */
        fun drawnAt(drawnPx: Int) {
            val page = pageFor(drawnPx)
            if (page >= requestedSizePx) {
                shrinkSinceNs = 0L
                if (page > requestedSizePx) setRenderSizePx(page)
                return
            }
            val now = System.nanoTime()
            shrinkTargetPx = page
            if (shrinkSinceNs == 0L) {
                shrinkSinceNs = now
            } else if (now - shrinkSinceNs >= SHRINK_DELAY_NS) {
                shrinkSinceNs = 0L
                setRenderSizePx(page)
            }
        }

        /**
         * Ignores non-finite or non-positive sizes. maxScale becomes a whole multiple: 2.0 gives
         * 2, 2.5 gives 3, anything up to 1 gives 1. The request is raised at once when the
         * reserved page exceeds it, and never lowered here.
         */
        override fun setBaseSize(
            devicePx: Float,
            maxScale: Float,
        ) {
            if (closedFlag || !devicePx.isFinite() || devicePx <= 0f) return
            baseSizePx = pageSizeFor(
                renderPx(devicePx).coerceIn(1, MAX_CELL_PX),
            )
            reservedMultiple =
                if (maxScale.isFinite() && maxScale > 1f) ceil(maxScale - 0.01f).toInt() else 1
            val reservedPage = pageFor(baseSizePx)
            if (requestedSizePx < reservedPage) {
                shrinkSinceNs = 0L
                setRenderSizePx(reservedPage)
            }
        }

        /**
         * Swaps the stack by reference and ignores the same object. A failure carries over only
         * when the new stack is the same variant; otherwise it is cleared and the model resolved
         * afresh.
         */
        override fun update(stack: class_1799) {
            synchronized(lock) {
                if (closedFlag || this.stack === stack) return
                this.stack = stack
                // Resets the key so onTick records the new stack's decorations without
                // invalidating.
                decorationKey = Long.MIN_VALUE
                val variant = failedStack
                if (variant != null && !sameVariant(variant, stack)) {
                    releaseFailure(this)
                    identityInitialized = false
                }
                // Re-resolve this cell on the next render pass.
                atlas?.cleanTick = -1
            }
        }

        /**
         * Set by resolveIconState; animated entries may be drawn live through GuiItemRenderer
         * instead of from the atlas.
         */
        var animated: Boolean = false
        /**
         * True when the last draw went live, which stops renderAtlas redrawing the cell every
         * tick.
         */
        var drawnLive: Boolean = false
        var foil: Boolean = false
        var special: Boolean = false
        var specialRefreshAtNs: Long = 0L
        var failed: Boolean = false
        /**
         * Points at the shared copy in failedVariants, which releaseFailure matches by reference.
         */
        var failedStack: class_1799? = null
        /**
         * False forces a fresh resolve and a redraw of the cell on the next pass.
         */
        var identityInitialized: Boolean = false
        var resolvedTick = -1
        var resolvedStack: class_1799? = null
        var publishedTarget: class_276? = null
        var publishedLayout: AtlasLayout? = null
        var publishedSlot = -1
        var publishedFailed = false
        /**
         * Two buffers swapped in resolveIconState so collecting keys makes no new lists.
         */
        var committedIdentity = IdentityBuffer()
        var scratchIdentity = IdentityBuffer()
        /**
         * Immutable copy of the committed keys, which resolutionState reports as its identity
         * after resolving.
         */
        var stableIdentity: List<Any> = emptyList()
        val resolutionState = ReusableTrackingState()
        var atlas: AtlasState? = null
        var slot = 0
        var x = 0
        var y = 0
        /**
         * Pixel bounds of the cell in the target: left, top, right, bottom.
         */
        val atlasSource = FloatArray(4)
        override var decorations = true
        var decorationKey = Long.MIN_VALUE

        /**
         * Returns whether anything was drawn. Fully opaque animated icons go live when the
         * renderer accepts them; otherwise the drawn size feeds page selection and the cell is
         * sampled from the atlas. Until the page is ready, or when the renderer cannot draw
         * textures, it draws nothing and returns false.
         */
        override fun draw(
            ctx: RenderContext,
            x: Float,
            y: Float,
            w: Float,
            h: Float,
            alpha: Float,
        ): Boolean {
            if (closedFlag || w <= 0f || h <= 0f) return false
            // Reading the revision subscribes the caller to atlas updates.
            revisionState.intValue
            if (animated && alpha >= 1f && ctx.renderer is GuiItemRenderer) {
                val emitted = (ctx.renderer as GuiItemRenderer).guiItem(stack, x, y, w, h)
                if (emitted) {
                    drawnLive = true
                    return true
                }
            }
            drawnLive = false
            drawnAt(renderPx(ctx, maxOf(w, h)))
            if (!available.value) return false
            val state = readyAtlas(this) ?: return false
            if (atlasSource[2] <= atlasSource[0] || atlasSource[3] <= atlasSource[1]) return false
            val textures = ctx.renderer as? TextureRenderer ?: return false
            val target = state.offscreenTarget.target ?: return false
            val layout = state.layout ?: return false
            val size = layout.atlasSizePx.toFloat()
            // V is flipped because the target's origin is bottom-left: on a 96-pixel page, a cell
            // from top 32 to 64 gives v0 = 1 - 32/96 = 0.667 and v1 = 0.333.
            val u0 = atlasSource[0] / size
            val v0 = 1f - atlasSource[1] / size
            val u1 = atlasSource[2] / size
            val v1 = 1f - atlasSource[3] / size
            val a = alpha.coerceIn(0f, 1f)
            textures.texture(target, x, y, w, h, u0, v0, u1, v1, a)
            if (foil) {
                drawGlint(
                    ctx.renderer,
                    target,
                    layout.iconsPerSide,
                    x,
                    y,
                    w,
                    h,
                    u0,
                    v0,
                    u1,
                    v1,
                    a,
                )
            }
            return true
        }

        /**
         * Draws from the current stack on every call, without going through the atlas.
         */
        override fun drawDecorations(
            ctx: RenderContext,
            x: Float,
            y: Float,
            size: Float,
            countOverride: String?,
        ) {
            if (closedFlag) return
            // Reading the revision subscribes the caller to decoration updates.
            revisionState.intValue
            McItemDecorations.draw(ctx, stack, x, y, size, countOverride)
        }

        /**
         * Does nothing if already closed. Removes the entry, drops its failure link and marks the
         * topology dirty; the next reconcileTopology frees the slot, and drops pages and hooks
         * once no handle remains.
         */
        override fun close() =
            synchronized(lock) {
                if (closedFlag) return@synchronized
                closedFlag = true
                active.remove(this)
                releaseFailure(this)
                topologyDirty = true
            }
    }
    /**
     * A page's GUI state and the renderer built on it, created and discarded together.
     */
    private class ItemGuiResources(
        val state: class_11246,
        val renderer: class_11228,
    )

    /**
     * Tracking render state that collects model keys into a reusable buffer
     * and reports a caller-supplied identity.
     */
    private class ReusableTrackingState : class_11540() {
        /**
         * Receives the keys reported during resolution; useIdentity points it at the entry's
         * scratch buffer.
         */
        private var collector: ArrayList<Any> = ArrayList()
        private var identity: Any = emptyList<Any>()

        /**
         * Makes one list serve as both collector and reported identity while resolving.
         */
        fun useIdentity(buffer: ArrayList<Any>) {
            collector = buffer
            identity = buffer
        }

        fun freezeIdentity(identity: List<Any>) {
            this.identity = identity
        }

        /**
         * Also empties the collector after the base method runs.
         */
        override fun method_65605() {
            super.method_65605()
            collector.clear()
        }

        /**
         * Appends each reported element in order, so identity comparison depends on order.
         */
        override fun method_70946(element: Any) {
            collector += element
        }

        /**
         * Returns whichever identity was set last: the scratch list while resolving, the frozen
         * copy afterwards.
         */
        override fun method_72239(): Any = identity
    }

    /**
     * Equality is element-wise list equality, so the same keys in the same order count as
     * unchanged.
     */
    private class IdentityBuffer {
        val values = ArrayList<Any>()
        fun clear() = values.clear()
        fun sameAs(other: IdentityBuffer): Boolean = values == other.values
    }
}
