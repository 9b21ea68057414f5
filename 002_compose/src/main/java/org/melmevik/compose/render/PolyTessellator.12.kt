package org.melmevik.compose.render

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.round
import kotlin.ranges.coerceIn

@StabilityInferred(parameters = 0)
abstract class PolyTessellator(  ) : PolyRenderer {

    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)

    private val stack = ArrayDeque<State>()

    private val layers = ArrayList<Layer>()
    private var boxCount = 0
    private var colors = IntArray(1024)

    private var count = 0

    // The blend a saveLayer is asking for, consumed by the layer it opens (0 means a plain group).
    private var wantBlend = 0
    /**
     * Int.MAX_VALUE means nothing is being discarded; otherwise it is the stack depth below which
     * discarding ends.
     */
    private var discardFrom = Int.MAX_VALUE

    private var keyScratch = FloatArray(32)
    private var keyTags = ByteArray(32)
    private var keySize = 0

    // A recycled pool of State instances to keep the per-save path allocation-free.
    private val statePool = arrayOfNulls<State>(32)
    private var statePoolSize = 0

    fun shiftedState(saved: Any, dx: Float, dy: Float): Any? {
        // A rotated state cannot be moved by a plain translation, so the caller gets null and must
        // not reuse it.
        val s = saved as State
        if (s.rot != null) {
            return null
        }
        val sy = s.sy
        val sx = s.sx
        val ctx = s.tx + dx
        val cty = s.ty + dy
        val clip = s.clip
        var shifted = s.clip
        if (clip != null) {
            shifted = shiftPairs(clip, dx, dy, clip.size)
        }
        val rclip = s.rclip
        var shifted1 = s.rclip
        if (rclip != null) {
            shifted1 = shiftClip(rclip, dx, dy)
        }
        val mask = s.mask
        var shifted2 = s.mask
        if (mask != null) {
            shifted2 = shiftMask(mask, dx, dy)
        }
        val glyphScale = s.glyphScale
        val hole = s.hole
        var shifted3 = s.hole
        if (hole != null) {
            shifted3 = shiftClip(hole, dx, dy)
        }
        // The copy always has no rotation, and its translation is the old one plus (dx, dy);
        // scale, alpha and glyphScale carry over.
        val state = State(sx, sy, ctx, cty, s.alpha, shifted, shifted1, shifted2, glyphScale, null, shifted3)
        val region = s.region
        var shifted4 = s.region
        if (region != null) {
            shifted4 = shiftRegion(region, dx, dy)
        }
        state.region = shifted4
        return state
    }

    internal fun offsetFrom(key: Any, lx: Float, ly: Float, out: FloatArray, freeClip: Boolean): Boolean {
        if (key !is MovableKey) {
            return false
        }
        val s = state
        if (s.rot != null) {
            return false
        }
        val ctx = s.tx + lx * s.sx
        val cty = s.ty + ly * s.sy
        // The offset is rounded to whole pixels, and the check below rejects the key unless that
        // rounded offset lands within near() of the current origin.
        val dx = round(ctx - key.tx)
        val dy = round(cty - key.ty)
        // Refuse a sub-pixel offset.
        if (!near(key.tx + dx, ctx) || !near(key.ty + dy, cty)) {
            return false
        }
        keySize = 0
        writeStateKey()
        val saved = key.values
        val tags = key.tags
        if (keySize != saved.size) {
            return false
        }
        val cur = keyScratch
        val type = keyTags
        var dynRefX = false
        var dynRefY = false
        for (i in 0 until keySize) {
            if (tags[i] != type[i]) {
                return false
            }
            // Tags 1 and 3 hold x positions, 2 and 4 y positions; 3 and 4 are skipped when the clip is free.
            when (tags[i].toInt()) {
                // Within each axis the first tagged value sets the reference and is not compared;
                // every later value on that axis must equal its saved value moved by the same
                // rounded dx or dy.
                1 -> {
                    if (dynRefX) {
                        if (!near(saved[i] + dx, cur[i])) {
                            return false
                        }
                    } else {
                        dynRefX = true
                    }
                }

                4 -> {
                    if (freeClip) {
                        continue
                    }
                    if (dynRefY) {
                        if (!near(saved[i] + dy, cur[i])) {
                            return false
                        }
                    } else {
                        dynRefY = true
                    }
                }

                3 -> {
                    if (freeClip) {
                        continue
                    }
                    if (dynRefX) {
                        if (!near(saved[i] + dx, cur[i])) {
                            return false
                        }
                    } else {
                        dynRefX = true
                    }
                }

                2 -> {
                    if (dynRefY) {
                        if (!near(saved[i] + dy, cur[i])) {
                            return false
                        }
                    } else {
                        dynRefY = true
                    }
                }

                else -> {
                    if (saved[i].toRawBits() != cur[i].toRawBits()) {
                        return false
                    }
                }
            }
        }
        out[0] = dx
        out[1] = dy
        return true
    }

    /**
     * Absolute tolerance of 0.001 plus one millionth of b; for b = 1000 that allows a difference
     * of up to 0.002.
     */
    private fun near(a: Float, b: Float) = abs(a - b) <= 0.001f + abs(b) * 1e-6f

    // A copy of region [g], its pieces and its parent chain moved by (dx, dy).
    private fun shiftRegion(g: Region, dx: Float, dy: Float): Region {
        val pieces = Array(g.pieces.size) { i ->
            val p = g.pieces[i]
            val cover = Array(p.cover.size) { j -> shiftPairs(p.cover[j], dx, dy, 4) }
            val invLen = p.invLen
            val inner = Array(p.inner.size) { j -> shiftPairs(p.inner[j], dx, dy, 4) }
            val outer = Array(p.outer.size) { j -> shiftPairs(p.outer[j], dx, dy, 4) }
            RegionPiece(cover, invLen, inner, outer, p.l + dx, p.t + dy, p.r + dx, p.b + dy)
        }
        val box = g.box
        var shiftedBox = g.box
        if (box != null) {
            shiftedBox = shiftPairs(box, dx, dy, 4)
        }
        val bounds = shiftPairs(g.bounds, dx, dy, 4)
        // Bottoms are y values only, so they move by dy alone.
        val bottoms = FloatArray(g.bottoms.size) { i -> g.bottoms[i] + dy }
        val src = shiftPairs(g.src, dx, dy, g.src.size)
        val sizes = g.sizes
        val evenOdd = g.evenOdd
        val parent = g.parent
        var shifted: Region? = null
        if (parent != null) {
            shifted = shiftRegion(parent, dx, dy)
        }
        return Region(pieces, shiftedBox, bounds, bottoms, src, sizes, evenOdd, shifted)
    }

    // Copies [a] with its first [countRow] values offset, x lanes by dx and y lanes by dy; the shared sentinels are
    // returned as they are.
    private fun shiftPairs(a: FloatArray, dx: Float, dy: Float, countRow: Int): FloatArray {
        // The shared empty sentinels keep their identity, so the === checks here still recognise
        // them after any number of shifts.
        if (a === NONE || a === NO_SAFE) {
            return a
        }
        val arr = a.copyOf()
        for (i in 0 until countRow) {
            arr[i] += if (i and 1 == 0) dx else dy
        }
        return arr
    }

    // A copy of [c] and its parent chain moved by (dx, dy).
    private fun shiftClip(c: RClip, dx: Float, dy: Float): RClip {
        val edge = shiftPairs(c.edge, dx, dy, c.edge.size)
        val inner = shiftPairs(c.inner, dx, dy, c.inner.size)
        val outer = shiftPairs(c.outer, dx, dy, c.outer.size)
        val parent = c.parent
        var shifted: RClip? = null
        if (parent != null) {
            val unshared = parent
            shifted = shiftClip(unshared, dx, dy)
        }
        val safe = shiftPairs(c.safe, dx, dy, c.safe.size)
        // Only the first four lanes of box are offset; any further lanes are copied unchanged.
        val box = shiftPairs(c.box, dx, dy, minOf(4, c.box.size))
        val rrect = c.rrect
        return RClip(edge, inner, outer, shifted, safe, box, rrect)
    }

    // A copy of [m] with its fade stops moved along the fade's axis by dx or dy; alphas and colors are shared, and
    // the parent chain is shifted too.
    private fun shiftMask(m: Mask, dx: Float, dy: Float): Mask {
        val f = m.fade
        val off = if (f.vertical) dy else dx
        val stops = FloatArray(f.stops.size) { i -> f.stops[i] + off }
        val fade = PolyFade(f.vertical, stops, f.alphas, f.colors)
        val parent = m.parent
        var shifted: Mask? = null
        if (parent != null) {
            val unshared = parent
            shifted = shiftMask(unshared, dx, dy)
        }
        return Mask(fade, shifted)
    }

    // Captures are not shifted here; null tells the caller not to reuse them.
    open fun shiftedCapture(captured: Any, dx: Float, dy: Float): Any? = null

    // A copy of the stride-6 boxes in [b] with the first four lanes of each moved by (dx, dy), x and y alternating;
    // the other two lanes are left as they are.
    protected fun shiftedBoxes(b: FloatArray, dx: Float, dy: Float): FloatArray {
        // Worked example with dx = 2, dy = 3: [0, 0, 10, 10, p, q] becomes [2, 3, 12, 13, p, q].
        if (b.size == 0) {
            return b
        }
        val arr = b.copyOf()
        for (i in arr.indices) {
            val lane = i % 6
            if (lane < 4) {
                arr[i] += if (lane and 1 == 0) dx else dy
            }
        }
        return arr
    }

    fun swapState(saved: Any): Any {
        val prev = state
        // The caller keeps prev, so it is unmarked as pooled and restore will never recycle it.
        prev.pooled = false
        val other = saved as State
        state = other.copy()
        return prev
    }

    fun putState(saved: Any) {
        state = saved as State
    }

    fun stateKey(): Any {
        keySize = 0
        writeStateKey()
        // keyScratch is reused by every key write, so the key gets its own trimmed copy.
        val arr = keyScratch.copyOf(keySize)
        return StateKey(arr)
    }

    fun sameState(key: Any): Boolean {
        if (key !is StateKey) {
            return false
        }
        keySize = 0
        writeStateKey()
        return key.values.copyOfRange(0, key.values.size).contentEquals(keyScratch.copyOfRange(0, keySize))
    }

    fun saveState(): Any {
        return state.copy()
    }

    fun restoreState(saved: Any) {
        state = (saved as State).copy()
    }

    override fun save() {
        val s = state
        // The stack keeps the caller's instance and the new current state is a copy, so edits
        // after save never reach the saved state.
        stack.addLast(s)
        if (statePoolSize == 0) {
            state = s.copy().also { it.pooled = true }
            return
        }
        val n = statePoolSize - 1
        statePoolSize = n
        val reused = statePool[n]!!
        statePool[n] = null
        state = reused.setFrom(s)
    }

    override fun restore() {
        val l = layers.lastOrNull()
        // A layer opened at this depth is closed before the pop, while its state is still current.
        if (l != null && l.depth == stack.size) {
            endLayer(l)
            if (l.resume >= 0) {
                // Hand the deferred blend back to the enclosing scope.
                wantBlend = l.resume
            }
        }
        val done = state
        state = stack.removeLast()
        // Once the stack drops below the depth that started discarding, drawing is kept again.
        if (stack.size < discardFrom) {
            discardFrom = Int.MAX_VALUE
        }
        // Only pool-owned copies return to the pool, never the instance being restored, and at
        // most 32 are held.
        if (done.pooled && done !== state && statePoolSize < statePool.size) {
            done.release()
            statePool[statePoolSize++] = done
        }
    }

    override fun saveLayerAlpha(alpha: Float) {
        save()
        // Full alpha, or a scope already being discarded, needs no layer: a plain save is enough.
        if (alpha >= 1f || discarding) {
            return
        }
        val a = max(alpha, 0f)
        val blend = wantBlend
        // A fully transparent layer whose blend leaves the destination unchanged draws nothing, so
        // everything until its restore is discarded.
        if (alpha <= 0f && zeroSourceKeepsDst(blend)) {
            state.alpha = 0f
            discardFrom = stack.size
            return
        }
        // Without layer support, or with an unsupported blend, the alpha is folded into the state
        // rather than composited.
        if (!layered || blend != 0 && !layerBlendSupported(blend)) {
            state.alpha *= a
            return
        }
        clipImpure()
        // The layer records the draw count and box count at its start, and its alpha replaces the
        // state's, which resets to 1.
        layers.add(
            Layer(
                stack.size,
                state.alpha * a,
                count,
                boxCount,
                mode = blend,
                resume = blend.takeIf { it != 0 } ?: -1,
            ),
        )
        wantBlend = 0
        state.alpha = 1f
    }

    override fun saveLayerBlend(alpha: Float, mode: Int) {
        if (discarding) {
            save()
            return
        }
        // An unsupported mode is composited as a plain group.
        val composite = if (layerBlendSupported(mode)) mode else 0
        if (!layered || alpha <= 0f && zeroSourceKeepsDst(composite)) {
            saveLayerAlpha(alpha)
            return
        }
        save()
        layers.add(Layer(stack.size, state.alpha * max(alpha, 0f), count, boxCount, overwrite = true, mode = composite))
        state.alpha = 1f
    }

    override fun saveAlpha(alpha: Float) {
        save()
        // Alpha outside 0..1 is clamped, so a save can only keep or reduce opacity.
        state.alpha *= alpha.coerceIn(0f, 1f)
    }

    override fun saveLayerEffect(x: Float, y: Float, w: Float, h: Float, radius: Float, chain: PolyEffectChain, alpha: Float) {
        saveLayerEffect(x, y, w, h, radius, chain, alpha, 0)
    }

    protected class Mask(val fade: PolyFade, val parent: Mask?)

    private class MovableKey(val values: FloatArray, val tags: ByteArray, val tx: Float, val ty: Float)

    private class StateKey(val values: FloatArray) {

        override fun equals(other: Any?) = other is StateKey && values.contentEquals(other.values)

        override fun hashCode() = values.contentHashCode()

    }

    companion object {
        private val NONE = FloatArray(0)
        private val NO_SAFE = FloatArray(0)

    }

}
