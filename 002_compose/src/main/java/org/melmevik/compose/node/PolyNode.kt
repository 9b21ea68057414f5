/*
 * Base node of a layout tree that holds its children, a layout style and laid-out geometry, and
 * paints itself and its subtree. attach and detach walk the whole subtree against one
 * ChangeTracker, keeping its untracked count, live set and pending styles consistent with the
 * nodes that are attached. Change notifications only bump tracker counters, and do so only while
 * attached. render draws the decoration, optionally clips, paints renderContent and then each
 * child with its alpha. Fading children and chroma colours are drawn inside renderer.live blocks.
 * Plain decorations can be captured once and replayed on later renders.
 */
package org.melmevik.compose.node

import org.melmevik.compose.layout.PolyLayoutStyle
import org.melmevik.compose.render.CapturingRenderer
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.RenderContext

public open class PolyNode {
    public val children: MutableList<PolyNode> = mutableListOf()
    public val style: PolyLayoutStyle = PolyLayoutStyle()

    init {
        style.owner = this
    }

    public var parent: PolyNode? = null

    // Laid-out geometry
    public var x: Float = 0f
    public var y: Float = 0f
    public var width: Float = 0f
    public var height: Float = 0f
    // Content-driven sizes cached by measureContent; -1 until first measure.
    internal var intrinsicWidth: Float = -1f
    internal var intrinsicHeight: Float = -1f

    // Bumped by notifyContentChanged().
    internal var contentRevision: Int = 0
    // Containing tracker; null while detached.
    internal var tracker: ChangeTracker? = null
    // Whether this node currently counts toward the tracker's [ChangeTracker.untracked] total.
    private var countedUntracked: Boolean = false

    // Nodes with live content are registered in the tracker's live set.
    internal open val hasLiveContent: Boolean get() = liveMeasure

    // Whether this node reports its own changes to the tracker; nodes that don't are counted
    // as untracked.
    internal open val tracksChanges: Boolean get() = this::class == PolyNode::class || reportsLayoutChanges

    protected open val reportsLayoutChanges: Boolean get() = false

    protected open val liveMeasure: Boolean get() = false

    protected fun notifyLayoutChanged() = this.layoutChanged()
    protected fun notifyLiveMeasureChanged() = liveChanged()
    // Reports a paint-only change of this node's content.
    protected fun notifyContentChanged() {
        // contentRevision always increments, but the tracker's paint counter is bumped only while
        // attached.
        contentRevision++
        tracker?.let { it.paint++ }
    }

    private var decoration: Decoration? = null

    private class Decoration(
        val x: Float, val y: Float, val w: Float, val h: Float, val radius: Float,
        val bg: Int, val border: Int, val stroke: Float,
        val key: Any, val captured: Any,
    )

    internal fun layoutChanged() {
        tracker?.let { it.layout++ }
    }

    /**
     * Removing and then re-adding keeps the live set in line with the current hasLiveContent
     * without duplicates. A detached node returns before changing anything.
     */
    internal fun liveChanged() {
        val t = tracker ?: return
        t.layout++
        t.live.remove(this)
        if (hasLiveContent) t.live.add(this)
    }

    /**
     * Attaching again to the same tracker does nothing, so counts are never doubled. A different
     * tracker first gets a detach, which undoes the counts on the old one. countedUntracked
     * records the decision so detach decrements exactly what attach added.
     */
    internal fun attach(t: ChangeTracker) {
        if (tracker === t) return
        if (tracker != null) detach()
        tracker = t
        countedUntracked = !tracksChanges
        if (countedUntracked) t.untracked++
        if (hasLiveContent) t.live.add(this)
        for (i in children.indices) children[i].attach(t)
    }

    internal fun detach() {
        val t = tracker ?: return
        tracker = null
        if (countedUntracked) t.untracked--
        countedUntracked = false
        t.live.remove(this)
        // A style still queued in the tracker is dequeued and unflagged, so the detached tracker
        // keeps no reference to it.
        if (style.pending) {
            style.pending = false
            t.pendingStyles.remove(style)
        }
        for (i in children.indices) children[i].detach()
    }

    // Reusable per-node scratch context for live rendering, so this per-child hot path doesn't
    // allocate a RenderContext every frame; recreated when the renderer changes.
    private var liveScratch: RenderContext? = null
    internal fun liveContext(renderer: PolyRenderer): RenderContext {
        // The context is reused only for the identical renderer instance; any other renderer
        // replaces it.
        liveScratch?.let { if (it.renderer === renderer) return it }
        val c = RenderContext(renderer)
        liveScratch = c
        return c
    }

