/*
 * Keeps item icons in shared offscreen texture pages and hands out handles that draw their own
 * cell from those pages. Each handle from open sits in active and asks for a cell size.
 * reconcileTopology runs from the frame hook through renderAll and groups handles into one
 * AtlasState per requested size. It assigns grid slots and grows a grid once it is full.
 * renderAtlas then redraws only the entries whose model, variant, animation or built-in refresh
 * needs it, and publishPlacements with invalidateEntries bumps each affected handle's revision so
 * snapshot readers redraw. Client ticks, world changes, viewport resizes and resource reloads
 * limit, discard or retry that work, with shared state guarded by lock.
 */
package org.melmevik.compose.minecraft.mc

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot

import java.util.ArrayDeque

import kotlin.math.ceil
import kotlin.math.sqrt

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_06196994 as RenderTarget
import net.minecraft.unmapped.C_14999373 as RenderStateHelper
import net.minecraft.unmapped.C_37925375 as GlHelper
import net.minecraft.unmapped.C_88708284 as ItemStack

import org.lwjgl.opengl.GL11
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.minecraft.preview.McFrameHooks
import org.melmevik.compose.minecraft.render.OffscreenTarget
import org.melmevik.compose.minecraft.render.TextureRenderer
import org.melmevik.compose.render.RenderContext
import org.slf4j.LoggerFactory

object McItemAtlas {

    private val LOG = LoggerFactory.getLogger("PolyCompose/ItemIcons")
    /**
     * Guards active, atlases, failedVariants and the placement and failure fields of entries. JVM
     * monitors are reentrant, so helpers such as resetAtlas, destroyAtlases and setRenderSizePx
     * can take it again while their caller already holds it.
     */
    private val lock = Any()
    /**
     * Open handles in opening order. These are the only entries reconcileTopology places on pages,
     * and once it is empty every page and hook is torn down.
     */
    private val active = LinkedHashSet<IconEntry>()
    /**
     * Compose state that draw and renderAll check. It is set by requestAvailability or once a
     * world is loaded, and nothing here sets it back to false.
     */
    val available = mutableStateOf(false)

    /**
     * Volatile so that other threads see the change to null made by markAvailable.
     */
    @Volatile var unavailableReason: String? = "Item icons start when the first icon is shown"
        private set

    /** Atlas cell size in GUI units. */
    private const val CELL_SIZE = 16

    /** Built-in models are redrawn at most this often. */
    private const val SPECIAL_REFRESH_NS = 1_000_000_000L

    /** Largest cell size in pixels. */
    private const val MAX_CELL_PX = 512

    /** Failed variants are remembered so new handles for them stay blank.
     * Bound the list so it cannot grow without limit. */
    private const val MAX_FAILED_VARIANTS = 256

    /** Page sizes are rounded up to this step. */
    private const val PAGE_STEP_PX = CELL_SIZE

    /**
     * How long an icon must keep being drawn smaller than its page before drawnAt or onTick moves
     * it to the smaller page, so a brief zoom-out does not rebuild pages.
     */
    private const val SHRINK_DELAY_NS = 1_000_000_000L

    /**
     * Pages keyed by the rounded cell size, in pixels, that their entries requested through
     * pageSizeFor.
     */
    private val atlases = HashMap<Int, AtlasState>()
    /**
     * Set whenever a handle opens, closes or changes its requested size. reconcileTopology reads
     * it without the lock as a fast path and checks it again under the lock.
     */
    @Volatile private var topologyDirty = true
    /**
     * Set after a whole frame failed. renderAll then does nothing until recover clears the flag on
     * a world change, viewport resize or resource reload.
     */
    @Volatile private var renderingFailed = false

    /**
     * Copies of stacks whose icons failed, oldest first and capped at MAX_FAILED_VARIANTS. A newly
     * placed handle that matches one starts out failed instead of trying again.
     */
    private val failedVariants = ArrayList<ItemStack>()

    /** Entries whose placement changed this frame; invalidated once every
     * page has been rendered. */
    private val pendingInvalidations = ArrayList<IconEntry>()
    /**
     * Reused buffer for entries whose decoration key changed during a tick, so onTick allocates no
     * list each tick.
     */
    private val tickInvalidations = ArrayList<IconEntry>()

    /**
     * Counts client ticks. Pages compare it with cleanTick and animatedTick, and entries with
     * resolvedTick, so that each is checked or re-resolved at most once per tick.
     */
    private var clientTick = 0
    /**
     * Level seen on the previous tick, compared by reference to detect a world change.
     */
    private var lastLevel: Any? = null
    private var lastViewportW = 0
    private var lastViewportH = 0
    private var frameHook: AutoCloseable? = null
    private var tickHook: AutoCloseable? = null
    private var reloadHook: AutoCloseable? = null
    /**
     * Makes requestAvailability call markAvailable only the first time.
     */
    private var initializationStarted = false

    /**
     * Bumped whenever a page's GPU target is replaced, disposed or redrawn. atlasTargets rebuilds
     * its cached list whenever its stored generation differs from this one.
     */
    var contentGeneration: Int = 0
        private set

    /**
     * Cached list returned by atlasTargets, valid while pageTargetsGeneration equals
     * contentGeneration.
     */
    private val pageTargets = ArrayList<RenderTarget>()
    private var pageTargetsGeneration = -1

    /**
     * Square grid for one page: iconsPerSide cells per row and per column, each iconSizePx pixels
     * wide. For example, 3 cells of 32 px make a 96 px texture that holds 9 icons.
     */
    private data class AtlasLayout(val iconsPerSide: Int, val iconSizePx: Int) {
        val atlasSizePx: Int get() = iconsPerSide * iconSizePx
        val capacity: Int get() = iconsPerSide * iconsPerSide
    }

