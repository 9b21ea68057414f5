package org.melmevik.compose.minecraft.render.blaze

import androidx.compose.runtime.internal.StabilityInferred
import net.minecraft.class_11228
import net.minecraft.class_11246
import net.minecraft.class_11659
import net.minecraft.class_310
import org.melmevik.compose.minecraft.compat.GnetumOffscreenState
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.render.gl.GlHost

// Pool of GuiRenderers used for offscreen GUI replays. Each slot owns its own render state. A slot is replayed at most [MAX_RENDERS_PER_FRAME]
// times per frame, and slots left idle for longer than [IDLE_FRAMES] are closed at the end of a frame.
@StabilityInferred(parameters = 1)
internal object OffscreenGuiRenderers {
    // max replays of any one slot per frame
    private const val MAX_RENDERS_PER_FRAME = 3
    // until this many slots exist, a slot already used this frame isn't reused; a new slot is created instead
    private const val SPREAD_SLOTS = 8
    private const val IDLE_FRAMES = 60 // drop slots idle for longer than this
    private const val WARM_SLOTS = 1 // idle slots kept even past IDLE_FRAMES

    // With the Vulkan mod installed, every replay in a frame gets a slot of its own.
    private val spreadSlots = if (GlHost.isVulkanModInstalled) Int.MAX_VALUE else SPREAD_SLOTS

    class Slot(val state: class_11246, val renderer: class_11228) {
        internal var renders = 0
        internal var held = false
        internal var lastFrame = 0L
    }

    private val slots = ArrayList<Slot>()
    private var frame = 0L

    init {
        // At the end of each frame: close slots idle for a while and reset per-frame counters
        HostEvents.onFrameEnd {
            frame++
            var warm = 0
            val it = slots.iterator()
            while (it.hasNext()) {
                val s = it.next()
                // Short-circuit order matters: warm counts only slots that are idle and not held,
                // so the first WARM_SLOTS such slots in list order are kept. Example: last used at
                // frame 10, a slot becomes eligible once frame reaches 71.
                if (frame - s.lastFrame > IDLE_FRAMES && !s.held && warm++ >= WARM_SLOTS) {
                    it.remove()
                    s.renderer.close()
                } else {
                    // Kept slots, including warm ones, start the next frame with a fresh per-frame
                    // budget.
                    s.renders = 0
                }
            }
        }
    }

    /**
     * Returns the least used free slot if its per-frame budget isn't spent, or a new slot otherwise. A slot already used this frame is only
     * reused once at least [SPREAD_SLOTS] slots exist, and never more than [MAX_RENDERS_PER_FRAME] times per frame.
     */
    fun acquire(mc: class_310): Slot {
        // Held slots map to Int.MAX_VALUE, so a held slot is picked only when every slot is held,
        // and the check below then creates a new one.
        val s = slots.minByOrNull { if (it.held) Int.MAX_VALUE else it.renders }
        val slot = if (s == null || s.held || (s.renders > 0 && (slots.size < spreadSlots || s.renders >= MAX_RENDERS_PER_FRAME))) {
            // Only states implementing GnetumOffscreenState get marked offscreen.
            val state = class_11246().also { (it as? GnetumOffscreenState)?.`polycompose$markOffscreen`() }
            Slot(state, create(mc, state)).also { slots.add(it) }
        } else {
            s
        }
        // A held slot is never picked by acquire or closed at frame end until release() clears it.
        slot.held = true
        slot.renders++
        slot.lastFrame = frame
        return slot
    }

    fun release(slot: Slot) {
        slot.held = false
    }

    private fun create(mc: class_310, state: class_11246): class_11228 = class_11228(
        state,
        mc.method_22940().method_23000(),
        mc.field_1773.method_72910() as class_11659,
        mc.field_1773.method_72911(),
        emptyList(),
    )
}
