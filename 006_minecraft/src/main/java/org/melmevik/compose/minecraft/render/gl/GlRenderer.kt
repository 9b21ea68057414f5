/*
 * Records 2D draw calls as GL batches plus live islands, which are callbacks replayed at draw
 * time, and renders both into a framebuffer. Recording goes through the PolyTessellator base:
 * geometry becomes GlProgram.Batch entries, and deferred callbacks become Live records that
 * remember the batch index they sit before. Layers and fades rewrite the recorded tail, grouping
 * runs into Group textures that are drawn offscreen and composited as one quad. At draw time a
 * shared replay renderer runs each live into Segments, every reachable Group is rendered to a
 * pooled target first, and then everything is drawn to the target framebuffer. Layer and
 * Layer.Cache keep a renderer's output across frames, merge stable runs and, while content is
 * plain and unchanged, keep it in a cached target.
 */
package org.melmevik.compose.minecraft.render.gl

import java.nio.ByteBuffer
import java.util.function.IntSupplier
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.class_276
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL12
import org.lwjgl.opengl.GL30
import org.melmevik.compose.minecraft.mc.McItemAtlas
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.minecraft.profile.GlGpuTimer
import org.melmevik.compose.minecraft.render.ColorMath
import org.melmevik.compose.minecraft.render.EffectParams
import org.melmevik.compose.minecraft.render.RenderTargetFbo
import org.melmevik.compose.minecraft.render.TextureRenderer
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileCounter
import org.melmevik.compose.profile.ProfilePhase
import org.melmevik.compose.render.CapturingRenderer
import org.melmevik.compose.render.PolyBackdrop
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyEffectChain
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.PolyTessellator

/**
 * Construction fixes the viewport and GUI sizes the recording is made for. The public constructor
 * records normally; the private inLive form is built only by replayer() and runs live callbacks
 * inline instead of deferring them.
 */
