package org.melmevik.compose.minecraft.render.blaze

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import net.minecraft.class_11228
import net.minecraft.class_11246
import net.minecraft.class_276
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_5481
import org.melmevik.compose.minecraft.compat.GnetumCompat
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.render.GuiTargetRedirect
import org.melmevik.compose.minecraft.render.OffscreenTarget

/**
 * Minecraft text outlines rendered into offscreen targets, cached by
 * string + scale + fraction, so repeated text draws as a single pre-baked sprite.
 *
 * Entries are kept in an access-ordered LRU map. Above [MAX_ENTRIES] entries unused
 * for a second are freed; above [HARD_MAX_ENTRIES] the least recently used are freed
 * regardless. Released targets are pooled for reuse, and a resource reload drops
 * every entry.
 */
@StabilityInferred(parameters = 1)
object McOutlines {
    data class Key(val text: String, val kx: Float, val ky: Float, val fx: Float, val fy: Float, val literal: Boolean = false)

    /**
     * Build/fetch the cached outline for a string, or null for a non-positive scale.
     * The fractional offsets are rounded to eighths of a pixel.
     */
    fun get(text: String, kx: Float, ky: Float, fx: Float, fy: Float, literal: Boolean = false): Outline? {
        if (kx <= 0f || ky <= 0f) return null
        /**
         * Fractions are rounded so near-equal offsets share one entry; for example, fx = 0.3 gives
         * 2.4 eighths, which rounds to 2, stored as 0.25.
         */
        val key = Key(text, kx, ky, (fx * 8).roundToInt() / 8f, (fy * 8).roundToInt() / 8f, literal)
        entries[key]?.let { return it }

        val font = class_310.method_1551().field_1772
        val lines = textLines(text)
        val width = lines.maxOf { font.method_30880(visualOrder(it, literal)) }
        /**
         * The pad follows the larger scale, so one-font-pixel offset copies fit on both axes; with
         * kx = 1.5 and ky = 3 the pad is ceil(2 × 3) = 6.
         */
        val pad = ceil(PAD_FONT_PX * max(kx, ky))
        /**
         * For example, a width of 50 at kx = 2 with pad 4 gives ceil(100 + 8 + 1) = 109.
         */
        val w = ceil(width * kx + 2f * pad + 1f)
        val h = ceil(lines.size * font.field_2000 * ky + 2f * pad + 1f)

        return Outline(key, lines, pad, w, h, generation).also {
            entries[key] = it
            evict()
        }
    }

    /** One cached string+scale+fraction outline. */
    @StabilityInferred(parameters = 0)
    class Outline internal constructor(
        internal val key: Key,
        /** The text split into lines. */
        private val lines: List<String>,
        /** Inset of the text within the target. */
        val pad: Float,
        /** Size of the outlined block. */
        val w: Float,
        val h: Float,
        /** Resource generation the outline was created in; a reload makes the entry stale. */
        private val generation: Int,
    ) {
        /**
         * Whether the source carries the obfuscation code `§k`; such an outline is
         * re-rendered on every [prepare].
         */
        internal val obfuscated = !key.literal && key.text.contains("§k", ignoreCase = true)
        /**
         * Starts dirty so the first prepare always renders.
         */
        private var dirty = true
        internal var lastUsed = System.nanoTime()
        private var target: OffscreenTarget? = null

        /** Renders the outline if needed and returns its render target, or null if it could not be rendered. */
        fun prepare(): class_276? {
            lastUsed = System.nanoTime()
            if (target == null && generation == McOutlines.generation) {
                // Re-register an entry that was evicted; if its key was cached again, that entry renders instead.
                val current = entries.getOrPut(key) { this }
                if (current !== this) return current.prepare()
            } else if (target == null) {
                // A reload made this outline stale; the current outline for its key renders instead.
                return get(key.text, key.kx, key.ky, key.fx, key.fy, key.literal)?.prepare()
            }
            if (dirty || obfuscated) {
                render()
            } else if (target?.target == null) {
                // The target was released or never resolved.
                render()
            }
            return target?.target
        }

        /** Returns the target to the pool, or disposes it when the pool is full. */
        internal fun release() {
            val retired = target ?: return
            // Cleared before pooling, so a later prepare acquires a fresh target and re-registers
            // the entry.
            target = null
            if (pool.size < MAX_POOLED) {
                pool.add(retired)
            } else {
                retired.dispose()
            }
        }

        private fun render() {
            // Target sizes are chosen by [fit] in TARGET_STEP steps; excess transparent
            // margin is invisible.
            val needW = w.toInt()
            val needH = h.toInt()
            val rt = target ?: acquire(needW, needH).also { target = it }
            val fitted = rt.target
            // With needW = 40, a current width of 64 is kept, since it lies within 40..112; a
            // current width of 128 is replaced by 64.
            if (!rt.resolve(
                    fit(fitted?.field_1482 ?: 0, needW),
                    fit(fitted?.field_1481 ?: 0, needH),
                )
            ) return // stays dirty and retries on the next prepare
            val target = rt.target ?: return

            rt.clear()
            val mc = class_310.method_1551()

            val slot = OffscreenGuiRenderers.acquire(mc)
            // The inner finally restores Gnetum state before the slot is handed back, and the
            // outer one releases the slot even if rendering or restoring throws.
            try {
                try {
                    renderInto(mc, slot.state, slot.renderer, target)
                } finally {
                    GnetumCompat.restore()
                }
            } finally {
                OffscreenGuiRenderers.release(slot)
            }
            dirty = false // only after a real render
        }

        private fun renderInto(mc: class_310, state: class_11246, renderer: class_11228, target: class_276) {
            val graphics = class_332(mc, state, target.field_1482, target.field_1481)
            val font = mc.field_1772
            val ox = pad + key.fx
            val oy = pad + key.fy

            for (line in lines.indices) {
                val text = lines[line]
                // Empty lines draw nothing but keep their row, because y comes from the line
                // index.
                if (text.isEmpty()) continue
                val seq = uncolored(visualOrder(text, key.literal))
                // OFFSETS holds x, y pairs, so this stamps eight copies per line.
                for (i in OFFSETS.indices step 2) {
                    val pose = graphics.method_51448()
                    pose.pushMatrix()
                    pose.translate(ox, oy + snap(line * font.field_2000 * key.ky))
                        // Scale before the offsets, so each copy is shifted by one scaled font pixel.
                        .scale(key.kx, key.ky)
                        .translate(OFFSETS[i], OFFSETS[i + 1])
                    // Minecraft's own glyph emitter, in white and without shadow.
                    graphics.method_51430(font, seq, 0, 0, -1, false)
                    pose.popMatrix()
                }
            }

            // All stamped copies are flushed to the target in one pass.
            renderGui(renderer, target, 1, GuiTargetRedirect.scissorTransform)
        }
    }

