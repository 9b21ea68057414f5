/*
 * Records Compose draw blocks into a RecordingCanvas and replays them onto a PolyCanvas. On replay
 * it applies the layer's position, pivot-based rotation and scale, shadow, clip, compositing mode
 * and effect chain. When the renderer can capture output, the result is cached as a list of
 * segments: captured chunks, plus references to child layers and dynamic ops that are re-run under
 * saved renderer state. A cache is reused if the version and properties match, shifted when only
 * the position changed, or recut from a clip base. A thread-local stack of Capture objects lets a
 * nested layer split its parent's capture, and the profiler path walks drawParent links to report
 * redraw rectangles.
 */
package org.melmevik.compose.skiko

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isUnspecified
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.platform.PlatformGraphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.toSize
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import org.melmevik.compose.backend.ChainEffect
import org.melmevik.compose.backend.DynamicOp
import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.backend.RecordingCanvas
import org.melmevik.compose.backend.clipTo
import org.melmevik.compose.backend.imageBlur
import org.melmevik.compose.backend.layerAlphaOf
import org.melmevik.compose.backend.layerBlendOf
import org.melmevik.compose.effect.Effect
import org.melmevik.compose.effect.toPoly
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileHost
import org.melmevik.compose.render.CapturingRenderer
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyEffect
import org.melmevik.compose.render.PolyEffectChain
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.PolyShadow
import org.melmevik.compose.render.PolyTessellator
import org.melmevik.compose.render.zeroSourceKeepsDst