    /**
     * One page for icons sharing renderSizePx. Slots number the grid row by row. freeSlots holds
     * slots given back by closed or resized entries, and nextUnusedSlot is the first slot never
     * handed out. rebuild asks for a full clear and redraw. cleanTick and animatedTick hold the
     * client tick of the last check.
     */
    private class AtlasState(val renderSizePx: Int) {
        val offscreenTarget = OffscreenTarget()
        val entries = ArrayList<IconEntry>()
        val changed = ArrayList<IconEntry>()
        var layout: AtlasLayout? = null
        var readyForSampling = false
        var rebuild = true
        var animatedTick = -1
        var cleanTick = -1
        val freeSlots = ArrayDeque<Int>()
        var nextUnusedSlot = 0
    }

    /**
     * Returns a list that is reused and rebuilt in place, so callers should not keep it across a
     * generation change. Pages whose target has not been created yet are left out.
     */
    fun atlasTargets(): List<RenderTarget> {
        if (pageTargetsGeneration != contentGeneration) {
            pageTargets.clear()
            for (state in atlases.values) {
                state.offscreenTarget.target?.let(pageTargets::add)
            }
            pageTargetsGeneration = contentGeneration
        }
        return pageTargets
    }

    /**
     * Compares by reference against the cached page list, so it tells whether a given target
     * belongs to one of the current pages.
     */
    fun isAtlas(target: RenderTarget): Boolean {
        val targets = atlasTargets()
        for (index in targets.indices) {
            if (targets[index] === target) return true
        }
        return false
    }

    /**
     * The new handle has no requested size yet. reconcileTopology therefore does not place it
     * until setRenderSizePx runs, and that call is also what installs the frame and tick hooks.
     */
    fun open(stack: ItemStack): McItemIconHandle = IconEntry(stack).also {
        synchronized(lock) {
            active += it
            topologyDirty = true
        }
        requestAvailability()
    }

    /**
     * Converts a size in layout units to device pixels using the context's device scale, then
     * rounds it as the overload below does.
     */
    private fun renderPx(ctx: RenderContext, size: Float): Int = renderPx(size * ctx.deviceScale())

    /**
     * Subtracting 0.01 keeps float noise from adding a pixel: 16.005 becomes ceil(15.995) = 16,
     * while 16.2 becomes ceil(16.19) = 17. The result is never below 1.
     */
    private fun renderPx(devicePx: Float): Int =
        ceil(devicePx - 0.01f).toInt().coerceAtLeast(1)

    /**
     * Installs each hook only if it is missing. lastLevel is seeded with the current level when
     * the tick hook is added, so the first tick does not treat the world that is already loaded as
     * a change.
     */
    private fun ensureHooks() {
        if (frameHook == null) frameHook = McFrameHooks.beforeUi { renderAll() }
        if (tickHook == null) {
            lastLevel = Minecraft.m_20213497().f_26407825
            tickHook = HostEvents.onClientTick { onTick() }
        }
        if (reloadHook == null) reloadHook = HostEvents.onResourcesReloaded { clearCaches() }
    }

    /**
     * Called by reconcileTopology once no handles remain. lastLevel is cleared so that the next
     * ensureHooks reads the level again.
     */
    private fun releaseHooks() {
        frameHook?.close(); frameHook = null
        tickHook?.close(); tickHook = null
        reloadHook?.close(); reloadHook = null
        lastLevel = null
    }

    /** Marks icons available the first time one is requested. Atlases are
     * built later, when icons are rendered. */
    fun requestAvailability() {
        if (initializationStarted) return
        initializationStarted = true
        markAvailable()
    }

    /**
     * The write runs in a mutable snapshot so the change is applied and seen by snapshot readers
     * even when made outside composition.
     */
    private fun markAvailable() {
        unavailableReason = null
        Snapshot.withMutableSnapshot { available.value = true }
    }

    /**
     * Rounds up to a multiple of PAGE_STEP_PX and caps the result at MAX_CELL_PX. For example, 1
     * gives 16, 17 gives 32, and 600 would give 608 but is capped to 512.
     */
    private fun pageSizeFor(size: Int): Int =
        ((size + PAGE_STEP_PX - 1) / PAGE_STEP_PX * PAGE_STEP_PX).coerceAtMost(MAX_CELL_PX)