    public open fun measureContent() {}

    protected open fun renderContent(ctx: RenderContext) {}

    public open fun render(ctx: RenderContext) {
        val s = style
        // Decoration (background + border)
        decorate(ctx)

        val clip = s.clipToBounds
        // Saved before clipping and restored only after all children, so the clip covers content
        // and children but not the decoration.
        if (clip) {
            ctx.save()
            val r = s.radius
            if (r > 0f) ctx.clipRRect(x, y, width, height, r) else ctx.clipRect(x, y, width, height)
        }
        renderContent(ctx)
        for (i in children.indices) {
            val child = children[i]
            val cs = child.style
            val fade = cs.fade
            val staticAlpha = cs.alpha
            if (fade == null) {
                // An alpha of 1 or more draws directly, an alpha between 0 and 1 draws in an alpha
                // layer (0.5 gives saveLayerAlpha(0.5)), and an alpha of 0 or less skips the
                // child.
                when {
                    staticAlpha >= 1f -> child.render(ctx)
                    staticAlpha > 0f -> { ctx.saveLayerAlpha(staticAlpha); child.render(ctx); ctx.restore() }
                }
            } else {
                // fade is read inside the live block and multiplied by the static alpha, so fade
                // 0.5 with alpha 0.8 gives 0.4. The child draws into its own scratch context on
                // the live renderer r, not into ctx.
                ctx.renderer.live { r ->
                    val a = fade().toFloat() * staticAlpha
                    if (a > 0f) {
                        val sub = child.liveContext(r)
                        sub.saveLayerAlpha(a); child.render(sub); sub.restore()
                    }
                }
            }
        }
        if (clip) ctx.restore()
    }

    private fun decorate(ctx: RenderContext) {
        val s = style
        val bg = s.background
        val border = s.borderColor
        val stroke = s.borderWidth
        // If either colour has chroma, geometry is copied into locals and drawn in a live block on
        // every render, and the capture cache is bypassed.
        if (bg.chroma || (stroke > 0f && border.chroma)) {
            val px = x
            val py = y
            val w = width
            val h = height
            val r = s.radius
            ctx.renderer.live {
                drawDecoration(it, px, py, w, h, r,
                    bg.argb, if (stroke > 0f) border.argb else 0, stroke)
            }
            return
        }
        val bgArgb = bg.argb
        val borderArgb = if (stroke > 0f) border.argb else 0
        // A colour whose top byte is zero, such as 0x00FF0000, draws nothing; if both do, there is
        // nothing to paint.
        if (bgArgb ushr 24 == 0 && borderArgb ushr 24 == 0) return

        val cr = if (ctx.cacheNodes) ctx.renderer as? CapturingRenderer else null
        if (cr == null) {
            drawDecoration(ctx.renderer, x, y, width, height, s.radius, bgArgb, borderArgb, stroke)
            return
        }
        val d = decoration
        // Reuse the captured decoration when nothing it depends on has changed.
        if (d != null && d.x == x && d.y == y && d.w == width && d.h == height &&
            d.radius == s.radius && d.bg == bgArgb && d.border == borderArgb && d.stroke == stroke &&
            cr.sameState(d.key) && cr.valid(d.captured)
        ) {
            cr.append(d.captured)
            return
        }
        // The state key and mark are taken before drawing, so since(m) holds exactly the
        // decoration commands for later replay.
        val key = cr.stateKey()
        val m = cr.mark()
        drawDecoration(ctx.renderer, x, y, width, height, s.radius, bgArgb, borderArgb, stroke)
        decoration = Decoration(x, y, width, height, s.radius, bgArgb, borderArgb, stroke, key, cr.since(m))
    }
}

/**
 * The fill is drawn only with a nonzero alpha byte, and the stroke only when its width is positive
 * and its alpha byte is nonzero; both share the same corner radius.
 */
private fun drawDecoration(
    renderer: PolyRenderer, x: Float, y: Float, w: Float, h: Float, radius: Float,
    bg: Int, border: Int, stroke: Float,
) {
    if (bg ushr 24 != 0) renderer.rect(x, y, w, h, bg, radius)
    if (stroke > 0f && border ushr 24 != 0) renderer.rectStroke(x, y, w, h, border, stroke, radius)
}
