/*
 * Builds a tree of nodes that carry a layout style, a position and a size, and draws each node's
 * decoration, content and children through a RenderContext. A ChangeTracker given to attach is
 * passed down to every child. While attached, nodes bump its layout or paint counters, keep its
 * live set in step with hasLiveContent, and count nodes that do not track changes. render draws
 * the decoration first, then applies an optional clip and content scale, then draws content and
 * children; faded children are drawn inside live callbacks. Decoration commands are captured and
 * replayed while geometry, colors and renderer state stay the same.
 */
package org.melmevik.compose.node

import org.melmevik.compose.layout.PolyLayoutStyle
import org.melmevik.compose.render.CapturingRenderer
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.RenderContext

open class PolyNode {

    val children: MutableList<PolyNode> = ArrayList()
    val style: PolyLayoutStyle = PolyLayoutStyle()
    internal var tracker: ChangeTracker? = null

    var parent: PolyNode? = null

    var x: Float = 0f
    var y: Float = 0f
    var width: Float = 0f
    var height: Float = 0f

    var contentScale: Float = 1f

    internal var intrinsicWidth: Float = -1f
    internal var intrinsicHeight: Float = -1f

    internal var contentRevision: Int = 0

    init {
        style.owner = this
    }

    internal open val hasLiveContent: Boolean get() = liveMeasure

    /**
     * Only an exact PolyNode tracks changes by default; a subclass must opt in through
     * reportsLayoutChanges or by overriding this.
     */
    internal open val tracksChanges: Boolean
        get() = javaClass == PolyNode::class.java || reportsLayoutChanges

    protected open val reportsLayoutChanges: Boolean get() = false

    protected open val liveMeasure: Boolean get() = false

    /**
     * Records whether attach incremented the untracked count, so detach decrements it only in that
     * case, even if tracksChanges has changed since.
     */
    private var countedUntracked = false

    protected fun notifyLayoutChanged() = layoutChanged()

    protected fun notifyLiveMeasureChanged() = liveChanged()

    /**
     * contentRevision increments even while detached; the paint counter only moves while a tracker
     * is attached.
     */
    protected fun notifyContentChanged() {
        contentRevision++
        val t = tracker ?: return
        t.paint++
    }

    internal fun layoutChanged() {
        val t = tracker ?: return
        t.layout++
    }

    internal fun liveChanged() {
        val t = tracker ?: return
        t.layout++
        t.live.remove(this)
        if (hasLiveContent) t.live.add(this)
    }

    internal fun attach(t: ChangeTracker) {
        // Attaching the same tracker again returns early so counts are not doubled; a different
        // tracker is detached from first, undoing its counts.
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
        // A pending style is removed from the tracker's queue so the detached node leaves no
        // queued work behind.
        if (style.pending) {
            style.pending = false
            t.pendingStyles.remove(style)
        }
        for (i in children.indices) children[i].detach()
    }

    // Context reused for live draws as long as the renderer stays the same.
    private var liveScratch: RenderContext? = null

    /**
     * A new context is built and cached whenever the renderer differs from the one the cached
     * context was made for.
     */
    internal fun liveContext(renderer: PolyRenderer): RenderContext =
        liveScratch?.takeIf { it.renderer === renderer } ?: RenderContext(renderer).also { liveScratch = it }

    open fun measureContent() {}

    protected open fun renderContent(ctx: RenderContext) {}

    // Last drawn decoration with its captured draw commands, replayed while nothing changed.
    private class Decoration(
        val x: Float, val y: Float, val w: Float, val h: Float, val radius: Float,
        val bg: Int, val border: Int, val stroke: Float,
        val key: Any, val captured: Any,
    )

    private var decoration: Decoration? = null

    open fun render(ctx: RenderContext) {
        val s = style
        decorate(ctx)

        val clip = s.clipToBounds
        if (clip) {
            ctx.save()
            val r = s.radius
            // A positive radius clips to a rounded rectangle; zero or below clips to the plain
            // bounds.
            if (r > 0f) ctx.clipRRect(x, y, width, height, r) else ctx.clipRect(x, y, width, height)
        }
        val scale = contentScale != 1f
        if (scale) {
            // Scales about the padded content origin; with x=10, padding.left=4 and scale 2, a
            // point at 14 stays at 14 and a point at 20 moves to 26.
            val cx = x + s.padding.left; val cy = y + s.padding.top
            ctx.save(); ctx.translate(cx, cy); ctx.scale(contentScale, contentScale); ctx.translate(-cx, -cy)
        }
        renderContent(ctx)
        for (i in children.indices) {
            val child = children[i]
            val cs = child.style
            val fade = cs.fade
            val staticAlpha = cs.alpha
            if (fade == null) {
                // A static alpha of 1 or more draws directly, 0 or less skips the child, and
                // anything between draws through an alpha layer.
                if (staticAlpha >= 1f) child.render(ctx)
                else if (staticAlpha > 0f) { ctx.saveLayerAlpha(staticAlpha); child.render(ctx); ctx.restore() }
            } else ctx.renderer.live { r ->
                val a = fade() * staticAlpha
                // fade is read inside the callback, so each live draw uses its current value times
                // the static alpha, for example 0.5 * 0.8 = 0.4.
                if (a > 0f) {
                    val scratch = child.liveContext(r)
                    scratch.saveLayerAlpha(a); child.render(scratch); scratch.restore()
                }
            }
        }
        // Restores run in reverse order of the saves above.
        if (scale) ctx.restore()
        if (clip) ctx.restore()
    }

    private fun decorate(ctx: RenderContext) {
        val s = style
        val bg = s.background
        val border = s.borderColor
        val stroke = s.borderWidth
        // Chroma colors are redrawn in a live callback on every draw and never cached; geometry is
        // copied into locals first.
        if (bg.chroma || (stroke > 0f && border.chroma)) {
            val px = x; val py = y; val pw = width; val ph = height; val pr = s.radius
            ctx.renderer.live { r -> drawDecoration(r, px, py, pw, ph, pr, bg.argb, if (stroke > 0f) border.argb else 0, stroke) }
            return
        }
        var bgA = bg.argb
        var bdA = if (stroke > 0f) border.argb else 0
        // When both alpha bytes are zero, for example 0x00FF0000 ushr 24 == 0, there is nothing to
        // draw.
        if (bgA ushr 24 == 0 && bdA ushr 24 == 0) return
        if (!ctx.cacheNodes) {
            drawDecoration(ctx.renderer, x, y, width, height, s.radius, bgA, bdA, stroke)
            return
        }
        // Without a capturing renderer nothing can be recorded, so the decoration is drawn
        // directly.
        val cr = ctx.renderer as? CapturingRenderer ?: run {
            drawDecoration(ctx.renderer, x, y, width, height, s.radius, bgA, bdA, stroke)
            return
        }

        val d = decoration
        // Replay needs identical geometry, radius, colors and stroke, a matching renderer state
        // key, and captured commands that are still valid.
        if (d != null && d.x == x && d.y == y && d.w == width && d.h == height && d.radius == s.radius
            && d.bg == bgA && d.border == bdA && d.stroke == stroke
            && cr.sameState(d.key) && cr.valid(d.captured)) {
            cr.append(d.captured)
            return
        }
        // The state key and mark are taken before drawing, so since(m) holds only this
        // decoration's commands.
        val key = cr.stateKey()
        val m = cr.mark()
        drawDecoration(ctx.renderer, x, y, width, height, s.radius, bgA, bdA, stroke)
        decoration = Decoration(x, y, width, height, s.radius, bgA, bdA, stroke, key, cr.since(m))
    }
}