    /**
     * Runs on each client tick. It handles world changes and viewport resizes, applies delayed
     * shrinks for animated icons and picks up decoration changes.
     */
    private fun onTick() {
        clientTick++
        val mc = Minecraft.m_20213497()
        val level = mc.f_26407825
        if (level !== lastLevel) {
            // Leaving the first world, or entering one while pages already exist, clears the
            // caches. Entering the first world with no pages built does not.
            val hadLevel = lastLevel != null
            lastLevel = level
            // A world change can free textures the atlases were drawn with;
            // replace the cache before the next frame.
            if (level != null && (hadLevel || atlases.isNotEmpty())) clearCaches()
        }

        // Icons are usable once a world is loaded.
        if (level != null && !available.value) markAvailable()

        // Any viewport size change retries failed icons and clears renderingFailed through
        // recover.
        val w = McWindow.viewportWidth(); val h = McWindow.viewportHeight()
        if (w != lastViewportW || h != lastViewportH) {
            lastViewportW = w; lastViewportH = h
            recover()
        }

        // The tick buffer is safe to reuse here because onTick runs again only after the finally
        // block below has emptied it.
        val changed = tickInvalidations
        val now = System.nanoTime()
        synchronized(lock) {
            for (entry in active) {
                val shrinkSince = entry.shrinkSinceNs
                // For animated icons, a pending shrink is applied here once SHRINK_DELAY_NS has
                // passed, even if drawnAt is not called again.
                if (
                    entry.animated &&
                    shrinkSince != 0L &&
                    now - shrinkSince >= SHRINK_DELAY_NS
                ) {
                    entry.shrinkSinceNs = 0L
                    entry.setRenderSizePx(entry.shrinkTargetPx)
                }
                // The first key seen after opening or after update only records a baseline. Only
                // later changes add the entry to the list, and that list is used to bump revisions
                // once the lock is released.
                if (entry.decorations) {
                    val key = McItemDecorations.key(entry.stack)
                    if (key != entry.decorationKey) {
                        val first = entry.decorationKey == Long.MIN_VALUE
                        entry.decorationKey = key
                        if (!first) changed += entry
                    }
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
     * Drops every page and then retries any failures. It runs on resource reloads and world
     * changes because the drawn textures may no longer be valid.
     */
    private fun clearCaches() {
        synchronized(lock) {
            destroyAtlases(queueRendererDisposal = true)
        }
        recover()
    }

    /**
     * Clears renderingFailed and the remembered failed variants, and resets every failed entry so
     * that its page resolves and redraws it. cleanTick is set to -1 so the page is checked again
     * even within the same tick.
     */
    private fun recover() {
        var changed = renderingFailed
        renderingFailed = false
        val retry = ArrayList<IconEntry>()
        synchronized(lock) {
            if (failedVariants.isNotEmpty()) changed = true
            failedVariants.clear()
            for (entry in active) {
                if (!entry.failed) continue
                changed = true
                entry.failed = false
                entry.failedStack = null
                entry.identityInitialized = false
                entry.atlas?.cleanTick = -1
                retry += entry
            }
        }
        if (changed) invalidateEntries(retry)
    }

    /**
     * Both static ItemStack checks must pass for two stacks to count as the same variant.
     */
    private fun ItemStack.sameVariant(other: ItemStack): Boolean =
        ItemStack.m_44316785(this, other) &&
            ItemStack.m_25487894(this, other)

    /**
     * Linear scan; the list holds at most MAX_FAILED_VARIANTS stacks.
     */
    private fun findFailedVariant(stack: ItemStack): ItemStack? {
        for (failed in failedVariants) {
            if (failed.sameVariant(stack)) return failed
        }
        return null
    }

    /**
     * Entries of the same variant share one recorded copy, so releaseFailure can find them by
     * reference. A warning is logged only for the first failure of each variant.
     */
    private fun markFailed(entry: IconEntry, stage: String, throwable: Throwable) {
        val stack = entry.stack
        val firstFailure = synchronized(lock) {
            entry.failed = true
            val known = findFailedVariant(stack)
            entry.failedStack = known ?: run {
                // Keep a copy so later changes to the caller's stack do not
                // alter the recorded variant.
                val copy = stack.m_73216943()
                // Evicts the oldest recorded variant when full; entries that still refer to it
                // stay failed.
                if (failedVariants.size >= MAX_FAILED_VARIANTS) {
                    failedVariants.removeAt(0)
                }
                failedVariants += copy
                copy
            }
            known == null
        }
        if (firstFailure) {
            LOG.warn(
                "Item icon for {} failed while {}, it stays blank until the next world change, resize or resource reload",
                stack.m_23235460(),
                stage,
                throwable,
            )
        }
    }

    /**
     * Caller holds lock. The shared variant copy is dropped only if no other active entry still
     * refers to that same object.
     */
    private fun releaseFailure(entry: IconEntry) {
        val failed = entry.failedStack ?: return
        entry.failedStack = null
        entry.failed = false
        val stillFailing = active.any { it !== entry && it.failedStack === failed }
        if (!stillFailing) failedVariants.removeAll { it === failed }
    }

    /**
     * Reconciles the layout, renders every page and then bumps the revisions of the entries whose
     * placement changed. Any throwable disables rendering and drops all pages until recover runs.
     */
    fun renderAll() {
        if (!available.value || renderingFailed) return
        try {
            reconcileTopology()
            for (state in atlases.values) renderAtlas(state)
            // Invalidation waits until all pages are drawn so that readers never redraw against a
            // page that is still half-finished in this frame.
            invalidateEntries(pendingInvalidations)
        } catch (throwable: Throwable) {
            // Stop rendering until recovery instead of failing again every
            // frame.
            renderingFailed = true
            // Dropping the pages also bumps every active handle's revision, so their draw calls
            // return false until the pages are rebuilt.
            destroyAtlases()
            LOG.warn("Failed to render item icons", throwable)
        } finally {
            pendingInvalidations.clear()
        }
    }

    /**
     * Gives the page only when its target exists and has been fully drawn at least once. A page
     * that lost its target while still holding entries is marked for a full rebuild.
     */
    private fun readyAtlas(entry: IconEntry): AtlasState? = synchronized(lock) {
        val state = entry.atlas
        if (state != null && state.offscreenTarget.target != null) {
            if (state.readyForSampling) state else null
        } else {
            if (state != null && state.entries.isNotEmpty()) {
                // The target is missing; redraw the whole page once it is
                // created again.
                resetAtlas(state, state.layout)
            }
            null
        }
    }

    /**
     * Returns true when it drew anything. It throws when the page's target cannot be created, and
     * renderAll catches that.
     */
    private fun renderAtlas(atlasState: AtlasState): Boolean {
        val layout = atlasState.layout ?: return false
        if (atlasState.entries.isEmpty()) return false
        // A page already checked in this tick is skipped unless it must be rebuilt or lost its
        // target. update, occupy and recover reset cleanTick to -1 to force another check.
        if (
            atlasState.cleanTick == clientTick &&
            !atlasState.rebuild &&
            atlasState.offscreenTarget.target != null
        ) return false

        val offscreen = atlasState.offscreenTarget
        val previousTarget = offscreen.target
        // Creates the target, or reuses it, at the layout's full texture size.
        check(offscreen.resolve(layout.atlasSizePx, layout.atlasSizePx) && offscreen.target != null) {
            "Failed to create a ${layout.iconSizePx}px item icon atlas"
        }
        val target = offscreen.target!!
        val guiSize = layout.iconsPerSide * CELL_SIZE
        val targetChanged = target !== previousTarget
        // A new target object starts blank, so sampling stops until it is drawn, and atlasTargets
        // refreshes its list.
        if (targetChanged) {
            atlasState.readyForSampling = false
            contentGeneration++
        }
        val changed = atlasState.changed.apply { clear() }
        val rebuild = targetChanged || atlasState.rebuild
        val now = System.nanoTime()
        // Animated entries are queued for redraw at most once per client tick.
        val animatedDue = atlasState.animatedTick != clientTick
        for (entry in atlasState.entries) {
            if (entry.failed) continue
            var resolvedChanged = false
            // Re-resolves on a rebuild, on a freshly placed entry, on a changed stack reference,
            // NBT, metadata or item, or once per new tick. A model failure marks the entry failed,
            // and its cell is then cleared as part of the changed batch.
            if (
                rebuild ||
                !entry.identityInitialized ||
                entry.variantChanged() ||
                entry.resolvedTick != clientTick
            ) {
                resolvedChanged = try {
                    entry.resolveIconState()
                } catch (throwable: Throwable) {
                    // Mark this variant failed; it is retried when its stack
                    // changes variant or on recovery.
                    markFailed(entry, "resolving its model", throwable)
                    changed += entry
                    continue
                }
                entry.resolvedTick = clientTick
                entry.markResolved()
            }
            // Built-in models are redrawn at most once per second.
            val specialRefresh = entry.special && now - entry.specialRefreshAtNs >= 0L
            if (resolvedChanged || (entry.animated && animatedDue) || rebuild || specialRefresh) {
                changed += entry
                if (entry.special) entry.specialRefreshAtNs = now + SPECIAL_REFRESH_NS
            }
        }
        atlasState.animatedTick = clientTick
        atlasState.cleanTick = clientTick
        if (changed.isEmpty()) return false

        // A rebuild clears the whole target and redraws every entry, so no individual cells need
        // to be preserved.
        if (rebuild) clearTarget(target)

        renderItemsIsolated(atlasState, target, layout, changed, guiSize, preserveOthers = !rebuild)
        contentGeneration++
        atlasState.readyForSampling = true
        atlasState.rebuild = false
        // After a rebuild every entry's placement may have moved, so all of them are checked.
        // Otherwise only the redrawn entries are checked.
        publishPlacements(if (rebuild) atlasState.entries else changed, target, layout)
        return true
    }

    /**
     * A cheap check by reference that decides whether resolveIconState must run before the next
     * tick.
     */
    private fun IconEntry.variantChanged(): Boolean {
        val current = stack
        return resolvedStack !== current ||
            resolvedNbt !== current.m_26390291() ||
            resolvedMeta != current.m_21098843() ||
            resolvedItem !== current.m_23235460()
    }

    private fun IconEntry.markResolved() {
        val current = stack
        resolvedStack = current
        resolvedNbt = current.m_26390291()
        resolvedMeta = current.m_21098843()
        resolvedItem = current.m_23235460()
    }

    /**
     * Queues only the entries whose target, layout, slot or failed state differs from what was
     * last published. Their revisions are bumped by renderAll after every page has been drawn.
     */
    private fun publishPlacements(
        entries: List<IconEntry>,
        target: RenderTarget,
        layout: AtlasLayout,
    ) {
        for (index in entries.indices) {
            val entry = entries[index]
            // A failed state changes what is drawn even when texture
            // coordinates and atlas identity remain the same.
            if (
                entry.publishedTarget === target &&
                entry.publishedLayout == layout &&
                entry.publishedSlot == entry.slot &&
                entry.publishedFailed == entry.failed
            ) {
                continue
            }
            entry.publishedTarget = target
            entry.publishedLayout = layout
            entry.publishedSlot = entry.slot
            entry.publishedFailed = entry.failed
            // Invalidated once every page has been rendered.
            pendingInvalidations += entry
        }
    }

    /**
     * Increments each revision inside one mutable snapshot. Readers of revision, such as draw and
     * drawDecorations, are then invalidated together.
     */
    private fun invalidateEntries(entries: List<IconEntry>) {
        if (entries.isEmpty()) return
        Snapshot.withMutableSnapshot {
            for (index in entries.indices) {
                entries[index].revisionState.intValue++
            }
        }
    }

    /**
     * Builds the icon's identity into the scratch buffer and compares it with the committed one.
     * It returns true when the identity or the animated flag changed.
     */
    private fun IconEntry.resolveIconState(): Boolean {
        val current = stack
        val mc = Minecraft.m_20213497()
        val identity = scratchIdentity.apply { clear() }
        val model = mc.m_84598725().m_08567970().m_24478184(current)
        val currentSpecial = model.m_77851320()
        // Glint and animated sprites need redrawing every tick.
        val currentGlint = !currentSpecial && current.m_37020759()
        val currentAnimated =
            currentGlint || (model.m_65873915()?.m_11365928() == true)
        // Model, item, metadata and NBT hash identify what the icon shows.
        identity.ref(model)
        identity.ref(current.m_23235460())
        identity.int(current.m_21098843())
        val nbt = current.m_26390291()
        // NBT contributes only its hash code, so two tags with equal hash codes give the same
        // identity.
        identity.int(nbt?.hashCode() ?: 0)
        val changed = !identityInitialized || !identity.sameAs(committedIdentity)
        // Swapping the two buffers commits the new identity without allocating; the old buffer
        // becomes the next scratch.
        if (changed) {
            val old = committedIdentity
            committedIdentity = identity
            scratchIdentity = old
        }
        identityInitialized = true
        val animationChanged = animated != currentAnimated
        animated = currentAnimated
        special = currentSpecial

        return changed || animationChanged
    }

    /** Renders the batch at once. If that fails, the dirty cells are cleared
     * and each item is retried alone so only the broken ones are marked
     * failed. */
    private fun renderItemsIsolated(
        atlasState: AtlasState,
        target: RenderTarget,
        layout: AtlasLayout,
        changed: List<IconEntry>,
        guiSize: Int,
        preserveOthers: Boolean,
    ) {
        // Failed entries are never drawn, but when preserveOthers is set they still appear in
        // changed, so that their cells are cleared.
        val renderable = if (changed.any { it.failed }) {
            changed.filterNot { it.failed }
        } else {
            changed
        }
        if (renderable.isEmpty()) {
            if (preserveOthers) clearCells(target, changed, layout)
            // Ends with the same final call that clearCells and renderItems make, which would
            // otherwise be skipped when nothing is drawn.
            Minecraft.m_20213497().m_17688331().m_33031986(true)
            return
        }

        // On success the whole batch is done, including the preserved-cell clears.
        runCatching {
            renderItems(
                atlasState, target, renderable, guiSize, guiSize,
                if (preserveOthers) changed else emptyList(),
            )
        }.onSuccess { return }

        // The batch may have drawn partially. Clear every dirty cell,
        // including one that was already failed, then retry one item at a time.
        clearCells(target, if (preserveOthers) changed else renderable, layout)
        // Each retry draws one entry with no preserved clears, because the cells have just been
        // cleared above.
        for (entry in renderable) {
            val single = listOf(entry)
            runCatching {
                renderItems(atlasState, target, single, guiSize, guiSize, preserved = emptyList())
            }.onFailure { throwable ->
                markFailed(entry, "rendering", throwable)
                clearCells(target, single, layout)
            }
        }
    }

    /**
     * Draws each entry at its GUI position (x, y) with an orthographic GUI space of guiWidth by
     * guiHeight units, scissored to its own cell. Cells listed in preserved are cleared first, so
     * other cells keep their content.
     */
    private fun renderItems(
        page: AtlasState,
        target: RenderTarget,
        entries: List<IconEntry>,
        guiWidth: Int,
        guiHeight: Int,
        preserved: List<IconEntry>,
    ) {
        val mc = Minecraft.m_20213497()
        val layout = checkNotNull(page.layout)
        val cellSize = layout.iconSizePx
        // The current matrix mode is read from GL so that the finally block at the end can hand it
        // back unchanged.
        val previousMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE)
        GlHelper.m_76931806(GL11.GL_PROJECTION)
        GlHelper.m_55305366()
        GlHelper.m_89802155()
        GlHelper.m_80062613(
            0.0, guiWidth.toDouble(), guiHeight.toDouble(), 0.0, 1000.0, 3000.0
        )
        GlHelper.m_76931806(GL11.GL_MODELVIEW)
        GlHelper.m_55305366()
        GlHelper.m_89802155()
        GlHelper.m_36201038(0f, 0f, -2000f)
        try {
            target.m_33031986(true)
            RenderStateHelper.m_28358909()
            // Depth testing is enabled below for the drawing, and afterwards it is turned off
            // again only if it was off before.
            val depthWasEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST)
            GlHelper.m_62426402()
            // Enable scissoring once for every preserved clear and changed item.
            GL11.glEnable(GL11.GL_SCISSOR_TEST)
            try {
                if (preserved.isNotEmpty()) {
                    GlHelper.m_50954362(0f, 0f, 0f, 0f)
                    GlHelper.m_36537441(1.0)
                    GlHelper.m_61633217(true, true, true, true)
                    GlHelper.m_94091499(true)
                    for (index in preserved.indices) {
                        val entry = preserved[index]
                        // Cell rows count down from the top, while scissor y counts from the
                        // bottom of the target. For example, if f_78498832 is 96 and cells are 32
                        // px, row 1 starts at 96 - 32 - 32 = 32.
                        val gy = entry.y / CELL_SIZE
                        GL11.glScissor(
                            entry.x / CELL_SIZE * cellSize,
                            target.f_78498832 - gy * cellSize - cellSize,
                            cellSize,
                            cellSize,
                        )
                        GlHelper.m_10221654(GL11.GL_COLOR_BUFFER_BIT or GL11.GL_DEPTH_BUFFER_BIT)
                    }
                }
                for (index in entries.indices) {
                    val entry = entries[index]
                    val gx = entry.x / CELL_SIZE
                    val gy = entry.y / CELL_SIZE
                    GL11.glScissor(
                        gx * cellSize,
                        target.f_78498832 - gy * cellSize - cellSize,
                        cellSize,
                        cellSize,
                    )
                    // Each item draw is bracketed by a pair of GlHelper calls, with the closing
                    // call in a finally so it runs even when drawing throws.
                    GlHelper.m_55305366()
                    try {
                        mc.m_84598725().m_28591838(
                            entry.stack,
                            entry.x,
                            entry.y,
                        )
                    } finally {
                        GlHelper.m_23590488()
                    }
                }
            } finally {
                GL11.glDisable(GL11.GL_SCISSOR_TEST)
                if (!depthWasEnabled) GlHelper.m_21251773()
                RenderStateHelper.m_94129982()
                mc.m_17688331().m_33031986(true)
            }
        } finally {
            // Unwinds the modelview and projection setup in reverse order of the calls made before
            // the try.
            GlHelper.m_76931806(GL11.GL_MODELVIEW)
            GlHelper.m_23590488()
            GlHelper.m_76931806(GL11.GL_PROJECTION)
            GlHelper.m_23590488()
            GlHelper.m_76931806(previousMode)
        }
    }

    private fun clearTarget(target: RenderTarget) { target.m_28431709() }

    /**
     * Clears each entry's cell to the target's own size by scaling GUI coordinates. For example,
     * with 3 cells per side, guiSize 48 and f_30707394 96, entry.x 16 maps to x0 32 and x1 64.
     */
    private fun clearCells(target: RenderTarget, entries: List<IconEntry>, layout: AtlasLayout) {
        val guiSize = layout.iconsPerSide * CELL_SIZE
        target.m_33031986(false)
        GlHelper.m_50954362(0f, 0f, 0f, 0f)
        GlHelper.m_36537441(1.0)
        GlHelper.m_61633217(true, true, true, true)
        GlHelper.m_94091499(true)
        GL11.glEnable(GL11.GL_SCISSOR_TEST)
        try {
            for (index in entries.indices) {
                val entry = entries[index]
                val x0 = entry.x * target.f_30707394 / guiSize
                val y0 = entry.y * target.f_78498832 / guiSize
                val x1 = (entry.x + CELL_SIZE) * target.f_30707394 / guiSize
                val y1 = (entry.y + CELL_SIZE) * target.f_78498832 / guiSize
                val width = x1 - x0
                val height = y1 - y0
                // Flips y because the scissor box is measured from the bottom edge, while entry.y
                // is measured from the top.
                GL11.glScissor(x0, target.f_78498832 - y1, width, height)
                GlHelper.m_10221654(GL11.GL_COLOR_BUFFER_BIT or GL11.GL_DEPTH_BUFFER_BIT)
            }
        } finally {
            GL11.glDisable(GL11.GL_SCISSOR_TEST)
            Minecraft.m_20213497().m_17688331().m_33031986(true)
        }
    }

    /**
     * Reconcile slots and pages only when a handle opened, closed or changed
     * its requested size.
     */
    private fun reconcileTopology() {
        // Volatile fast path; the flag is checked again under the lock because another thread may
        // have reconciled in between.
        if (!topologyDirty) return
        synchronized(lock) {
            if (!topologyDirty) return
            // With no handles left, every page is dropped and the hooks are removed; the next
            // setRenderSizePx installs them again.
            if (active.isEmpty()) {
                destroyAtlases()
                topologyDirty = false
                releaseHooks()
                return
            }
            val maxTextureSizePx = maxSupportedTextureSize()
            for (page in atlases.values) {
                // Walks backwards because releaseSlot removes entries from this same list.
                for (index in page.entries.indices.reversed()) {
                    val entry = page.entries[index]
                    // Closed handles and handles whose requested size moved leave their page here.
                    // Resized ones are placed on their new page below.
                    if (entry !in active || entry.requestedSizePx != page.renderSizePx) {
                        releaseSlot(entry)
                    }
                }
            }
            for (entry in active) {
                // Entries with no requested size yet stay unplaced.
                if (entry.atlas == null && entry.requestedSizePx > 0) {
                    // A stack that matches a recorded failed variant starts failed, so it gets a
                    // slot but is never drawn.
                    entry.failedStack = findFailedVariant(entry.stack)
                    entry.failed = entry.failedStack != null
                    allocateSlot(
                        atlases.getOrPut(entry.requestedSizePx) { AtlasState(entry.requestedSizePx) },
                        entry,
                        maxTextureSizePx,
                    )
                }
            }
            // Pages left without entries have their targets disposed and are removed.
            val iterator = atlases.values.iterator()
            while (iterator.hasNext()) {
                val page = iterator.next()
                if (page.entries.isEmpty()) {
                    disposeAtlas(page)
                    iterator.remove()
                }
            }
            topologyDirty = false
        }
    }

    /**
     * Reuses a free or never-used slot first. Otherwise it enlarges the grid, moves all placed
     * entries to their slot indexes in the new layout and takes the first new slot.
     */
    private fun allocateSlot(page: AtlasState, entry: IconEntry, maxTextureSizePx: Int) {
        takeFreeSlot(page)?.let { occupy(page, entry, it); return }

        val oldLayout = page.layout
        // Grows capacity to at least 1.5 times the next count. For example, 0 gives 2 per side (4
        // slots), 4 gives ceil(sqrt(7.5)) = 3 (9 slots), 9 gives 4 (16 slots), and 16 gives 6 (36
        // slots).
        val iconsPerSide = ceil(sqrt(((oldLayout?.capacity ?: 0) + 1) * 1.5)).toInt()
        // Shrink cells if the grown atlas would exceed the texture size limit.
        val cellSize = page.renderSizePx.coerceAtMost(maxTextureSizePx / iconsPerSide)
            .coerceAtLeast(1)
        val newLayout = AtlasLayout(iconsPerSide, cellSize)
        resetAtlas(page, newLayout)
        // Slot indexes stay the same, but their grid positions shift with the new iconsPerSide, so
        // the page is rebuilt in full.
        for (placed in page.entries) place(placed, placed.slot, newLayout)
        // The new capacity is always larger than the old one, so a slot is available here.
        occupy(page, entry, checkNotNull(takeFreeSlot(page)))
    }

    /**
     * Released slots are reused oldest first. New slots are given out up to the layout's capacity,
     * and null means the grid is full.
     */
    private fun takeFreeSlot(page: AtlasState): Int? =
        page.freeSlots.pollFirst() ?: if (page.nextUnusedSlot < (page.layout?.capacity ?: 0))
            page.nextUnusedSlot++ else null

    /**
     * Fails if the entry is already on a page. Otherwise it positions the entry and forces both
     * the resolve step and a page check.
     */
    private fun occupy(page: AtlasState, entry: IconEntry, slot: Int) {
        check(entry.atlas == null) { "Item atlas entry is already placed" }
        entry.atlas = page
        place(entry, slot, checkNotNull(page.layout))
        page.entries += entry
        // The item is fresh even when it reuses another icon's slot.
        // Draw and resolve it even when its stack and animation state are static.
        entry.identityInitialized = false
        page.cleanTick = -1
    }

    /**
     * The slot becomes free, while the published fields are kept so publishPlacements notices the
     * move on the entry's next page.
     */
    private fun releaseSlot(entry: IconEntry) {
        val page = entry.atlas ?: return
        page.entries.remove(entry)
        entry.atlas = null
        page.freeSlots.addLast(entry.slot)
    }

    /**
     * Used as the upper bound for a page's full texture size.
     */
    private fun maxSupportedTextureSize(): Int {
        return Minecraft.m_48314345()
    }

    /**
     * Keeps the GPU target; the page is redrawn in full on the next render.
     */
    private fun resetAtlas(state: AtlasState, layout: AtlasLayout?) {
        synchronized(lock) {
            // Keep the GPU target; the page is redrawn in full on the next render.
            state.layout = layout
            state.rebuild = true
        }
    }

    /**
     * Caller may already hold lock. It disposes every page and empties the map, then marks the
     * layout dirty so pages and targets are built again on the next render.
     */
    private fun destroyAtlases(queueRendererDisposal: Boolean = false) {
        synchronized(lock) {
            // Every handle loses its placement.
            invalidateEntries(active.toList())
            for (state in atlases.values) disposeAtlas(state)
            atlases.clear()
            // Recreate all GPU targets on demand.
            topologyDirty = true
        }
    }

    /**
     * Unplaces every entry. Clearing publishedTarget makes publishPlacements queue each one again
     * once it has been drawn on a new page.
     */
    private fun disposeAtlas(state: AtlasState) {
        state.offscreenTarget.dispose()
        contentGeneration++
        for (entry in state.entries) {
            entry.atlas = null
            entry.publishedTarget = null
        }
        state.entries.clear()
        state.freeSlots.clear()
        state.nextUnusedSlot = 0
    }

    /**
     * Maps a slot to GUI units and to source pixels. For example, with 3 per side and 32 px cells,
     * slot 4 lies at GUI (16, 16) and its source is (32, 32) to (64, 64).
     */
    private fun place(entry: IconEntry, slot: Int, layout: AtlasLayout) {
        val x = (slot % layout.iconsPerSide) * CELL_SIZE
        val y = (slot / layout.iconsPerSide) * CELL_SIZE
        val textureScale = layout.iconSizePx.toFloat() / CELL_SIZE
        entry.slot = slot
        entry.x = x
        entry.y = y
        entry.atlasSource[0] = x * textureScale
        entry.atlasSource[1] = y * textureScale
        entry.atlasSource[2] = (x + CELL_SIZE) * textureScale
        entry.atlasSource[3] = (y + CELL_SIZE) * textureScale
    }

    /**
     * Handle returned by open. The sizing fields are written by the drawing side, and the slot,
     * resolve, failure and publish fields are written by the atlas code.
     */
    private class IconEntry(stack: ItemStack) : McItemIconHandle {
        override var stack: ItemStack = stack
        val revisionState = mutableIntStateOf(0)
        /**
         * Rounded page size asked for; 0 until setRenderSizePx runs, and an entry with 0 is never
         * placed.
         */
        var requestedSizePx: Int = 0
        /**
         * Rounded size set by setBaseSize; when it is 0, pageFor simply rounds the drawn size.
         */
        var baseSizePx: Int = 0
        /**
         * Smallest multiple of baseSizePx that pageFor will request.
         */
        var reservedMultiple: Int = 1
        /**
         * Time a smaller draw size was first seen, or 0 when no shrink is pending.
         */
        var shrinkSinceNs: Long = 0L
        var shrinkTargetPx: Int = 0
        var closedFlag = false
        override val isClosed: Boolean get() = closedFlag
        override val revision: Int get() = revisionState.intValue

        var slot: Int = 0
        var x: Int = 0
        var y: Int = 0
        val atlasSource = FloatArray(4)
        var atlas: AtlasState? = null
        var animated: Boolean = false
        // Built-in models have no change detector, so they are redrawn
        // periodically.
        var special: Boolean = false
        /**
         * Time at which a built-in model's next periodic redraw becomes due.
         */
        var specialRefreshAtNs: Long = 0L
        var failed: Boolean = false
        var failedStack: ItemStack? = null
        var identityInitialized: Boolean = false
        /**
         * Values seen at the last resolve, compared by variantChanged.
         */
        var resolvedTick: Int = -1
        var resolvedStack: ItemStack? = null
        var resolvedNbt: Any? = null
        var resolvedMeta: Int = 0
        var resolvedItem: Any? = null
        /**
         * Last target, layout, slot and failed state announced through a revision bump.
         */
        var publishedTarget: RenderTarget? = null
        var publishedLayout: AtlasLayout? = null
        var publishedSlot: Int = -1
        var publishedFailed: Boolean = false
        /**
         * Committed identity and a spare buffer that resolveIconState swaps with it.
         */
        var committedIdentity = IdentityBuffer()
        var scratchIdentity = IdentityBuffer()
        /**
         * Long.MIN_VALUE marks that no decoration key has been recorded yet.
         */
        var decorationKey: Long = Long.MIN_VALUE
        override var decorations: Boolean = true

        /** Requests a page with the given cell size; the atlases are
         *  reconciled on the next render. */
        fun setRenderSizePx(size: Int) {
            synchronized(lock) {
                // A size of 0 becomes 1 and then 16; sizes above MAX_CELL_PX are clamped to it. An
                // unchanged size or a closed handle returns here, so no hooks are installed.
                val requested = pageSizeFor(size.coerceIn(1, MAX_CELL_PX))
                if (closedFlag || requestedSizePx == requested) return
                requestedSizePx = requested
                topologyDirty = true
            }
            // Installs hooks outside the lock.
            ensureHooks()
        }

        /**
         * With a base size, pages are multiples of it and no smaller than reservedMultiple. For
         * example, base 32 with reserve 2 gives 64 for a drawn size of 40 and 128 for 100. A
         * result over MAX_CELL_PX falls back to plain rounding.
         */
        private fun pageFor(drawnPx: Int): Int {
            val drawn = drawnPx.coerceIn(1, MAX_CELL_PX)
            if (baseSizePx <= 0) return pageSizeFor(drawn)
            val page = baseSizePx * maxOf(
                reservedMultiple,
                (drawn + baseSizePx - 1) / baseSizePx,
            )
            return if (page <= MAX_CELL_PX) page else pageSizeFor(drawn)
        }

        /**
         * Growth takes effect at once. A smaller size must persist for SHRINK_DELAY_NS across
         * draws before the page shrinks, and the time is reset whenever a draw needs the current
         * size or more.
         */
        fun drawnAt(drawnPx: Int) {
            val page = pageFor(drawnPx)
            when {
                page >= requestedSizePx -> {
                    shrinkSinceNs = 0L
                    if (page > requestedSizePx) setRenderSizePx(page)
                }

                else -> {
                    val now = System.nanoTime()
                    shrinkTargetPx = page
                    if (shrinkSinceNs == 0L) {
                        shrinkSinceNs = now
                    } else if (now - shrinkSinceNs >= SHRINK_DELAY_NS) {
                        shrinkSinceNs = 0L
                        setRenderSizePx(page)
                    }
                }
            }
        }

        /**
         * Non-finite or non-positive sizes are ignored.
         */
        override fun setBaseSize(devicePx: Float, maxScale: Float) {
            // Ignore non-finite or non-positive sizes.
            if (closedFlag || !devicePx.isFinite() || devicePx <= 0f) return
            baseSizePx = pageSizeFor(renderPx(devicePx).coerceIn(1, MAX_CELL_PX))
            // Reserve room for the largest scale the icon may be drawn at.
            reservedMultiple = if (maxScale.isFinite() && maxScale > 1f) {
                // For example, a scale of 2.0 reserves 2 times the base and 2.3 reserves 3.
                ceil(maxScale - 0.01f).toInt()
            } else {
                1
            }

            // This can only grow the request; a smaller reserve leaves the current request in
            // place until drawnAt shrinks it.
            val reserved = pageFor(baseSizePx)
            if (requestedSizePx < reserved) {
                shrinkSinceNs = 0L
                setRenderSizePx(reserved)
            }
        }

        /**
         * Takes a new stack if it is a different object. A failed entry is cleared only when the
         * new stack is a different variant, and setting cleanTick to -1 makes its page check it on
         * the next render.
         */
        override fun update(stack: ItemStack) {
            synchronized(lock) {
                if (closedFlag || this.stack === stack) return
                this.stack = stack
                // Resetting the key makes onTick record the next key as a baseline, without
                // bumping the revision.
                decorationKey = Long.MIN_VALUE
                val failedStack = failedStack
                // A healthy icon has no failure to revoke. A failed one is
                // retried only for an actual stack-variant change.
                if (failedStack != null && !failedStack.sameVariant(stack)) {
                    releaseFailure(this)
                    identityInitialized = false
                }
                // Immediately mark stale textures. Invalidate only after the
                // recapture publishes its placement.
                atlas?.cleanTick = -1
            }
        }

        /**
         * Returns false when nothing was drawn. The size request is still recorded first, so a
         * handle that cannot draw yet still gets a page of the right size.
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
            // Reading the revision registers it with the snapshot system, so a revision bump
            // redraws the caller.
            revisionState.intValue
            drawnAt(renderPx(ctx, maxOf(w, h)))
            if (!available.value) return false
            val state = readyAtlas(this) ?: return false
            // An unplaced entry still has an empty source rectangle and draws nothing.
            if (atlasSource[2] <= atlasSource[0] || atlasSource[3] <= atlasSource[1]) return false
            val textures = ctx.renderer as? TextureRenderer ?: return false
            val target = state.offscreenTarget.target ?: return false
            val layout = state.layout ?: return false
            val size = layout.atlasSizePx.toFloat()
            // Source pixels are divided by the texture size, and v is one minus the result. For
            // example, source (32, 32, 64, 64) on a 96 px page gives u from 0.333 to 0.667 and v
            // from 0.667 to 0.333.
            textures.texture(
                target,
                x,
                y,
                w,
                h,
                atlasSource[0] / size,
                1f - atlasSource[1] / size,
                atlasSource[2] / size,
                1f - atlasSource[3] / size,
                alpha.coerceIn(0f, 1f),
            )
            return true
        }

        override fun drawDecorations(
            ctx: RenderContext,
            x: Float,
            y: Float,
            size: Float,
            countOverride: String?,
        ) {
            if (closedFlag) return
            // Read the revision so decoration changes redraw the caller.
            revisionState.intValue
            McItemDecorations.draw(ctx, stack, x, y, size, countOverride)
        }

        /**
         * Only marks the handle closed and the layout dirty. Its slot is freed on the next
         * reconcileTopology, and its shared failed variant is dropped if no other handle uses it.
         */
        override fun close() {
            synchronized(lock) {
                if (closedFlag) return
                closedFlag = true
                active.remove(this)
                releaseFailure(this)
                topologyDirty = true
            }
        }
    }

    /**
     * Growable parallel arrays of typed values. Kind 0 compares references by identity, kind 1
     * compares ints and kind 2 compares with equals.
     */
    private class IdentityBuffer {
        private var kinds = ByteArray(16)
        private var refs = arrayOfNulls<Any>(16)
        private var ints = IntArray(16)
        private var size = 0

        /**
         * Nulls the stored references so the buffer does not keep old models or items reachable.
         */
        fun clear() {
            for (index in 0 until size) refs[index] = null
            size = 0
        }

        fun ref(value: Any?) {
            ensureCapacity()
            kinds[size] = 0
            refs[size] = value
            size++
        }

        fun int(value: Int) {
            ensureCapacity()
            kinds[size] = 1
            ints[size] = value
            size++
        }

        fun value(value: Any?) {
            ensureCapacity()
            kinds[size] = 2
            refs[size] = value
            size++
        }

        /**
         * Equal only when both buffers hold the same kinds in the same order and each pair matches
         * under its own rule.
         */
        fun sameAs(other: IdentityBuffer): Boolean {
            if (size != other.size) return false
            for (index in 0 until size) {
                if (kinds[index] != other.kinds[index]) return false
                when (kinds[index].toInt()) {
                    0 -> if (refs[index] !== other.refs[index]) return false
                    2 -> if (refs[index] != other.refs[index]) return false
                    else -> if (ints[index] != other.ints[index]) return false
                }
            }
            return true
        }

        /**
         * Doubles all three arrays together, so every index stays valid in each of them.
         */
        private fun ensureCapacity() {
            if (size < kinds.size) return
            val capacity = size * 2
            kinds = kinds.copyOf(capacity)
            refs = refs.copyOf(capacity)
            ints = ints.copyOf(capacity)
        }
    }
}