class GlRenderer private constructor(
    private val inLive: Boolean,
) : PolyTessellator(), TextureRenderer, CapturingRenderer {

    constructor() : this(inLive = false)

    /**
     * Recorded batches in draw order; each Live's at indexes into this list.
     */
    private val batches = ArrayList<GlProgram.Batch>()
    /**
     * Live records in ascending at order, since each is appended with the current batches.size.
     */
    private val lives = ArrayList<Live>()
    /**
     * Sizes are read once here, so a renderer made before a window or GUI-width change no longer
     * matches() and describes the old layout.
     */
    private val screenW = McWindow.viewportWidth()
    private val screenH = McWindow.viewportHeight()
    private val guiW = McWindow.guiWidth()
    /**
     * Set when a backdrop effect reads source 1; only reset() clears it again.
     */
    var usesGameFrame = false
        private set
    /**
     * Counts backdrop reads; mark() and since() compare it to tell whether a captured range read
     * the screen and so cannot be moved.
     */
    private var screenReads = 0
    /**
     * Adds the fixed sizes to the state key so recordings made at different sizes never compare as
     * equal.
     */
    override fun writeStateKey() {
        super.writeStateKey()
        keyAdd(screenW.toFloat())
        keyAdd(screenH.toFloat())
        keyAdd(guiW.toFloat())
    }

    /**
     * Compares the sizes fixed at construction with the current window; replayer() replaces its
     * shared instance when this is false.
     */
    fun matches(): Boolean =
        screenW == McWindow.viewportWidth() &&
            screenH == McWindow.viewportHeight() &&
            guiW == McWindow.guiWidth()

    internal fun matches(viewportW: Int, viewportH: Int, guiWidth: Int): Boolean =
        screenW == viewportW && screenH == viewportH && guiW == guiWidth

    /**
     * Drops all batches, lives and the game-frame flag so the renderer can record afresh; replay()
     * calls it before each live callback.
     */
    fun reset() { GlProgram.forget(batches); batches.clear(); lives.clear(); usesGameFrame = false; resetTessellator() }
    /**
     * Flushes first so geometry still pending in the tessellator counts as recorded.
     */
    fun isEmpty(): Boolean { flush(); return batches.isEmpty() && lives.isEmpty() }

    /**
     * Writes the pixel rect [left, top, right, bottom] covering everything recorded, clamped to
     * 0..w and 0..h, and returns false when nothing lands inside. A live without a box may draw
     * anywhere, so it yields the whole surface at once.
     */
    fun drawnBounds(out: IntArray, w: Int, h: Int): Boolean {
        flush(); for (i in lives.indices) if (lives[i].box == null) {
            out[0] = 0; out[1] = 0; out[2] = w; out[3] = h; return true
        }
        // Starts inverted so the first vertex sets all four edges; a box still inverted after the
        // loops means nothing was drawn.
        val box = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        for (k in batches.indices) {
            val b = batches[k]; val v = b.verts
            for (i in b.colors.indices) {
                // Vertices are four floats each (x, y, u, v), so vertex i starts at index i shl 2.
                val x = v[i shl 2]; val y = v[(i shl 2) + 1]
                if (x < box[0]) box[0] = x
                if (y < box[1]) box[1] = y
                if (x > box[2]) box[2] = x
                if (y > box[3]) box[3] = y
            }
        }
        for (k in lives.indices) lives[k].box?.let {
            box[0] = min(box[0], it[0]); box[1] = min(box[1], it[1])
            box[2] = max(box[2], it[2]); box[3] = max(box[3], it[3])
        }
        if (box[0] > box[2] || box[1] > box[3]) return false
        // Edges round outward: a box from 10.4 to 20.6 gives 10 and 21, so partly covered pixels
        // are kept.
        out[0] = kotlin.math.floor(box[0]).toInt().coerceAtLeast(0)
        out[1] = kotlin.math.floor(box[1]).toInt().coerceAtLeast(0)
        out[2] = kotlin.math.ceil(box[2]).toInt().coerceAtMost(w)
        out[3] = kotlin.math.ceil(box[3]).toInt().coerceAtMost(h)
        // Clamping can collapse the rect; content lying wholly left of 0 gives right <= left and
        // returns false.
        return out[2] > out[0] && out[3] > out[1]
    }

    // region Structural capture

    override fun mark(): Any { flush(); transient = false; return intArrayOf(batches.size, lives.size, drawBoxMark, screenReads) }

    /**
     * Packs the range recorded since mark(): copied batches, lives rebased to the range start,
     * draw boxes, and a movable flag. That flag holds only when no backdrop was read and no live
     * was recorded in the range.
     */
    override fun since(mark: Any): Any {
        flush(); val m = mark as IntArray
        // subList is a view; map() below copies the lives before later recording can change the
        // list.
        val captured = lives.subList(m[1], lives.size)
        return Captured(
            ArrayList(batches.subList(m[0], batches.size)),
            captured.map { it.moved(it.at - m[0]) },
            drawBoxesSince(m[2]),
            m[3] == screenReads && captured.isEmpty(),
        )
    }

    /**
     * A capture is reusable only while every batch texture it points to is still alive.
     */
    override fun valid(captured: Any): Boolean {
        val c = captured as Captured
        for (i in c.batches.indices) if (!GlTextures.alive(c.batches[i].texture)) return false
        return true
    }

    /**
     * Returns a translated copy, or null when the capture read the screen, holds a live, or
     * contains a Group or glass batch, whose output depends on position.
     */
    override fun shiftedCapture(captured: Any, dx: Float, dy: Float): Any? {
        val c = captured as Captured
        if (!c.movable) return null
        val out = ArrayList<GlProgram.Batch>(c.batches.size)
        for (i in c.batches.indices) {
            val b = c.batches[i]
            when (b.texture) {
                is GlRenderer.Group -> return null
                is GlGlass.Key -> return null
            }
            out += b.shifted(dx, dy)
        }
        // Lives pass through as they are; a movable capture holds none, since since() sets movable
        // only for an empty live range.
        return Captured(out, c.lives, shiftedBoxes(c.boxes, dx, dy), movable = true)
    }

    /**
     * Same conditions as shiftedCapture(), checked without building the copy.
     */
    override fun recuttable(captured: Any): Boolean {
        val c = captured as Captured
        if (!c.movable) return false
        for (b in c.batches) when (b.texture) { is GlRenderer.Group, is GlGlass.Key -> return false }
        return true
    }

    /**
     * Appends a capture at the end of the recording; lives are rebased to the current batch count
     * so they keep their place among the appended batches.
     */
    override fun append(captured: Any) {
        flush()
        captured as Captured
        // Re-appending a range that read the screen counts as a screen read here too, so an
        // enclosing mark sees its range as not movable.
        if (!captured.movable) screenReads++
        val base = batches.size
        // Example: a live at 2 in the capture, appended after 5 batches, lands at 7.
        for (l in captured.lives) lives += l.moved(l.at + base)
        for (b in captured.batches) batches += b
        appendDrawBoxes(captured.boxes)
    }

    /**
     * Result of since(): batches and lives relative to the captured range start, plus its draw
     * boxes.
     */
    private class Captured(
        val batches: List<GlProgram.Batch>,
        val lives: List<Live>,
        val boxes: FloatArray,
        val movable: Boolean,
    )

    /**
     * True only while replay() runs a live with no key; submitBuffer() then uses the shared live
     * arrays. mark() clears it.
     */
    private var transient = false

    // endregion
    // region Recording

    override fun bitmapTexture(bitmap: PolyBitmap): Any = GlTextures.bitmap(bitmap)

    /**
     * Stores the given arrays as one batch, tagged with the current blend mode.
     */
    override fun submit(texture: Any, premultiplied: Boolean, nearest: Boolean, verts: FloatArray, colors: IntArray, bounds: FloatArray) {
        if (FrameProfiler.enabled) FrameProfiler.count(ProfileCounter.DrawOps, 1L)
        batches.add(GlProgram.Batch(texture, premultiplied, nearest, verts, colors, blendMode))
    }

    override fun submitBuffer(texture: Any, premultiplied: Boolean, nearest: Boolean, verts: FloatArray, colors: IntArray, count: Int, bounds: FloatArray) {
        // A key-less live is redrawn every replay, so its geometry goes into the shared live arrays.
        if (transient && GlLiveArrays.take(count)) {
            // Reached only after take(count) returned true; the copies cover count vertices of
            // four floats and count colours.
            val v = GlLiveArrays.verts
            val c = GlLiveArrays.colors
            System.arraycopy(verts, 0, v, 0, count * 4)
            System.arraycopy(colors, 0, c, 0, count)
            submit(texture, premultiplied, nearest, v, c, bounds)
            return
        }
        // In every other case the base class handles the buffer.
        super.submitBuffer(texture, premultiplied, nearest, verts, colors, count, bounds)
    }

    /**
     * Layers and blend modes need the non-vanilla pipeline.
     */
    override val layered: Boolean get() = !GlHost.vanillaPipeline

    /**
     * Modes are accepted only below 13 and only off the vanilla pipeline.
     */
    override fun blendSupported(mode: Int): Boolean = !GlHost.vanillaPipeline && mode in 0 until 13

    override fun layerBlendSupported(mode: Int): Boolean = blendSupported(mode)

    /**
     * Layer marks hold only the batch and live counts, the two entries split() and fade() read.
     */
    override fun layerMark(): Any = intArrayOf(batches.size, lives.size)

    /**
     * A plain layer is grouped the same way as the effect form, with no effect spec.
     */
    override fun layer(mark: Any, alpha: Float) {
        split(mark, alpha, null)
    }

    override fun layer(mark: Any, alpha: Float, chain: PolyEffectChain, x0: Float, y0: Float, x1: Float, y1: Float, radius: Float, scale: Float) {
        split(mark, alpha, GlEffects.Spec.layer(x0, y0, x1, y1, radius, scale, chain))
    }

    /** Replaces everything recorded since [mark] with groups; glass batches cut the run and stay on their own. */
    private fun split(mark: Any, alpha: Float, effect: GlEffects.Spec?) {
        val m = mark as IntArray
        val sub = batches.subList(m[0], batches.size)
        val subLives = lives.subList(m[1], lives.size)
        // An empty range records nothing, so no group is made.
        if (sub.isEmpty() && subLives.isEmpty()) return
        val out = ArrayList<GlProgram.Batch>()
        var start = 0
        var li = 0
        // Walks to sub.size inclusive so the last run is closed after the final batch; each glass
        // batch ends a run and stays outside any group. Example: mark at batch 5, glass at sub
        // index 3, lives at batches 6 and 9. The first run takes sub 0..2 with the live at 1, the
        // faded glass batch follows, and the second run takes sub 4 onward with the live rebased
        // from 4 to 0.
        for (i in 0..sub.size) {
            if (i < sub.size && sub[i].texture !is GlGlass.Key) continue
            val run = ArrayList<Live>()
            // A live positioned at the glass index draws before it, so it joins the run ending
            // there.
            while (li < subLives.size && subLives[li].at - m[0] <= i) {
                val l = subLives[li++]
                run += l.moved(l.at - m[0] - start)
            }
            // Each run becomes one Group drawn through its composite quad with the current blend;
            // a run with no on-screen extent yields no group and is dropped.
            grouped(ArrayList(sub.subList(start, i)), run, alpha, effect)?.let { out += it.batch.blended(blendMode) }
            // Glass batches bypass the group, so they take the alpha directly.
            if (i < sub.size) out += sub[i].faded(alpha)
            start = i + 1
        }
        // Clearing the views removes the range from the renderer; its lives now exist only inside
        // the groups' replay closures.
        sub.clear()
        subLives.clear()
        batches.addAll(out)
    }

    /**
     * Builds a Group for one run. With lives, the group replays them on demand into its own
     * Segments and compares their stamps to decide whether to redraw.
     */
    private fun grouped(run: List<GlProgram.Batch>, runLives: List<Live>, alpha: Float, effect: GlEffects.Spec?): Group? {
        if (run.isEmpty() && runLives.isEmpty()) return null
        // Stamps taken at the last replay, one per live, read by anyChanged().
        val keys = IntArray(runLives.size)
        val segs = if (runLives.isEmpty()) null else Segments()
        val live: (() -> List<GlProgram.Segment>)? = if (segs == null) null else {
            {
                segments(runLives, segs).also {
                    // Remember the stamps this replay was made with.
                    for (i in runLives.indices) keys[i] = runLives[i].stamp
                }
            }
        }
        // liveBox() is null when any live lacks a box, which makes Group.of cover the whole
        // screen.
        return Group.of(run, live, { anyChanged(runLives, keys) }, liveBox(runLives), alpha, screenW, screenH, effect)
    }

    /**
     * A live without a key always counts as changed, so a group holding one redraws every frame.
     */
    private fun anyChanged(lives: List<Live>, keys: IntArray): Boolean {
        for (i in lives.indices) if (lives[i].changed(keys[i])) return true
        return false
    }

    /**
     * Union of the lives' boxes, or null when there are no lives or any of them has no box.
     */
    private fun liveBox(lives: List<Live>): FloatArray? {
        if (lives.isEmpty()) return null
        val out = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        for (l in lives) {
            val b = l.box ?: return null
            out[0] = min(out[0], b[0]); out[1] = min(out[1], b[1])
            out[2] = max(out[2], b[2]); out[3] = max(out[3], b[3])
        }
        return out
    }

    /**
     * Multiplies alpha into everything recorded since mark. Batches are replaced with faded
     * copies, and lives get a copied state with scaled alpha. Always returns true.
     */
    override fun fade(mark: Any, alpha: Float): Boolean {
        // Alpha of 1 or more changes nothing.
        if (alpha >= 1f) return true
        val m = mark as IntArray
        for (i in m[0] until batches.size) batches[i] = batches[i].faded(alpha)
        for (i in m[1] until lives.size) {
            val l = lives[i]
            val state = l.state.copy().also { it.alpha *= alpha }
            // The rebuilt Live gets a fresh Memo, so the old cached replay is not reused.
            lives[i] = Live(l.at, state, l.blend, l.draw, l.key, l.box)
        }
        return true
    }

    /**
     * One deferred draw. at is the batch index it replays before; state and blend are restored
     * before draw runs; key decides whether a replay can be reused; box is its screen extent when
     * known.
     */
    private class Live(
        val at: Int,
        val state: PolyTessellator.State,
        val blend: Int,
        val draw: (PolyRenderer) -> Unit,
        val key: IntSupplier? = null,
        val box: FloatArray? = null,
        private val memo: Memo = Memo(),
    ) {
        /**
         * The key value the memo last stored; grouped() records it after each replay.
         */
        val stamp: Int get() = memo.key

        /**
         * Moved copies share the Memo, so a rebased live keeps its cached replay.
         */
        fun moved(at: Int) = Live(at, state, blend, draw, key, box, memo)
        /**
         * True when nothing is cached or the key value differs from since; keyless lives are
         * always changed.
         */
        fun changed(since: Int): Boolean { val k = key ?: return true; return memo.out == null || value(k) != since }

        /**
         * With the memo's flag set, the key mixes in the 50 ms frame supplier, so the value
         * changes each tick even if k does not. Example: k = 2 and frame 100 give 2 * 31 + 100 =
         * 162.
         */
        private fun value(k: IntSupplier): Int = if (memo.obfuscated) k.asInt * 31 + OBFUSCATION_FRAME.asInt else k.asInt

        /**
         * Like changed(), measured against the memo's own stored key.
         */
        fun dirty(): Boolean { val k = key ?: return true; return memo.out == null || value(k) != memo.key }
        /**
         * Returns the cached batches when the key value matches and every texture is alive.
         * Otherwise it stores the new value, drops the cache and returns null, so the caller
         * replays and then calls keep().
         */
        fun cached(): List<GlProgram.Batch>? {
            val k = key ?: return null
            val v = value(k)
            val o = memo.out
            if (o != null && v == memo.key && o.all { GlTextures.alive(it.texture) }) return o
            memo.key = v; memo.out = null
            return null
        }

        /**
         * Stores a replay. When the replay's animated-text flag differs from the memo's, the key
         * is recomputed under the new flag so the next cached() compares like with like.
         */
        fun keep(out: List<GlProgram.Batch>, obfuscated: Boolean) {
            val k = key ?: return
            memo.out = out
            if (obfuscated != memo.obfuscated) { memo.obfuscated = obfuscated; memo.key = value(k) }
        }

        /**
         * Both read only the cached replay, so they stay false until a keyed live has been
         * replayed once.
         */
        fun samplesAtlas(): Boolean { val o = memo.out; return o != null && GlTextures.itemAtlas(o) }
        fun animated(): Boolean { val o = memo.out; return o != null && GlGlint.any(o) }

        class Memo { var key = 0; var out: List<GlProgram.Batch>? = null; var obfuscated = false }
    }

    /**
     * Inside a replay the callback draws immediately. Otherwise it is deferred with a copy of the
     * current state, and touchAll() is used in place of touch() since there is no box.
     */
    override fun live(draw: (PolyRenderer) -> Unit) {
        if (inLive) { draw(this); return }
        flush(); beginDraw(); touchAll(); lives += Live(batches.size, state.copy(), blendMode, draw)
    }

    /**
     * Wraps the Kotlin key lambda as an IntSupplier.
     */
    override fun live(x: Float, y: Float, w: Float, h: Float, key: () -> Int, draw: (PolyRenderer) -> Unit) {
        if (inLive) { draw(this); return }
        live(x, y, w, h, IntSupplier { key() }, draw)
    }

    /**
     * Records a keyed live whose box is the transformed rect, so its replay can be cached and its
     * extent bounded.
     */
    override fun live(x: Float, y: Float, w: Float, h: Float, key: IntSupplier, draw: (PolyRenderer) -> Unit) {
        if (inLive) { draw(this); return }
        flush(); beginDraw()
        val box = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        box.extend(x, y, w, h); touch(box[0], box[1], box[2], box[3])
        lives += Live(batches.size, state.copy(), blendMode, draw, key, box)
    }

    /**
     * Maps the rect's corners by the state's scale and translate, then by the optional rotation,
     * and widens this box to hold all four.
     */
    private fun FloatArray.extend(x: Float, y: Float, w: Float, h: Float) {
        val s = state
        val x0 = x * s.sx + s.tx; val x1 = (x + w) * s.sx + s.tx
        val y0 = y * s.sy + s.ty; val y1 = (y + h) * s.sy + s.ty
        val r = s.rot
        extend(r, x0, y0); extend(r, x1, y0); extend(r, x1, y1); extend(r, x0, y1)
    }

    /**
     * m is read as a 2x3 affine matrix: x' = m0 x + m1 y + m4 and y' = m2 x + m3 y + m5. Null
     * means no rotation.
     */
    private fun FloatArray.extend(m: FloatArray?, px: Float, py: Float) {
        val rx = if (m == null) px else m[0] * px + m[1] * py + m[4]
        val ry = if (m == null) py else m[2] * px + m[3] * py + m[5]
        this[0] = min(this[0], rx); this[1] = min(this[1], ry)
        this[2] = max(this[2], rx); this[3] = max(this[3], ry)
    }

    /**
     * Non-null while measuredLive() draws for measuring, so nested animated text widens that box
     * instead of recording its own live.
     */
    private var measuring: FloatArray? = null
    /**
     * Set by mcTextAnimated(); replay() resets it before each live and passes it to keep().
     */
    private var obfuscated = false

    /**
     * Animated text is recorded as a live keyed by the 50 ms frame supplier. Outside a replay it
     * is drawn once only to measure its vertices, those batches are discarded, and the live gets
     * the union of that extent and the rect.
     */
    override fun mcTextAnimated(x: Float, y: Float, w: Float, h: Float, draw: PolyTessellator.() -> Unit) {
        obfuscated = true
        val measured = measuring
        measured?.extend(x, y, w, h)
        // During a replay or a measuring pass the text draws inline.
        if (inLive || measured != null) { draw(); return }
        flush(); val start = batches.size
        draw(); flush()
        val box = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        box.extendByVerts(start)
        batches.subList(start, batches.size).clear()
        box.extend(x, y, w, h)
        beginDraw(); touch(box[0], box[1], box[2], box[3])
        // The replay target is cast to PolyTessellator, which the draw receiver requires.
        lives += Live(batches.size, state.copy(), blendMode, { draw(it as PolyTessellator) }, OBFUSCATION_FRAME, box)
    }

    /**
     * Widens this box over the x and y of every vertex in the batches from start on.
     */
    private fun FloatArray.extendByVerts(start: Int) {
        for (k in start until batches.size) {
            val b = batches[k]
            for (i in b.colors.indices) {
                val x = b.verts[i shl 2]; val y = b.verts[(i shl 2) + 1]
                this[0] = min(this[0], x); this[1] = min(this[1], y)
                this[2] = max(this[2], x); this[3] = max(this[3], y)
            }
        }
    }

    override fun mcTextLive(text: String, x: Float, y: Float, color: () -> Int, shadow: Boolean, scale: Float, literal: Boolean) {
        mcTextLive(text, x, y, IntSupplier { color() }, shadow, scale, literal)
    }

    /**
     * Non-literal text goes to textLive(); literal text becomes a measured live keyed by the
     * colour supplier.
     */
    override fun mcTextLive(text: String, x: Float, y: Float, color: IntSupplier, shadow: Boolean, scale: Float, literal: Boolean) {
        if (!literal) { textLive(text, x, y, color, shadow, scale); return }
        if (inLive) { mcText(text, x, y, color.asInt, shadow, scale, true); return }
        measuredLive(text, x, y, shadow, scale, literal, color) { mcText(text, x, y, color.asInt, shadow, scale, true) }
    }
    /**
     * Draws the text once in white with measuring set, takes its vertex extent, discards those
     * batches, and records draw as a live keyed by key with that box. The finally block clears
     * measuring even if drawing throws.
     */
    private fun measuredLive(text: String, x: Float, y: Float, shadow: Boolean, scale: Float, literal: Boolean, key: IntSupplier, draw: PolyRenderer.() -> Unit) {
        flush()
        val start = batches.size
        val box = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        measuring = box
        try { mcText(text, x, y, 0xffffffff.toInt(), shadow, scale, literal) } finally { measuring = null }
        flush()
        box.extendByVerts(start)
        batches.subList(start, batches.size).clear()
        // Nothing measured: the live is recorded without a key or box and replays every time.
        if (box[0] > box[2]) { live(draw); return }

        beginDraw(); touch(box[0], box[1], box[2], box[3])
        lives += Live(batches.size, state.copy(), blendMode, draw, key, box)
    }

    override fun mcTextLive(text: String, x: Float, y: Float, color: () -> Int, shadow: Boolean, scale: Float) {
        textLive(text, x, y, IntSupplier { color() }, shadow, scale)
    }

    /**
     * Bakes plain text once and records a live that only recolours the baked vertices on replay,
     * keyed by the colour supplier. Text containing '§' goes through measuredLive() instead and is
     * redrawn on each replay.
     */
    private fun textLive(text: String, x: Float, y: Float, color: IntSupplier, shadow: Boolean, scale: Float) {
        if (inLive) { mcText(text, x, y, color.asInt, shadow, scale); return }
        if (text.indexOf('§') >= 0) { measuredLive(text, x, y, shadow, scale, false, color) { mcText(text, x, y, color.asInt, shadow, scale) }; return }
        flush()
        val start = batches.size
        mcText(text, x, y, 0xffffffff.toInt(), shadow, scale)
        flush()
        // Text that produced no geometry records no live.
        if (batches.size == start) return
        val tail = batches.subList(start, batches.size)
        val baked = ArrayList(tail)
        // The baked batches leave the renderer; the live appends them back on each replay.
        tail.clear()
        // The white-bake colours, kept so glyph and shadow vertices can still be told apart after
        // dst is overwritten.
        val base = baked.map { it.colors.copyOf() }
        val box = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        for (b in baked) for (i in b.colors.indices) {
            val px = b.verts[i shl 2]; val py = b.verts[(i shl 2) + 1]
            box[0] = min(box[0], px); box[1] = min(box[1], py)
            box[2] = max(box[2], px); box[3] = max(box[3], py)
        }
        // The glyphs are baked once in white; a replay only recolours them, white vertices with the
        // colour and the rest with its quarter-brightness shadow.
        lives += Live(batches.size, state.copy(), blendMode, { target ->
            val r = target as GlRenderer
            // The replay target's alpha scales the colour; a fully transparent result appends
            // nothing.
            val m = r.state.alpha
            val c = mulAlpha(color.asInt, m)
            if (c ushr 24 != 0) {
                // Shadow colour: masking off each channel's low two bits before the shift keeps
                // bits from crossing into the next channel. Example: 0xFFFF8040 gives 0xFF3F2010.
                val sc = (c and 0xFF000000.toInt()) or ((c and 0xFCFCFC) ushr 2)
                val out = r.batches
                for (k in baked.indices) {
                    val b = baked[k]
                    val dst = b.colors; val src = base[k]
                    for (i in dst.indices)
                        // Vertices baked pure white take the colour; every other vertex takes the
                        // shadow.
                        dst[i] = if (src[i] and 0xFFFFFF == 0xFFFFFF) c else sc
                    // The same Batch objects, with their colour arrays rewritten in place, are
                    // appended on each replay.
                    out += b
                }
            }
        }, color, box)
    }

    /**
     * Draws a quad sampling target's colour texture, flagged when it is the item atlas. The colour
     * is the alpha byte in all four channels, a premultiplied white; a = 0x80 gives 0x80808080.
     */
    override fun texture(target: class_276, x: Float, y: Float, w: Float, h: Float, u0: Float, v0: Float, u1: Float, v1: Float, alpha: Float) {
        beginDraw()
        val a = ColorMath.alphaByte(alpha * state.alpha)
        // Zero alpha records nothing, after beginDraw() has already run.
        if (a == 0) return
        val tex = GlTextures.external(RenderTargetFbo.getColorTexId(target))
        tex.itemAtlas = McItemAtlas.isAtlas(target)
        begin(tex, true)
        val x0 = x * state.sx + state.tx
        val y0 = y * state.sy + state.ty
        quadPx(x0, y0, x0 + w * state.sx, y0 + h * state.sy, u0, v0, u1, v1, (a shl 24) or (a shl 16) or (a shl 8) or a)
    }

    /**
     * Like texture(), but the batch texture is a GlGlint key. It is skipped on the vanilla
     * pipeline and when the target has no colour texture.
     */
    internal fun itemGlint(target: class_276, cells: Int, x: Float, y: Float, w: Float, h: Float, u0: Float, v0: Float, u1: Float, v1: Float, alpha: Float) {
        if (GlHost.vanillaPipeline) return
        beginDraw()
        val a = ColorMath.alphaByte(alpha * state.alpha)
        if (a == 0) return
        val tex = RenderTargetFbo.getColorTexId(target)
        if (tex <= 0) return
        begin(GlGlint.key(tex, cells), true)
        val x0 = x * state.sx + state.tx
        val y0 = y * state.sy + state.ty
        quadPx(x0, y0, x0 + w * state.sx, y0 + h * state.sy, u0, v0, u1, v1, (a shl 24) or (a shl 16) or (a shl 8) or a)
    }

    // endregion
    // region Blur

    override fun backdropGlass(x: Float, y: Float, w: Float, h: Float, radius: Float, band: Float, refraction: Float, alpha: Float) {
        // Records a glass quad over the transformed rect. Nothing is recorded on the vanilla
        // pipeline, under rotation, at zero alpha or for an empty rect.
        beginDraw()
        if (GlHost.vanillaPipeline) return
        val s = state
        if (s.rot != null) return
        val a = ColorMath.alphaByte(alpha * s.alpha)
        if (a == 0) return
        val x0 = EffectParams.lowEdge(x, w, s.sx, s.tx)
        val y0 = EffectParams.lowEdge(y, h, s.sy, s.ty)
        val x1 = EffectParams.highEdge(x, w, s.sx, s.tx)
        val y1 = EffectParams.highEdge(y, h, s.sy, s.ty)
        // An empty or inverted rect after transforming records nothing.
        if (x1 <= x0 || y1 <= y0) return
        val scale = EffectParams.scaleOf(s.sx, s.sy)
        effectQuad(
            GlEffects.Spec.legacy(
                x0, y0, x1, y1,
                EffectParams.legacyRadius(radius, scale),
                EffectParams.legacyBand(band, scale),
                EffectParams.legacyStrength(refraction),
            ),
            a,
        )
    }

    override fun effectSupport(): Int = if (GlHost.vanillaPipeline) 0 else 15

    /**
     * Records a backdrop effect quad. Without the effect pipeline, or under rotation, it draws a
     * rounded rect in the backdrop's fallback colour instead.
     */
    override fun backdropEffect(
        x: Float, y: Float, w: Float, h: Float, radius: Float, backdrop: PolyBackdrop, alpha: Float,
    ) {
        beginDraw()
        val s = state
        if (GlHost.vanillaPipeline || s.rot != null) {
            // Without the effect pipeline, or under rotation, draw the backdrop's fallback tint.
            val tint = backdrop.fallbackColor
            // Fallback alpha is the tint's alpha times the clamped alpha; 0xC0 and 0.5 give 96.
            val fa = ((tint ushr 24) * alpha.coerceIn(0f, 1f)).roundToInt()
            if (fa != 0) rect(x, y, w, h, (fa shl 24) or (tint and 0xFFFFFF), radius)
            return
        }
        val a = ColorMath.alphaByte(alpha * s.alpha)
        if (a == 0) return
        val x0 = EffectParams.lowEdge(x, w, s.sx, s.tx)
        val y0 = EffectParams.lowEdge(y, h, s.sy, s.ty)
        val x1 = EffectParams.highEdge(x, w, s.sx, s.tx)
        val y1 = EffectParams.highEdge(y, h, s.sy, s.ty)
        if (x1 <= x0 || y1 <= y0) return
        // Backdrop source 1 sets usesGameFrame for callers to read.
        if (backdrop.source == 1) usesGameFrame = true
        val scale = EffectParams.scaleOf(s.sx, s.sy)
        effectQuad(
            GlEffects.Spec.backdrop(
                x0, y0, x1, y1, radius.coerceAtLeast(0f) * scale, s.sx, s.sy, s.tx, s.ty, backdrop,
            ),
            a,
        )
    }

    /** Records the effect as a single quad keyed by its spec and flushes it right away. */
    private fun effectQuad(spec: GlEffects.Spec, alpha: Int) {
        // The glass key makes split() keep this batch out of groups and makes Layer treat the
        // content as not plain.
        begin(GlGlass.Key(spec), false)
        quadPx(spec.gx0, spec.gy0, spec.gx1, spec.gy1, 0f, 0f, 1f, 1f, (alpha shl 24) or 0xFFFFFF)
        // Flushing here ends the batch, so later geometry never joins the effect quad.
        flush()
    }

    /**
     * Hands out the blurred backdrop texture only when it exists and is fresh. Each hand-out
     * counts as a screen read, so captures around it become not movable.
     */
    override fun backdropSource(): PolyTessellator.BackdropSource? {
        val id = GlBlur.backdropTexture
        if (id == 0 || !GlHost.backdropFresh) return null
        screenReads++
        return PolyTessellator.BackdropSource(GlTextures.external(id), GlBlur.backdropWidth.toFloat(), GlBlur.backdropHeight.toFloat(), false)
    }

    // endregion
    // region Draw

    fun draw(fbo: Int, w: Int, h: Int, topDown: Boolean, clear: Boolean, kept: Boolean = false) =
        draw(fbo, w, h, topDown, clear, kept, null)

    /**
     * Segments reused by draw(); cleared after every draw so their copy lists hold no batches in
     * between.
     */
    private var segmentScratch: Segments? = null

    private fun ownSegments(): Segments = segmentScratch ?: Segments().also { segmentScratch = it }

    /**
     * Flushes, replays lives into segments and draws all batches to fbo. With profiling active,
     * the same work runs inside an Upload phase and a GPU timer query, both ended in finally.
     */
    internal fun draw(fbo: Int, w: Int, h: Int, topDown: Boolean, clear: Boolean, kept: Boolean, vbo: GlProgram.Vbo?) {
        val profile = FrameProfiler.active
        val segs = ownSegments()
        if (profile == null) {
            try {
                flush()
                drawBatches(fbo, w, h, topDown, clear, batches, segments(lives, segs), kept, false, vbo)
            } finally { segs.clear() }
            return
        }
        profile.begin(ProfilePhase.Upload)
        val query = GlGpuTimer.begin(profile)
        try {
            flush()
            drawBatches(fbo, w, h, topDown, clear, batches, segments(lives, segs), kept, false, vbo)
        } finally {
            segs.clear()
            GlGpuTimer.end(query)
            profile.end()
        }
    }

    /** True once any batch texture is no longer alive. */
    fun stale(): Boolean {
        for (i in batches.indices) if (!GlTextures.alive(batches[i].texture)) return true
        return false
    }

    // endregion
    // region Live-island replay

    private companion object {
        /**
         * Number of identical takes a Layer must see before it merges its batches.
         */
        private const val COALESCE_FRAMES = 60

        // Advances every 50 ms; keys the replay of obfuscated text.
        private val OBFUSCATION_FRAME: IntSupplier = IntSupplier { (System.nanoTime() / 50_000_000L).toInt() }
        /**
         * The shared replay renderer; one instance serves every replay while the window matches.
         */
        private var liveRenderer: GlRenderer? = null

        // Groups prepared during one drawBatches call, released at its end.
        private val transientGroups = ArrayList<Group>()

        /** The shared replay renderer; replaced when the viewport or GUI width changes. */
        fun replayer(): GlRenderer {
            val r = liveRenderer
            if (r != null && r.matches()) return r
            return GlRenderer(inLive = true).also { liveRenderer = it }
        }

        /**
         * Clears out and replays lives at offset 0. The returned list belongs to out and is valid
         * until out is cleared.
         */
        fun segments(lives: List<Live>, out: Segments): List<GlProgram.Segment> {
            out.clear()
            if (lives.isNotEmpty()) replayer().replay(lives, 0, out)
            return out.list
        }

        /**
         * Renders every Group reachable from batches and segments into its own target first, since
         * that binds other framebuffers, then binds fbo, sets the viewport, disables scissor,
         * optionally clears and draws. Groups reached through live segments, and their nested
         * groups, are collected in the list and released at the end. Groups found under recorded
         * batches get a null list and stay until Group.endFrame() releases them.
         */
        fun drawBatches(fbo: Int, w: Int, h: Int, topDown: Boolean, clear: Boolean, batches: List<GlProgram.Batch>, segments: List<GlProgram.Segment>, kept: Boolean, arena: Boolean, vbo: GlProgram.Vbo? = null) {
            val list = transientGroups
            list.clear()
            Group.prepare(batches, null, list)
            for (i in segments.indices) Group.prepare(segments[i].batches, list, list)
            GlFbo.bind(GL30.GL_FRAMEBUFFER, fbo)
            GL11.glViewport(0, 0, w, h)
            GL11.glDisable(GL11.GL_SCISSOR_TEST)
            // All colour channels are enabled before clearing so alpha is cleared too.
            if (clear) { GL11.glColorMask(true, true, true, true); GlFbo.clearTransparent() }
            if (batches.isNotEmpty() || segments.isNotEmpty()) {
                if (arena) GlProgram.drawArena(batches, w, h, topDown, segments, fbo)
                else GlProgram.draw(batches, w, h, topDown, segments, kept, glass = fbo, target = vbo)
            }
            for (i in list.indices) list[i].release()
            list.clear()
        }
    }

    /**
     * Holds one renderer's output across frames. take() copies its lists; with coalesce set,
     * unchanged takes count up, and after COALESCE_FRAMES the batches are merged into fewer draws.
     */
    class Layer(private val coalesce: Boolean = false) {
        private var batches: List<GlProgram.Batch> = emptyList()
        private var lives: List<Live> = emptyList()

        // The lists as last taken. `batches`/`lives` switch to merged copies once the source
        // has stayed the same for COALESCE_FRAMES frames.
        private var raw: List<GlProgram.Batch> = emptyList()
        private var rawLives: List<Live> = emptyList()
        private var stable = 0

        // True when no batch uses a blend mode or a glass effect.
        private var plain = true
        /**
         * True when any raw batch is glint, which counts as changed every frame.
         */
        private var glint = false

        // Own copies of the renderer's lists, so its later recording cannot change `raw`.
        private val ownBatches = ArrayList<GlProgram.Batch>()
        private val ownLives = ArrayList<Live>()

        /**
         * Flushes pending geometry, then either counts an unchanged take or copies the new lists
         * and resets the merge state. Sameness is by identity, so a renderer that records fresh
         * Batch objects each frame never goes idle.
         */
        fun take(renderer: GlRenderer) {
            renderer.flushPending()
            val next = renderer.batches
            val nextLives = renderer.lives
            if (coalesce && same(next, raw) && sameLives(nextLives, rawLives)) { idle(); return }
            raw = refill(ownBatches, next)
            rawLives = refill(ownLives, nextLives)
            batches = raw
            lives = rawLives
            stable = 0
            plain = plainBatches(raw)
            glint = GlGlint.any(raw)
        }

        fun isEmpty() = batches.isEmpty() && lives.isEmpty()

        /**
         * Changed when glint is present, when a live needs a replay or is animated, or when a
         * group batch needs a redraw.
         */
        private fun changed(): Boolean =
            glint || lives.any { it.dirty() || it.animated() } ||
                batches.any { (it.texture as? GlRenderer.Group)?.dirty() == true }

        /**
         * Merging happens only on the take where stable reaches exactly COALESCE_FRAMES. After
         * that, the merged lists fall back to the raw ones as soon as any merged texture dies.
         */
        private fun idle() {
            if (++stable == COALESCE_FRAMES) coalesce()
            val current = batches
            if (current === raw) return
            // Fall back to the raw lists once a texture of the merged ones is gone.
            for (b in current.indices) if (!GlTextures.alive(current[b].texture)) {
                batches = raw; lives = rawLives; return
            }
        }

        private fun samplesAtlas(): Boolean {
            if (GlTextures.itemAtlas(batches)) return true
            for (i in lives.indices) if (lives[i].samplesAtlas()) return true
            return false
        }

        /**
         * A single batch passes unchanged; two or more are merged into one.
         */
        private fun emit(run: ArrayList<GlProgram.Batch>, out: ArrayList<GlProgram.Batch>) {
            when (run.size) {
                0 -> Unit
                1 -> out += run[0]
                else -> out += GlProgram.Batch.merge(run)
            }
            run.clear()
        }

        /**
         * Compares by identity, element by element.
         */
        private fun same(a: List<GlProgram.Batch>, b: List<GlProgram.Batch>): Boolean {
            if (a.size != b.size) return false
            for (i in a.indices) if (a[i] !== b[i]) return false
            return true
        }

        /**
         * Lives compare by position, state object and draw lambda identity; key and box are not
         * compared.
         */
        private fun sameLives(a: List<Live>, b: List<Live>): Boolean {
            if (a.size != b.size) return false
            for (i in a.indices) {
                val x = a[i]; val y = b[i]
                if (x.at != y.at || x.state !== y.state || x.draw !== y.draw) return false
            }
            return true
        }

        /**
         * Merges consecutive batches that share a key, breaks runs at every live position, and
         * rebases lives to the merged index. Example: raw [A, A, B] with a live at 2 gives [AA,
         * B], and the live moves to 1.
         */
        private fun coalesce() {
            val out = ArrayList<GlProgram.Batch>()
            val outLives = ArrayList<Live>()
            val run = ArrayList<GlProgram.Batch>()
            var li = 0
            for (i in 0..raw.size) {
                // A live sits between batches, so no run may be merged across it.
                if (li < rawLives.size && rawLives[li].at == i) emit(run, out)
                while (li < rawLives.size && rawLives[li].at == i) outLives += rawLives[li++].moved(out.size)
                if (i == raw.size) break
                val b = raw[i]
                if (run.isNotEmpty() && !run[0].sameKey(b)) emit(run, out)
                run += b
            }
            emit(run, out)
            // Nothing merged: keep the raw lists.
            if (out.size == raw.size) return
            batches = out
            lives = outLives
        }

        private fun appendTo(all: ArrayList<GlProgram.Batch>) {
            val bs = batches
            all.ensureCapacity(all.size + bs.size)
            for (i in bs.indices) all += bs[i]
        }

        /**
         * Draws a pair of layers. While both stay plain and unchanged, it keeps them in an
         * offscreen target and composites that target as one quad.
         */
        class Cache {
            private val target = GlTarget()
            private var vbo: GlProgram.Vbo? = null
            private var quad = emptyList<GlProgram.Batch>()
            private var quadTex = 0
            private var valid = false
            /**
             * Set by touch() to force a redraw on the next draw.
             */
            private var touched = false
            /**
             * Consecutive changed frames; above 1 the pair is drawn directly instead of through
             * the target.
             */
            private var streak = 0
            /**
             * Item atlas generation seen at the last draw; a change counts only when a layer
             * samples the atlas.
             */
            private var atlasGeneration = 0

            fun touch() { touched = true }

            fun invalidate() { valid = false }

            /**
             * Redraws when touched, forced, when a layer changed, or when the atlas changed under
             * it. Example: changes on two frames in a row give streak 1 then 2, so the second
             * frame draws straight into fbo and drops the cache; one quiet frame resets streak to
             * 0.
             */
            fun draw(fbo: Int, w: Int, h: Int, first: Layer, second: Layer, force: Boolean = false, reads: LiveReads? = null) {
                val generation = McItemAtlas.contentGeneration
                val changed = touched || force || first.changed() || second.changed() ||
                    generation != atlasGeneration && Layer.samplesAtlas(first, second)
                touched = false
                atlasGeneration = generation
                streak = if (changed) streak + 1 else 0
                try {
                    first.appendTo(Layer.all)
                    second.appendTo(Layer.all)
                    // Content that keeps changing or needs blending is drawn straight into the frame.
                    val direct = streak > 1 || !first.plain || !second.plain
                    // An unchanged, valid cache of the same size skips straight to the composite.
                    if (direct || changed || !valid || target.width != w || target.height != h) {
                        // Returns true when the target was filled and false when the pair was
                        // drawn directly into fbo; it runs through reads.observe when reads is
                        // given.
                        val run = LiveReads.Block {
                            val segs = liveSegments(first, second)
                            // The cached path needs plain batches, plain live segments and a
                            // target of w x h; otherwise the pair falls back to drawing directly.
                            if (!direct && plainSegments(segs) && target.ensure(w, h)) {
                                drawBatches(target.fbo, w, h, true, true, Layer.all, segs, false, arena = true)
                                valid = true
                                return@Block true
                            }
                            invalidate()
                            drawBatches(fbo, w, h, false, false, Layer.all, segs, false, arena = true)
                            false
                        }
                        val cached = reads?.observe(run) ?: run.run()
                        // Already drawn directly: there is no cached target to composite.
                        if (!cached) return
                    }
                    // The composite quad is drawn through a VBO this cache retains.
                    val composite = quad(w, h)
                    var vbo = vbo
                    if (vbo == null) { vbo = GlProgram.retain(); this.vbo = vbo }
                    drawBatches(fbo, w, h, false, false, composite, emptyList(), false, false, vbo)
                } finally { Layer.all.clear(); Layer.allSegments.clear() }
            }

            /**
             * Rebuilds the full-target quad only when the texture or size changed; verts[8] and
             * verts[9] are the x and y of the corner at (w, h).
             */
            private fun quad(w: Int, h: Int): List<GlProgram.Batch> {
                val q = quad.firstOrNull()
                val fw = w.toFloat(); val fh = h.toFloat()
                if (q != null && quadTex == target.tex && q.verts[8] == fw && q.verts[9] == fh)
                    return quad
                quadTex = target.tex
                val tex = GlTextures.external(target.tex)
                val verts = floatArrayOf(
                    0f, 0f, 0f, 0f,  0f, fh, 0f, 1f,  fw, fh, 1f, 1f,  fw, 0f, 1f, 0f,
                )
                // -1 is opaque white in every channel.
                val colors = IntArray(4) { -1 }
                quad = listOf(GlProgram.Batch(tex, premultiplied = true, nearest = false, verts, colors))
                return quad
            }
        }

        companion object {
            // Scratch lists shared by every draw of a layer pair.
            private val all = ArrayList<GlProgram.Batch>()
            private val allSegments = Segments()

            /**
             * Copies from into own and returns own, so the layer holds a list the renderer's later
             * recording cannot change.
             */
            private fun <T> refill(own: ArrayList<T>, from: List<T>): ArrayList<T> {
                own.clear()
                own.ensureCapacity(from.size)
                for (i in from.indices) own += from[i]
                return own
            }

            /**
             * Replays both layers' lives into the shared segments. The second layer's lives are
             * offset by the first's batch count, matching the order in which appendTo()
             * concatenates them.
             */
            private fun liveSegments(first: Layer, second: Layer): List<GlProgram.Segment> {
                val out = allSegments
                out.clear()
                if (first.lives.isEmpty() && second.lives.isEmpty()) return out.list
                val r = replayer()
                r.replay(first.lives, 0, out)
                r.replay(second.lives, first.batches.size, out)
                return out.list
            }

            /**
             * Plain means no blend mode and no glass effect.
             */
            private fun plainBatches(batches: List<GlProgram.Batch>): Boolean {
                for (i in batches.indices) {
                    val b = batches[i]
                    if (b.blend != 0 || b.texture is GlGlass.Key) return false
                }
                return true
            }

            private fun plainSegments(segments: List<GlProgram.Segment>): Boolean {
                for (i in segments.indices) if (!plainBatches(segments[i].batches)) return false
                return true
            }

            fun dirty(first: Layer, second: Layer): Boolean = first.changed() || second.changed()

            fun samplesAtlas(first: Layer, second: Layer): Boolean =
                first.samplesAtlas() || second.samplesAtlas()

            /**
             * Draws the pair directly, without caching; the shared scratch lists are cleared in
             * finally.
             */
            fun draw(
                fbo: Int, w: Int, h: Int, topDown: Boolean, clear: Boolean, first: Layer, second: Layer,
            ) {
                try {
                    first.appendTo(all)
                    second.appendTo(all)
                    drawBatches(fbo, w, h, topDown, clear, all, liveSegments(first, second), false, arena = true)
                } finally { all.clear(); allSegments.clear() }
            }
        }

        /**
         * Lets a caller wrap the redraw block; Cache.draw uses the Boolean that observe returns as
         * the block's result.
         */
        interface LiveReads {
            fun observe(block: Block): Boolean

            fun interface Block {
                fun run(): Boolean
            }
        }
    }

    private fun flushPending() {
        flush()
    }

    /**
     * Runs on the replay renderer. Each live either reuses its cached batches, or is redrawn after
     * reset() with its saved state and blend. at plus offset places each result among the caller's
     * batches.
     */
    private fun replay(lives: List<Live>, offset: Int, out: Segments) {
        for (i in lives.indices) {
            val l = lives[i]
            val cached = l.cached()
            if (cached != null) { out.add(l.at + offset, cached); continue }
            reset()
            state = l.state.copy()
            blend(l.blend)
            // Keyless lives are redrawn every time, so their buffers may go into the shared live
            // arrays.
            transient = l.key == null
            obfuscated = false
            try { l.draw(this); flush() } finally { transient = false }
            // Keyed lives keep their own copy; the rest borrow a scratch list from `out`.
            val list = if (l.key != null) ArrayList(batches).also { l.keep(it, obfuscated) } else out.copy(batches)
            // Keyed lives keep their own list; the others borrow a copy list from out.
            out.add(l.at + offset, list)
        }
    }

    /**
     * Reusable segment list. Segment objects and copy lists persist across clear(), so steady
     * replays allocate nothing new. Lists from copy() stay owned here and are emptied by clear().
     */
    class Segments {
        val list = ArrayList<GlProgram.Segment>()
        // Segment objects and copy lists kept across clear() for reuse.
        private val pool = ArrayList<GlProgram.Segment>()
        private val copies = ArrayList<ArrayList<GlProgram.Batch>>()
        private var usedCopies = 0
        /**
         * Reuses the pooled Segment at the same position when there is one.
         */
        fun add(at: Int, batches: List<GlProgram.Batch>) {
            val i = list.size
            if (i < pool.size) { pool[i].at = at; pool[i].batches = batches; list += pool[i] }
            else { val s = GlProgram.Segment(at, batches); pool.add(s); list += s }
        }
        fun copy(batches: List<GlProgram.Batch>): List<GlProgram.Batch> {
            val out = if (usedCopies < copies.size) copies[usedCopies++]
            else ArrayList<GlProgram.Batch>(batches.size).also {
                usedCopies++
                copies += it
            }
            out.ensureCapacity(batches.size)
            for (i in batches.indices) out += batches[i]
            return out
        }
        fun clear() {
            // Drops batch references so cleared segments keep no batches.
            for (i in list.indices) list[i].batches = emptyList()
            list.clear()
            for (i in 0 until usedCopies) copies[i].clear()
            usedCopies = 0
        }
    }

    /** Batches (and live replays) rendered into an offscreen target and drawn back as one quad. */
    class Group private constructor(
        private val batches: List<GlProgram.Batch>,
        private val live: (() -> List<GlProgram.Segment>)?,
        private val changed: () -> Boolean,
        alpha: Float,
        private var x: Int,
        private var y: Int,
        private var w: Int,
        private var h: Int,
        private val effect: GlEffects.Spec?,
        private val fit: Boolean,
        private val screenW: Int,
        private val screenH: Int,
    ) {
        /**
         * Offscreen target as [framebuffer, texture, width, height], as built by acquire().
         */
        private var target: IntArray? = null
        /**
         * Effect output when an effect is set; tex prefers it over the target.
         */
        private var output: GlEffects.Target? = null
        private var rendered = false
        /**
         * Value of frame at the last use; endFrame() compares against it.
         */
        private var lastUsed = 0L
        private var atlasGeneration = 0
        var samplesAtlas = false
            private set
        private var animated = false

        // The composite quad; the group's alpha is baked into its vertex colours.
        val batch: GlProgram.Batch = run {
            // The quad is shifted by the effect's offset when an effect is set.
            val l = x + (effect?.offsetX ?: 0f)
            val t = y + (effect?.offsetY ?: 0f)
            GlProgram.Batch(
                this, true, true,
                floatArrayOf(
                    l, t, 0f, 0f,
                    l, t + h, 0f, 1f,
                    l + w, t + h, 1f, 1f,
                    l + w, t, 1f, 0f,
                ),
                IntArray(4) { ColorMath.alphaByte(alpha) * 0x01010101 },
            )
        }

        val tex: Int get() = output?.tex ?: (target?.get(1) ?: 0)

        /** True when the group has a target but no effect output. */
        val restsNearest: Boolean get() = output == null && target != null

        /**
         * Needs a redraw when animated, when its lives changed, when the effect is pending, when
         * the atlas changed under it, or when a nested group needs one.
         */
        private fun stale(): Boolean =
            animated || (live != null && changed()) || effect?.pending == true ||
                (samplesAtlas && atlasGeneration != McItemAtlas.contentGeneration) ||
                batches.any { (it.texture as? Group)?.stale() == true }

        fun dirty(): Boolean = stale()

        /**
         * Marks use for this frame and adds itself to list when given. A rendered group that needs
         * no redraw is reused. Otherwise nested groups are rendered first, lives are replayed, the
         * rect is refit when fit is set, and the content is drawn into the target, then through
         * the effect.
         */
        private fun render(composite: GlProgram.Batch, list: ArrayList<Group>?, sink: ArrayList<Group>) {
            lastUsed = frame
            list?.add(this)
            if (rendered && target != null && !stale()) return
            prepare(batches, list, sink)
            val segs = live?.invoke() ?: emptyList<GlProgram.Segment>()
            for (i in segs.indices) prepare(segs[i].batches, sink, sink)
            atlasGeneration = McItemAtlas.contentGeneration
            val atlas = GlTextures.itemAtlas(batches) || segs.any { GlTextures.itemAtlas(it.batches) }
            samplesAtlas = atlas
            animated = GlGlint.any(batches) || GlGlint.anySegment(segs)
            val moved = fit && refit(segs, composite.verts)
            // Keep the current target while it is big enough, otherwise swap in a pooled one.
            val t = target?.takeIf { it[2] >= w && it[3] >= h } ?: acquire(w, h).also { next ->
                val old = target
                // A too-small target goes back to the pool; a group's first target also registers
                // it in active for endFrame().
                if (old != null) recycle(old) else active.add(this)
                target = next
            }
            // Same framebuffer setup as drawBatches, sized to the whole target.
            GlFbo.bind(GL30.GL_FRAMEBUFFER, t[0])
            GL11.glViewport(0, 0, t[2], t[3])
            GL11.glDisable(GL11.GL_SCISSOR_TEST)
            GL11.glColorMask(true, true, true, true)
            GlFbo.clearTransparent()
            if (batches.isNotEmpty() || segs.isNotEmpty())
                GlProgram.draw(batches, t[2], t[3], true, segs, false, x.toFloat(), y.toFloat())
            // When the layer effect returns null, the previous output is recycled.
            output = if (effect == null) null else
                GlEffects.layer(effect, t[1], t[2], t[3], x, y, w, h, output).also {
                    // The recycled output is the one from the earlier render, read before the new
                    // assignment.
                    if (it == null) output?.let(GlEffects::recycle)
                }
            // Sample only the used part of the (possibly larger) texture.
            val u1 = w.toFloat() / (output?.w ?: t[2]); val v1 = h.toFloat() / (output?.h ?: t[3])
            // u1 and v1 are the used fraction of the texture; w = 100 in a 128-wide target gives
            // 0.78125. The (x, y, u, v) layout puts v1 at indexes 7 and 11 and u1 at 10 and 14.
            val v = composite.verts
            if (moved || v[10] != u1 || v[11] != v1) {
                v[7] = v1; v[10] = u1; v[11] = v1; v[14] = u1
                GlProgram.invalidate(composite)
            }
            rendered = true
        }

        /** Fits the group's rect and the composite quad to what was drawn; false when unchanged. */
        private fun refit(segs: List<GlProgram.Segment>, v: FloatArray): Boolean {
            var x0 = Float.MAX_VALUE; var y0 = Float.MAX_VALUE
            var x1 = -Float.MAX_VALUE; var y1 = -Float.MAX_VALUE
            fun include(batches: List<GlProgram.Batch>) {
                for (bt in batches) for (i in bt.colors.indices) {
                    val px = bt.verts[i shl 2]; val py = bt.verts[(i shl 2) + 1]
                    x0 = min(x0, px); y0 = min(y0, py); x1 = max(x1, px); y1 = max(y1, py)
                }
            }
            include(batches); for (i in segs.indices) include(segs[i].batches)
            // Nothing drawn, or nothing on screen, leaves a 1x1 rect.
            var l = 0; var t = 0
            var r = 1; var b = 1
            // Edges round outward and clamp to the screen; a rect that collapses falls back to 1x1
            // at the origin.
            if (x0 <= x1) {
                l = floor(x0).toInt().coerceAtLeast(0)
                t = floor(y0).toInt().coerceAtLeast(0)
                r = ceil(x1).toInt().coerceAtMost(screenW)
                b = ceil(y1).toInt().coerceAtMost(screenH)
                if (r <= l || b <= t) {
                    l = 0; t = 0; r = 1; b = 1
                }
            }
            // An unchanged rect writes nothing.
            if (l == x && t == y && r - l == w && b - t == h) return false
            x = l; y = t; w = r - l; h = b - t
            val fl = l.toFloat(); val ft = t.toFloat(); val fr = r.toFloat(); val fb = b.toFloat()
            // Writes the x and y of the four corners in vertex order: (l, t), (l, b), (r, b), (r,
            // t).
            v[0] = fl; v[1] = ft; v[4] = fl; v[5] = fb; v[8] = fr; v[9] = fb; v[12] = fr; v[13] = ft
            return true
        }

        /**
         * Returns the target to the pool, recycles the effect output, and forces a full render on
         * the next use.
         */
        fun release() {
            active.remove(this)
            target?.let(::recycle)
            target = null
            output?.let(GlEffects::recycle)
            output = null
            rendered = false
        }

        companion object {
            // Targets are always pooled up to MIN_POOLED; beyond that, count and total pixels are capped.
            private const val MIN_POOLED: Int = 4
            private const val MAX_POOLED: Int = 16
            /**
             * The cap equals four 2048x1024 targets.
             */
            private const val MAX_POOLED_PIXELS: Long = 8L * 1024 * 1024
            /**
             * A group unused for more than this many frames gives back its target.
             */
            private const val RELEASE_FRAMES: Int = 8
            private val pool = ArrayList<IntArray>()
            private val active = ArrayList<Group>()
            /**
             * Advanced once per endFrame().
             */
            private var frame = 0L

            /**
             * Runs GlFrames.ensure() when this companion is first used.
             */
            init { GlFrames.ensure() }

            /** Returns null when the content has no on-screen extent. */
            fun of(
                batches: List<GlProgram.Batch>,
                live: (() -> List<GlProgram.Segment>)?,
                changed: () -> Boolean,
                box: FloatArray?,
                alpha: Float,
                screenW: Int,
                screenH: Int,
                effect: GlEffects.Spec?,
            ): Group? {
                // Starts with the full screen, which only a live group without a box keeps.
                var l = 0; var t = 0
                var r = screenW; var b = screenH
                // A live group without a box covers the whole screen.
                if (live == null || box != null) {
                    var x0 = box?.get(0) ?: Float.MAX_VALUE
                    var y0 = box?.get(1) ?: Float.MAX_VALUE
                    var x1 = box?.get(2) ?: -Float.MAX_VALUE
                    var y1 = box?.get(3) ?: -Float.MAX_VALUE
                    for (bt in batches) for (i in bt.colors.indices) {
                        val px = bt.verts[i shl 2]; val py = bt.verts[(i shl 2) + 1]
                        x0 = min(x0, px); y0 = min(y0, py); x1 = max(x1, px); y1 = max(y1, py)
                    }
                    // Nothing drawn and no box: no group.
                    if (x0 > x1) return null
                    // The effect's own rect and pad widen the bounds so the effect area fits in
                    // the target.
                    if (effect != null) {
                        val pad = effect.pad
                        x0 = min(x0, effect.x0) - pad; y0 = min(y0, effect.y0) - pad
                        x1 = max(x1, effect.x1) + pad; y1 = max(y1, effect.y1) + pad
                    }
                    l = floor(x0).toInt().coerceAtLeast(0)
                    t = floor(y0).toInt().coerceAtLeast(0)
                    r = ceil(x1).toInt().coerceAtMost(screenW)
                    b = ceil(y1).toInt().coerceAtMost(screenH)
                }
                // fit is set only for a live group with no box and no effect, so render() can
                // shrink the full-screen rect to what the replay drew.
                if (r > l && b > t) {
                    return Group(
                        batches, live, changed, alpha, l, t, r - l, b - t, effect,
                        live != null && box == null && effect == null, screenW, screenH,
                    )
                }
                return null
            }

            /**
             * Renders every Group that a batch uses as its texture.
             */
            fun prepare(batches: List<GlProgram.Batch>, list: ArrayList<Group>?, sink: ArrayList<Group>) {
                for (b in batches.indices) {
                    val batch = batches[b]
                    (batch.texture as? Group)?.render(batch, list, sink)
                }
            }

            /** Releases the targets of groups unused for more than RELEASE_FRAMES frames. */
            fun endFrame() {
                // Example: a group last used at frame 10 is released once frame reaches 19.
                frame++
                // release() removes the group from active, so the index stays.
                var i = 0
                while (i < active.size) {
                    val g = active[i]
                    // The index advances only when nothing was removed.
                    if (frame - g.lastUsed > RELEASE_FRAMES) g.release() else i++
                }
            }

            /**
             * Up to 4 targets are always kept. Beyond that, a target is deleted when 16 are pooled
             * or its pixels would push the total past the cap; four 2048x1024 targets already fill
             * the cap, so a fifth is deleted.
             */
            private fun recycle(t: IntArray) {
                if (pool.size >= MIN_POOLED && (pool.size >= MAX_POOLED || pooledPixels() + t[2].toLong() * t[3] > MAX_POOLED_PIXELS)) delete(t)
                else pool += t
            }

            private fun pooledPixels(): Long {
                var n = 0L
                for (i in pool.indices) n += pool[i][2].toLong() * pool[i][3]
                return n
            }

            // Takes the smallest pooled target that fits; otherwise reuses the last pooled one,
            // or makes a new one, sized for w x h.
            private fun acquire(w: Int, h: Int): IntArray {
                // Picks the smallest fitting target by area.
                var fit = -1
                for (i in pool.indices) {
                    val p = pool[i]
                    if (p[2] >= w && p[3] >= h && (fit < 0 || p[2] * p[3] < pool[fit][2] * pool[fit][3])) fit = i
                }
                if (fit >= 0) return pool.removeAt(fit)
                // When none fits, the last pooled target is reused, and its texture storage is
                // reallocated below at the new size.
                val t = pool.removeLastOrNull() ?: IntArray(4).also {
                    it[0] = GlFbo.gen(); it[1] = GL11.glGenTextures()
                }
                // Sizing goes through layerTargetSize, so the target may be larger than w x h;
                // render() then samples only the used part.
                t[2] = PolyTessellator.layerTargetSize(0, w); t[3] = PolyTessellator.layerTargetSize(0, h)
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, t[1])
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST)
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST)
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE)
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE)
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, t[2], t[3], 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null as ByteBuffer?)
                // Binds the framebuffer and attaches the texture as its colour output, leaving the
                // framebuffer bound.
                GlFbo.bind(GL30.GL_FRAMEBUFFER, t[0])
                GlFbo.attachColor(t[1])
                return t
            }

            private fun delete(t: IntArray) { GlFbo.delete(t[0]); GL11.glDeleteTextures(t[1]) }
        }
    }

    // endregion
}