/**
 * Every transform and compositing property is applied at draw time, not record time, so changing
 * one never requires a new recording; Props snapshots them to decide whether a cached capture
 * still fits.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal class PolyGraphicsLayer : PlatformGraphicsLayer {
    override var compositingStrategy: CompositingStrategy = CompositingStrategy.Auto
    override var pivotOffset: Offset = Offset.Unspecified
    override var alpha: Float = 1f
    override var scaleX: Float = 1f
    override var scaleY: Float = 1f
    override var translationX: Float = 0f
    override var translationY: Float = 0f
    override var shadowElevation: Float = 0f
    override var ambientShadowColor: Color = Color.Black
    override var spotShadowColor: Color = Color.Black
    override var blendMode: BlendMode = BlendMode.SrcOver
    override var colorFilter: ColorFilter? = null
    override var rotationX: Float = 0f
    override var rotationY: Float = 0f
    override var rotationZ: Float = 0f
    override var cameraDistance: Float = 8f
    override var renderEffect: RenderEffect? = null

    override fun setOutsets(left: Int, top: Int, right: Int, bottom: Int) {}

    /**
     * Set by setBounds; left and top become the base translation in drawLive, and size bounds the
     * recording, the default pivot, the non-outline clip and the effect layer.
     */
    private var left = 0f
    private var top = 0f
    private var size = IntSize.Zero
    private var outline: Outline? = null
    private var clip = false

    override fun setBounds(topLeft: IntOffset, size: IntSize) {
        left = topLeft.x.toFloat()
        top = topLeft.y.toFloat()
        this.size = size
    }

    /**
     * The outline feeds the shadow and the effect-layer radius even when clip is false; clip only
     * controls whether applyClip clips to it.
     */
    override fun setOutline(outline: Outline?, clip: Boolean) {
        this.outline = outline
        this.clip = clip
    }

    /**
     * Owns the ops produced by record; drawLive and replayUncached replay them on every uncached
     * draw.
     */
    private val recording = RecordingCanvas()
    private val drawScope = CanvasDrawScope()
    /**
     * Bumped by record and discardDisplayList; a LayerCache is only considered when its version
     * equals this, so new content always forces a fresh capture.
     */
    private var version = 0
    /**
     * True only while the scale is not identity and differs from the previous draw; it picks
     * animatedScale over scale and is part of Props, so it toggling also invalidates the cache.
     */
    private var animating = false
    private var lastScaleX = 1f
    private var lastScaleY = 1f

    override fun record(
        density: Density,
        layoutDirection: LayoutDirection,
        layer: GraphicsLayer,
        block: DrawScope.() -> Unit
    ) {
        version++
        if (FrameProfiler.enabled) {
            // Remembers the profiler host so the next drawNow reports this layer's area once.
            redrawPending = true
            redrawHost = FrameProfiler.active
        }
        this.density = density
        // The previous ops are dropped before drawing, so the recording holds only the latest
        // block, sized to the current bounds.
        recording.ops.clear()
        drawScope.draw(density, layoutDirection, recording, size.toSize(), block)
    }

    /**
     * Inside a parent's recording the draw is deferred as a poly op and runs when that recording
     * replays; any other Canvas type draws nothing.
     */
    override fun draw(canvas: Canvas) {
        if (canvas is RecordingCanvas) {
            canvas.polyOp { drawNow(it) }
        } else if (canvas is PolyCanvas) {
            drawNow(canvas)
        }
    }

    /**
     * With profiling on, the thread-local drawing slot is a stack: drawParent links to the
     * enclosing layer and the finally block pops back, even on exceptions.
     */
    private fun drawNow(c: PolyCanvas) {
        if (!FrameProfiler.enabled) {
            drawBody(c)
            return
        }
        val prev = drawing
        drawParent = prev
        drawing = this
        if (redrawPending) reportRedraw(c.renderer.deviceTransform())
        try {
            drawBody(c)
        } finally {
            drawing = prev
        }
    }

    // Reports the area covered by this layer to the frame profiler.
    private fun reportRedraw(device: FloatArray?) {
        redrawPending = false
        var x0 = 0f
        var y0 = 0f
        var x1 = size.width.toFloat()
        var y1 = size.height.toFloat()
        var l: PolyGraphicsLayer = this
        while (true) {
            val p = if (l.pivotOffset.isUnspecified) {
                Offset(l.size.width / 2f, l.size.height / 2f)
            } else {
                l.pivotOffset
            }
            val dx = l.left + l.translationX + p.x
            val dy = l.top + l.translationY + p.y
            x0 = dx + (x0 - p.x) * l.scaleX
            x1 = dx + (x1 - p.x) * l.scaleX
            y0 = dy + (y0 - p.y) * l.scaleY
            y1 = dy + (y1 - p.y) * l.scaleY
            if (device != null) break
            l = l.drawParent ?: break
        }
        if (device != null) {
            x0 = device[2] + x0 * device[0]
            x1 = device[2] + x1 * device[0]
            y0 = device[3] + y0 * device[1]
            y1 = device[3] + y1 * device[1]
        }
        FrameProfiler.redraw(redrawHost, min(x0, x1), min(y0, y1), abs(x1 - x0), abs(y1 - y0))
        // Cleared so one record produces at most one report.
        redrawHost = null
    }

    private var cache: LayerCache? = null
    /**
     * Scratch output filled by offsetFrom with the shift to apply to cached segments.
     */
    private val offset = FloatArray(2)
    /**
     * Set when a movable cache without a clip base could have been offset; the next capture then
     * pushes a recording clip log so clipBase can build a base.
     */
    private var clipMoves = false
    private var drawParent: PolyGraphicsLayer? = null
    private var redrawPending = false
    private var redrawHost: ProfileHost? = null

    /**
     * Snapshot taken at capture time. matches compares everything; matchesMoved skips left, top
     * and translation, so a cache that differs only in position can be shifted. same compares bit
     * patterns, so NaN equals NaN while 0f and -0f differ.
     */
    private class Props(l: PolyGraphicsLayer) {
        val lx = l.left + l.translationX
        val ly = l.top + l.translationY
        private val alpha = l.alpha
        private val scaleX = l.scaleX
        private val scaleY = l.scaleY
        private val animating = l.animating
        private val translationX = l.translationX
        private val rotationZ = l.rotationZ
        private val rotationX = l.rotationX
        private val rotationY = l.rotationY
        private val cameraDistance = l.cameraDistance
        private val translationY = l.translationY
        private val left = l.left
        private val top = l.top
        private val size = l.size
        private val outline = l.outline
        private val clip = l.clip
        private val shadowElevation = l.shadowElevation
        private val spotShadowColor = l.spotShadowColor
        private val pivotOffset = l.pivotOffset
        private val renderEffect = l.renderEffect
        private val colorFilter = l.colorFilter
        private val blendMode = l.blendMode
        private val compositingStrategy = l.compositingStrategy

        fun matches(l: PolyGraphicsLayer): Boolean =
            same(translationX, l.translationX) &&
                same(translationY, l.translationY) &&
                same(left, l.left) && same(top, l.top) &&
                matchesMoved(l)

        fun matchesMoved(l: PolyGraphicsLayer): Boolean =
            same(alpha, l.alpha) &&
                same(scaleX, l.scaleX) && same(scaleY, l.scaleY) &&
                animating == l.animating &&
                same(rotationZ, l.rotationZ) &&
                same(rotationX, l.rotationX) && same(rotationY, l.rotationY) &&
                same(cameraDistance, l.cameraDistance) &&
                size == l.size && outline == l.outline &&
                clip == l.clip && same(shadowElevation, l.shadowElevation) &&
                spotShadowColor == l.spotShadowColor &&
                pivotOffset == l.pivotOffset &&
                sameEffect(renderEffect, l.renderEffect) &&
                colorFilter == l.colorFilter &&
                blendMode == l.blendMode &&
                compositingStrategy == l.compositingStrategy

        private fun same(a: Float, b: Float): Boolean =
            java.lang.Float.floatToIntBits(a) ==
                java.lang.Float.floatToIntBits(b)
    }

    /**
     * segs mixes captured chunks, ChildRef, DynamicRef and Recut entries. key is the movable key
     * when movable is true, otherwise the renderer state key.
     */
    private class LayerCache(
        val version: Int,
        val props: Props,
        val key: Any,
        val movable: Boolean,
        val segs: List<Any>,
        val base: ClipBase? = null,
    )

    /**
     * Per-segment clip-log ranges, two ints per segment, plus the position (lx, ly) at capture;
     * offsets for recutting are measured from this position.
     */
    private class ClipBase(
        val log: Any,
        val key: Any,
        val lx: Float,
        val ly: Float,
        val segs: List<Any>,
        val ranges: IntArray,
    )

    /**
     * Collects one layer's segments while it draws. cut closes the chunk started at mark; ref
     * inserts a reference with -1 ranges; resume opens a new chunk afterwards. ranges therefore
     * always holds two entries per segment, which clipBase relies on.
     */
    private class Capture(var mark: Any, var logFrom: Int) {
        val segs = ArrayList<Any>()
        val ranges = ArrayList<Int>()
        fun cut(cr: CapturingRenderer) {
            segs.add(cr.since(mark))
            ranges.add(logFrom)
            ranges.add((cr as? PolyTessellator)?.clipLogEnd() ?: -1)
        }
        fun ref(seg: Any) {
            segs.add(seg)
            ranges.add(-1)
            ranges.add(-1)
        }
        fun resume(cr: CapturingRenderer) {
            mark = cr.mark()
            logFrom = (cr as? PolyTessellator)?.clipLogStart() ?: -1
        }
    }

    /**
     * The state saved with a reference is restored around its re-execution during replay, so the
     * child sees the same transform and clip as when it was captured.
     */
    private class ChildRef(val layer: PolyGraphicsLayer, val state: Any)
    private class DynamicRef(val op: DynamicOp, val state: Any)
    /**
     * A captured chunk that replay re-clips with the dx/dy shift over log range from..to.
     */
    private class Recut(
        val log: Any,
        val captured: Any,
        val from: Int,
        val to: Int,
        val dx: Float,
        val dy: Float,
    )

    private fun drawBody(c: PolyCanvas) {
        /**
         * Example: last scale 1, now 0.9 sets animating; a second frame still at 0.9 clears it.
         */
        animating = (scaleX != 1f || scaleY != 1f) &&
            (scaleX != lastScaleX || scaleY != lastScaleY)
        lastScaleX = scaleX
        lastScaleY = scaleY
        /**
         * Renderers that cannot capture always draw live, with no cache.
         */
        val cr = c.renderer as? CapturingRenderer
        if (cr == null) {
            drawLive(c)
            return
        }
        /**
         * A capturing parent closes its chunk and references this layer, so this layer's output is
         * not baked into the parent's chunks; resume in finally starts the parent's next chunk. A
         * null top entry pushed by replay skips this.
         */
        val parent = capturing.lastOrNull()
        if (parent != null) {
            parent.cut(cr)
            parent.ref(ChildRef(this, cr.saveState()))
        }
        try {
            drawCached(c, cr)
        } finally {
            parent?.resume(cr)
        }
    }

    /**
     * No composite save is needed when the layer is opaque and not isolated, or when an effect
     * layer takes the alpha and mode in saveLayerEffect; otherwise the composite wraps the cached
     * content.
     */
    private fun drawCached(c: PolyCanvas, cr: CapturingRenderer) {
        if (invisible()) return
        val mode = compositeMode()
        if ((compositeAlpha() >= 1f && !isolated(mode)) || c.renderer.effectLayer() != null) {
            drawCachedInLayer(c, cr)
            return
        }
        c.renderer.saveComposite(mode)
        try {
            drawCachedInLayer(c, cr)
        } finally {
            c.renderer.restore()
        }
    }

    private fun compositeMode(): Int =
        layerBlendOf(blendMode)

    private fun compositeAlpha(): Float =
        layerAlphaOf(blendMode, alpha)

    /**
     * Skipped entirely only when the effective alpha is zero and the blend mode leaves the
     * destination unchanged for a zero source.
     */
    private fun invisible(): Boolean =
        compositeAlpha() <= 0f && zeroSourceKeepsDst(compositeMode())

    /**
     * Any non-zero mode from layerBlendOf, or Offscreen, forces a separate layer.
     */
    private fun isolated(mode: Int): Boolean =
        mode != 0 || compositingStrategy == CompositingStrategy.Offscreen

    /**
     * Precedence: isolated blends first, then plain save at full alpha, then per-draw alpha for
     * ModulateAlpha, otherwise an alpha layer.
     */
    private fun PolyRenderer.saveComposite(mode: Int) {
        val a = compositeAlpha()
        if (isolated(mode)) {
            saveLayerBlend(a, mode)
        } else if (a >= 1f) {
            save()
        } else if (compositingStrategy == CompositingStrategy.ModulateAlpha) {
            saveAlpha(a)
        } else {
            saveLayerAlpha(a)
        }
    }

    /**
     * Tries the cache first. On a miss it captures drawLive into segments, pushes a Capture so
     * child layers and dynamic ops cut it, and stores a new LayerCache.
     */
    private fun drawCachedInLayer(c: PolyCanvas, cr: CapturingRenderer) {
        val hit = cache
        val segs = if (hit != null && hit.version == version) reusable(hit, cr) else null
        if (segs != null) {
            replay(c, cr, segs)
            return
        }
        val props = Props(this)
        val pt = cr as? PolyTessellator
        val movableKey = pt?.movableKey()
        val key = movableKey ?: cr.stateKey()
        // The clip log records only when the cache is movable and an earlier offset probe
        // succeeded.
        val log = pt?.clipLogPush(movableKey != null && clipMoves)
        val cap = Capture(cr.mark(), pt?.clipLogStart() ?: -1)
        capturing.add(cap)
        try {
            // layered = true keeps drawLive from compositing again, since drawCached already did.
            drawLive(c, layered = true)
            // Closes the final chunk, which covers output after the last reference.
            cap.cut(cr)
        } finally {
            // Popped in finally so a failed draw never leaves a stale Capture for later layers.
            capturing.removeLast()
            pt?.clipLogPop()
        }
        val base = if (pt != null && log != null && movableKey != null) {
            clipBase(pt, log, movableKey, props, cap)
        } else {
            null
        }
        cache = LayerCache(version, props, key, movableKey != null, cap.segs, base)
    }

    /**
     * Returns null, meaning no base, if any captured chunk is not ready in the clip log over its
     * recorded range; references are exempt because replay re-runs them.
     */
    private fun clipBase(
        pt: PolyTessellator,
        log: Any,
        key: Any,
        props: Props,
        cap: Capture,
    ): ClipBase? {
        val ranges = IntArray(cap.segs.size * 2) { cap.ranges[it] }
        cap.segs.forEachIndexed { i, seg ->
            if (
                seg !is ChildRef && seg !is DynamicRef &&
                !pt.clipLogReady(log, seg, ranges[i * 2], ranges[i * 2 + 1])
            ) {
                return null
            }
        }
        return ClipBase(log, key, props.lx, props.ly, cap.segs, ranges)
    }

    /**
     * A non-movable cache needs the same renderer state, identical Props and valid chunks. A
     * movable cache needs matchesMoved and is then shifted. If that fails and there is no base, a
     * successful probe only sets clipMoves and forces a recapture. With a base, chunks become
     * Recut entries and references get clip-shifted states, all offset from the base position.
     */
    private fun reusable(hit: LayerCache, cr: CapturingRenderer): List<Any>? {
        if (!hit.movable) {
            return if (cr.sameState(hit.key) && hit.props.matches(this) && hit.segs.allValid(cr)) {
                hit.segs
            } else {
                null
            }
        }
        val pt = cr as? PolyTessellator ?: return null
        if (!hit.props.matchesMoved(this)) return null
        return shifted(hit, pt, cr) ?: run {
            val base = hit.base
            if (base == null) {
                if (pt.offsetFrom(
                        hit.key,
                        left + translationX - hit.props.lx,
                        top + translationY - hit.props.ly,
                        offset,
                        true,
                    )
                ) {
                    clipMoves = true
                }
                // Returning null here makes the caller recapture with a recording clip log.
                return null
            }
            if (
                !pt.offsetFrom(
                    base.key,
                    left + translationX - base.lx,
                    top + translationY - base.ly,
                    offset,
                    true,
                ) ||
                !base.segs.allValid(cr)
            ) {
                return null
            }
            val dx = offset[0]
            val dy = offset[1]
            val positioned = ArrayList<Any>(base.segs.size)
            base.segs.forEachIndexed { i, seg ->
                val moved = when (seg) {
                    is ChildRef -> ChildRef(seg.layer, pt.clipShiftedState(base.log, seg.state, dx, dy) ?: return null)
                    is DynamicRef -> DynamicRef(seg.op, pt.clipShiftedState(base.log, seg.state, dx, dy) ?: return null)
                    else -> Recut(
                        base.log, seg, base.ranges[i * 2], base.ranges[i * 2 + 1], dx, dy,
                    )
                }
                positioned.add(moved)
            }
            // The positioned list holds Recut entries, which fail allValid; replay replaces them
            // with real chunks, so the next frame can validate them.
            cache = LayerCache(
                version, Props(this), pt.movableKey() ?: return null, true, positioned, base,
            )
            positioned
        }
    }

    /**
     * The shift is measured from the cached position; any segment that cannot be shifted rejects
     * the whole cache.
     */
    private fun shifted(hit: LayerCache, pt: PolyTessellator, cr: CapturingRenderer): List<Any>? {
        if (
            !pt.offsetFrom(
                hit.key,
                left + translationX - hit.props.lx,
                top + translationY - hit.props.ly,
                offset,
            ) ||
            !hit.segs.allValid(cr)
        ) {
            return null
        }
        val dx = offset[0]
        val dy = offset[1]
        // With zero shift but differing Props, for example left 10 with translationX 5 versus left
        // 15 with translationX 0, the segments still fit. Only the snapshot is refreshed, so the
        // next frame takes the matches path.
        if (dx == 0f && dy == 0f) {
            return if (hit.props.matches(this)) {
                hit.segs
            } else {
                cache = LayerCache(
                    version,
                    Props(this),
                    pt.movableKey() ?: return null,
                    true,
                    hit.segs,
                    hit.base,
                )
                hit.segs
            }
        }
        val moved = ArrayList<Any>(hit.segs.size)
        hit.segs.forEach { seg ->
            moved.add(
                when (seg) {
                    is ChildRef -> ChildRef(
                        seg.layer,
                        pt.shiftedState(seg.state, dx, dy) ?: return null,
                    )
                    is DynamicRef -> DynamicRef(
                        seg.op,
                        pt.shiftedState(seg.state, dx, dy) ?: return null,
                    )
                    else -> pt.shiftedCapture(seg, dx, dy) ?: return null
                },
            )
        }
        cache = LayerCache(
            version,
            Props(this),
            pt.movableKey() ?: return null,
            true,
            moved,
            hit.base,
        )
        return moved
    }

    /**
     * The null Capture keeps re-run children from cutting any outer capture, and the non-recording
     * clip log keeps replay out of a base.
     */
    private fun replay(c: PolyCanvas, cr: CapturingRenderer, segs: List<Any>) {
        val pt = cr as? PolyTessellator
        capturing.add(null)
        pt?.clipLogPush(false)
        try {
            for (i in segs.indices) {
                val seg = segs[i]
                val state = when (seg) {
                    is ChildRef -> seg.state
                    is DynamicRef -> seg.state
                    is Recut -> {
                        val mark = cr.mark()
                        // The re-clipped output is written back over the Recut in a mutable list,
                        // so later frames append it directly.
                        pt?.clipRecut(seg.log, seg.captured, seg.from, seg.to, seg.dx, seg.dy)
                        @Suppress("UNCHECKED_CAST")
                        (segs as? MutableList<Any>)?.set(i, cr.since(mark))
                        continue
                    }
                    else -> {
                        cr.append(seg)
                        continue
                    }
                }
                // PolyTessellator swaps state in one call; other renderers save, restore the
                // captured state, then put the old state back.
                val saved = if (pt != null) pt.swapState(state) else cr.saveState().also { cr.restoreState(state) }
                try {
                    if (seg is ChildRef) seg.layer.drawNow(c) else (seg as DynamicRef).op.invoke(c)
                } finally {
                    if (pt != null) pt.putState(saved) else cr.restoreState(saved)
                }
            }
        } finally {
            capturing.removeLast()
            pt?.clipLogPop()
        }
    }

    /**
     * Recut entries always count as invalid, and references are always valid.
     */
    private fun List<Any>.allValid(cr: CapturingRenderer): Boolean =
        all { it is ChildRef || it is DynamicRef || it !is Recut && cr.valid(it) }

    /**
     * Order matters: position first, then rotate3d, rotateZ and scale about the pivot. The shadow
     * is drawn before the clip, the effect layer opens before the clip, and restores run in
     * reverse order.
     */
    private fun drawLive(c: PolyCanvas, layered: Boolean = false) {
        if (invisible()) return
        val r = c.renderer
        val effect = r.effectLayer()
        val mode = compositeMode()
        if (layered || effect != null) {
            r.save()
        } else {
            r.saveComposite(mode)
        }
        r.translate(left + translationX, top + translationY)
        if (scaleX != 1f || scaleY != 1f || rotationZ != 0f ||
            rotationX != 0f || rotationY != 0f
        ) {
            val pivot = if (pivotOffset.isUnspecified) {
                Offset(size.width / 2f, size.height / 2f)
            } else {
                pivotOffset
            }
            r.translate(pivot.x, pivot.y)
            if (rotationX != 0f || rotationY != 0f) r.rotate3d(rotationX, rotationY, cameraDistance)
            if (rotationZ != 0f) r.rotate(rotationZ)
            if (scaleX != 1f || scaleY != 1f) {
                if (animating) r.animatedScale(scaleX, scaleY) else r.scale(scaleX, scaleY)
            }
            r.translate(-pivot.x, -pivot.y)
        }
        val o = outline
        if (shadowElevation > 0f && o != null) {
            val b = o.bounds
            // The shadow sits half the elevation lower and uses the spot color at a quarter of its
            // alpha.
            r.shadow(
                b.left, b.top + shadowElevation / 2f, b.right - b.left, b.bottom - b.top,
                o.radius, PolyShadow(
                    PolyColor(spotShadowColor.copy(alpha = spotShadowColor.alpha * 0.25f).toArgb()),
                    shadowElevation, 0f, 0f, 0f
                )
            )
        }
        if (effect != null) {
            val radius = if (clip && o != null) o.radius else 0f
            r.saveLayerEffect(
                0f, 0f, size.width.toFloat(), size.height.toFloat(), radius, effect,
                compositeAlpha(), mode,
            )
        }
        applyClip(r)
        // An isolated layer without an outline clip is still bounded to its size.
        if (!clip && isolated(mode)) {
            r.clipRect(0f, 0f, size.width.toFloat(), size.height.toFloat())
        }
        val cap = capturing.lastOrNull()
        val cr = r as? CapturingRenderer
        val prevBlur = imageBlur
        // Without an effect layer, the chain's blur is passed through the global imageBlur for
        // this replay only and restored in finally.
        if (effect == null) effectChain().blurSigma.also { if (it > 0f) imageBlur = it }
        try {
            if (cap != null && cr != null) {
                // While capturing, each dynamic op splits the chunk and is stored as a DynamicRef,
                // so it re-runs on replay instead of being frozen.
                recording.replay(c) { op ->
                    cap.cut(cr)
                    cap.ref(DynamicRef(op, cr.saveState()))
                    try {
                        op.invoke(c)
                    } finally {
                        cap.resume(cr)
                    }
                }
            } else {
                recording.replay(c)
            }
        } finally {
            imageBlur = prevBlur
        }
        if (effect != null) r.restore()
        r.restore()
    }

    private fun PolyRenderer.rotate3d(ax: Float, ay: Float, camera: Float) {
        if (this is PolyTessellator) {
            // Example: ay = 60 degrees scales x by cos 60, which is 0.5.
            rotate3d(ax, ay, camera)
        } else {
            // Without 3D support, approximate the tilt by foreshortening.
            scale(
                cos(Math.toRadians(ay.toDouble())).toFloat(),
                cos(Math.toRadians(ax.toDouble())).toFloat(),
            )
        }
    }

    /**
     * Rounded outlines clip using only the top-left horizontal radius, via the radius property.
     */
    private fun applyClip(r: PolyRenderer) {
        if (!clip) return
        when (val o = outline) {
            null -> r.clipRect(0f, 0f, size.width.toFloat(), size.height.toFloat())
            is Outline.Generic -> r.clipTo(o.path)
            else -> {
                val b = o.bounds
                r.clipRRect(b.left, b.top, b.right - b.left, b.bottom - b.top, o.radius)
            }
        }
    }

    /**
     * Replays only the recording, clipped to the outline, with none of the transforms, compositing
     * or effects; the null capture keeps children from cutting any outer capture.
     */
    internal fun replayUncached(c: PolyCanvas) {
        val r = c.renderer
        r.save()
        applyClip(r)
        val pt = r as? PolyTessellator
        capturing.add(null)
        pt?.clipLogPush(false)
        try {
            recording.replay(c)
        } finally {
            capturing.removeLast()
            pt?.clipLogPop()
            r.restore()
        }
    }

    /**
     * Set by record; used to convert Effect items into PolyEffects.
     */
    private var density: Density? = null

    /**
     * Inputs of the memoized chain; the chain is rebuilt only when the effect, filter or density
     * changes.
     */
    private var chainEffect: RenderEffect? = null
    private var chainFilter: ColorFilter? = null
    private var chainDensity: Density? = null
    private var chain: PolyEffectChain = PolyEffectChain.Empty

    // Effects go into a separate layer only when the renderer reports support for it (flag 4).
    private fun PolyRenderer.effectLayer(): PolyEffectChain? {
        val chain = effectChain()
        return chain.takeIf { !it.isEmpty && effectSupport() and 4 != 0 }
    }

    /**
     * Items of other types are skipped, as are Effects whose toPoly returns null. The color
     * filter's effect, when one is produced, is appended last, so it applies after the render
     * effect items.
     */
    private fun effectChain(): PolyEffectChain {
        val effect = renderEffect
        val filter = colorFilter
        if (effect == null && filter == null) return PolyEffectChain.Empty
        if (
            sameEffect(effect, chainEffect) &&
            filter == chainFilter &&
            density == chainDensity
        ) {
            return chain
        }
        val list = ArrayList<PolyEffect>()
        (effect?.platformRenderEffect as? ChainEffect)?.items?.let { items ->
            val d = this.density ?: Density(1f)
            items.forEach { item ->
                when (item) {
                    is PolyEffect -> list.add(item)
                    is Effect -> list.add(item.toPoly(d) ?: return@forEach)
                    else -> {}
                }
            }
        }
        filter?.let { colorFilterEffect(it) }?.let(list::add)
        chainEffect = effect
        chainFilter = filter
        chainDensity = this.density
        chain = if (list.isEmpty()) PolyEffectChain.Empty else PolyEffectChain(list)
        return chain
    }

    private val Outline.radius: Float
        get() = (this as? Outline.Rounded)?.roundRect?.topLeftCornerRadius?.x ?: 0f

    /**
     * Bumping version and dropping the cache ensures nothing stale is replayed after the ops are
     * cleared.
     */
    override fun discardDisplayList() {
        version++
        cache = null
        recording.ops.clear()
    }

    /**
     * Thread-local, so each rendering thread has its own capture stack and current drawing layer.
     */
    private companion object {
        val captures: ThreadLocal<ArrayList<Capture?>> = ThreadLocal.withInitial {
            ArrayList()
        }
        val drawings = ThreadLocal<PolyGraphicsLayer?>()

        val capturing: ArrayList<Capture?>
            get() = captures.get()

        var drawing: PolyGraphicsLayer?
            get() = drawings.get()
            set(value) {
                drawings.set(value)
            }

        /**
         * Also treats distinct RenderEffect wrappers of the same class as equal when they wrap
         * equal ChainEffects, so rebuilding an equivalent effect neither rebuilds the chain nor
         * invalidates the cache.
         */
        fun sameEffect(a: RenderEffect?, b: RenderEffect?): Boolean =
            a == b || (a != null && b != null && a.javaClass == b.javaClass &&
                a.platformRenderEffect.let { it is ChainEffect && it == b.platformRenderEffect })
    }
}
