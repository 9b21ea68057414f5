package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.renderpearl.api.GpuFormat
import net.minecraft.client.renderer.state.gui.GuiItemRenderState
import net.minecraft.client.renderer.state.gui.GuiRenderState
import org.melmevik.compose.minecraft.platform.HostEvents
import java.util.function.Consumer
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Gives GUI items drawn larger than the vanilla size a bigger GPU slot.
 *
 * A warm entry is a live holder ([Size.holder] != null); a cold entry is just a wanted size. Warm
 * entries serve smaller or equal requests and are released after 10 seconds unused.
 */
internal class GuiItemSlotSizes<H>(
    private val create: (size: Int) -> H,
    private val release: (H) -> Unit,
) {
    class Size<H>(val slotSize: Int) {
        var holder: H? = null
            internal set
        val items = hashSetOf<Any>()

        // Bookkeeping for [pick] and [endFrame].
        internal var wanted = false
        internal var reserved = false
        internal var used = false
        internal var wantedTicks = 0
        internal var lastTick = -1L
        internal var usedAt = 0L
    }

    /** All known slot sizes, warm and cold. */
    private val sizes = ArrayList<Size<H>>(2)

    /**
     * Returns the live list, which assign and endFrame change.
     */
    fun getAll(): List<Size<H>> = sizes

    /** The GUI scale the slots were sized for. */
    private var guiScale = 0

    /** Largest slot size, capped by the device's texture limit. */
    private var maxSlot = 0

    private var sized = false

    /** Assigns a slot and records this item's identity. */
    private val assign = Consumer<GuiItemRenderState> { item ->
        val size = pick(item) ?: return@Consumer
        tintState(item).`polycompose$setSize`(size)
        size.items += item.itemStackRenderState().modelIdentity
        sized = true
    }

    /**
     * Assigns slots for this frame. Returns whether a live slot was assigned.
     */
    fun assign(renderState: GuiRenderState, guiScale: Int): Boolean {
        // Identities are rebuilt every frame from the items assigned in it.
        for (index in sizes.indices) sizes[index].items.clear()
        sized = false

        // Without items there is nothing to size.
        if (renderState.itemModelIdentities.isEmpty()) return false

        // A GUI-scale change invalidates every slot.
        if (guiScale != this.guiScale) {
            // guiScale starts at 0, so the first call also lands here, with nothing to release.
            close()
            this.guiScale = guiScale
        }
        // Measured once. close doesn't reset it.
        if (maxSlot == 0) maxSlot = minOf(MAX_SLOT, maxTextureSize())
        // Counts client ticks for [endFrame].
        tickHook = tickHook ?: HostEvents.onClientTick { ++ticks }
        renderState.forEachItem(assign)
        return sized
    }

    /** The slot for [item], or null without one. */
    private fun pick(item: GuiItemRenderState): Size<H>? {
        // Oversized items are never slotted.
        if (item.oversizedItemBounds() != null) return null

        // A reservation keeps its slot wanted and used even without an item
        // drawn at that size.
        val reserved = toSlot(tintState(item).`polycompose$reservePx`())
        if (reserved != 0) {
            val size = want(reserved)
            size.reserved = true
            size.used = true
        }
        val wanted = slotSize(item)
        // Zero means the vanilla size is enough. A reservation recorded above still stands.
        if (wanted == 0) return null
        // Use the larger of the reservation and the drawn size, so one slot can serve both.
        val target = if (reserved >= wanted) reserved else wanted
        // Mark this size wanted, then borrow the largest warm slot that fits it.
        want(target)
        var best: Size<H>? = null
        for (index in sizes.indices) {
            val candidate = sizes[index]
            // A cold slot has no holder to draw into.
            if (candidate.holder == null || candidate.slotSize > target) continue
            // The largest slot not above the target.
            if (best == null || candidate.slotSize > best.slotSize) best = candidate
        }
        best?.used = true
        return best
    }

    private fun want(slotSize: Int): Size<H> {
        for (index in sizes.indices) {
            val candidate = sizes[index]
            if (candidate.slotSize == slotSize) {
                candidate.wanted = true
                return candidate
            }
        }
        // Sizes stay distinct, since an existing entry is returned above instead of adding
        // another.
        return Size<H>(slotSize).also {
            it.wanted = true
            sizes.add(it)
        }
    }

    /**
     * Allocates reserved slots and slots wanted for more than [SETTLE_TICKS] ticks,
     * drops cold slots no longer wanted, and releases warm slots unused for
     * [UNUSED_NS] nanoseconds.
     */
    fun endFrame() {
        if (sizes.isEmpty()) return
        val now = System.nanoTime()
        // Walk backwards so removeAt doesn't shift slots not yet visited.
        for (index in sizes.indices.reversed()) {
            val size = sizes[index]
            val holder = size.holder
            if (holder == null) {
                // A cold slot is only a record of a possible size. Removing it loses
                // no resource.
                if (!size.wanted) {
                    sizes.removeAt(index)
                    continue
                }
                // Count each client tick once, however many frames it spans.
                if (size.lastTick != ticks) {
                    size.lastTick = ticks
                    ++size.wantedTicks
                }
                // A reservation warms immediately.
                if (size.reserved || size.wantedTicks > SETTLE_TICKS) {
                    // More than SETTLE_TICKS means at least 11 distinct ticks.
                    size.holder = create(size.slotSize)
                    size.usedAt = now
                }
            } else if (size.used) {
                size.usedAt = now
            } else if (now - size.usedAt > UNUSED_NS) {
                release(holder)
                sizes.removeAt(index)
                continue
            }
            // Flags are cleared every frame, so the next assign must mark a slot again to keep it.
            size.wanted = false
            size.reserved = false
            size.used = false
        }
    }

    /** Releases every slot's holder and forgets all slots. */
    fun close() {
        for (index in sizes.indices) sizes[index].holder?.let(release)
        sizes.clear()
    }

    /** The slot size for [item]'s largest on-screen axis scale. */
    private fun slotSize(item: GuiItemRenderState): Int {
        val pose = item.pose()
        val scale = maxOf(
            sqrt(pose.m00() * pose.m00() + pose.m01() * pose.m01()),
            sqrt(pose.m10() * pose.m10() + pose.m11() * pose.m11()),
        )
        // Each scale is the length of a pose axis, so rotation doesn't change it. GUI scale 2 at
        // pose scale 1.5 wants 48 px.
        return toSlot(16 * guiScale * scale)
    }

    /**
     * Rounds [wanted] pixels up to a multiple of 16, capped at [maxSlot]. Returns `0` when
     * no slot above the vanilla size is needed or [wanted] isn't finite.
     */
    private fun toSlot(wanted: Float): Int {
        val base = 16 * guiScale
        // The epsilon keeps float error just above the vanilla size from asking for a slot.
        if (!wanted.isFinite() || wanted <= base + EPSILON) return 0
        // At GUI scale 2 (base 32), 40 px gives ceil(2.5 - 0.001) = 3, so 48. A result at or below
        // base after the cap gives 0.
        return (ceil(wanted / 16 - EPSILON).toInt() * 16).coerceAtMost(maxSlot).takeIf { it > base } ?: 0
    }

    /** The device's largest RGBA8 texture. */
    private fun maxTextureSize(): Int = RenderSystem.getDevice().deviceInfo.limits()
        .maxTextureSizeForFormat(GpuFormat.RGBA8_UNORM)

    companion object {
        /** The unscaled item size in GUI pixels. */
        private const val DEFAULT_SIZE = 16

        /** Slot sizes are multiples of this. */
        private const val STEP = 16

        /** Upper bound on a slot size, further limited by the device. */
        private const val MAX_SLOT = 512

        /** Tolerance for float error in pose scales. */
        private const val EPSILON = 0.001f

        /** Client ticks counted since the hook was installed. */
        private var ticks = 0L
        // Shared by every instance and installed once. ticks keeps counting after close.
        private var tickHook: AutoCloseable? = null

        /** Ticks a size must stay wanted before it is allocated. */
        private const val SETTLE_TICKS = 10

        /** Nanoseconds an unused warm slot lives before release. */
        private const val UNUSED_NS = 10_000_000_000L

        fun sizeOf(item: Any): Size<*>? = tintState(item).`polycompose$size`()

        // Throws ClassCastException when item doesn't implement GuiItemTintState.
        private fun tintState(item: Any): GuiItemTintState = item as GuiItemTintState
    }
}