    /** Clears the color of every glyph, so the whole outline is drawn in one color. */
    private fun uncolored(seq: class_5481): class_5481 {
        // The wrapper is lazy and walks the source sequence again on every accept.
        return class_5481 { sink ->
            seq.accept { index, style, code ->
                sink.accept(index, style.method_27703(null), code)
            }
        }
    }

    // The eight neighbouring pixel offsets (x, y pairs) the text is stamped at to form the outline.
    private val OFFSETS = floatArrayOf(
        -1f, -1f, 0f, -1f, 1f, -1f, -1f, 0f,
        1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f,
    )

    /** Padding, in font pixels, so the offset copies stay inside the target. */
    private const val PAD_FONT_PX = 2f

    /** Soft cap; above it entries unused for a second are freed. */
    private const val MAX_ENTRIES = 32

    /** Above this the least recently used entries are freed even if still in use. */
    private const val HARD_MAX_ENTRIES = 64

    // Maximum number of released targets kept for reuse.
    private const val MAX_POOLED = 8

    // Granularity target sizes are rounded up to.
    private const val TARGET_STEP = 32

    // Keeps the current size if it is large enough and not more than about twice too
    // large; otherwise rounds the needed size up to a multiple of TARGET_STEP.
    private fun fit(current: Int, needed: Int): Int =
        if (current in needed..needed * 2 + TARGET_STEP) current
        else ((needed + TARGET_STEP - 1) / TARGET_STEP) * TARGET_STEP

    /**
     * The true flag makes iteration run from least to most recently accessed.
     */
    private val entries = LinkedHashMap<Key, Outline>(16, 0.75f, true)
    private val pool = ArrayList<OffscreenTarget>()
    private var generation = 0

    init {
        HostEvents.onResourcesReloaded {
            // A reload invalidates every outline; the new generation keeps stale ones from re-registering.
            generation++
            entries.values.forEach(Outline::release)
            entries.clear()
        }
    }

    /** Frees entries once the cache grows past its caps. */
    private fun evict() {
        if (entries.size <= MAX_ENTRIES) return
        val now = System.nanoTime()
        // First the entries unused for at least a second, least recently used first,
        // then above the hard cap the least recently used regardless.
        with(entries.values.iterator()) {
            while (entries.size > MAX_ENTRIES && hasNext()) {
                val outline = next()
                // One second, expressed in nanoseconds.
                if (now - outline.lastUsed >= 1_000_000_000L) {
                    // Removing through the iterator keeps the loop from throwing
                    // ConcurrentModificationException.
                    remove()
                    outline.release()
                }
            }
        }
        while (entries.size > HARD_MAX_ENTRIES) {
            // lastUsed is refreshed by prepare as well as by lookups, so it is used here rather
            // than map order.
            val oldest = entries.values.minByOrNull(Outline::lastUsed) ?: break
            entries.remove(oldest.key)
            oldest.release()
        }
    }

    private fun acquire(w: Int, h: Int): OffscreenTarget {
        val best = pool
            .filter { it.target != null && it.target!!.field_1482 >= w && it.target!!.field_1481 >= h }
            .minByOrNull { it.target!!.field_1482.toLong() * it.target!!.field_1481 }
        if (best != null) {
            pool.remove(best)
            return best
        }
        // No pooled target is large enough: reuse any pooled one, which is resized later, or make a new one.
        return pool.removeLastOrNull() ?: OffscreenTarget(false)
    }
}
