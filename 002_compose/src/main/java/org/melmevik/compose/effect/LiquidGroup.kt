package org.melmevik.compose.effect

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.IntSize

/**
 * One common pool of [LiquidMember]s.
 *
 * Members that share a material (variant, tint and dim) are drawn together in batched passes, and
 * members of that material that share a union id are merged into one shape.
 */
public class LiquidGroup {
    public val members: SnapshotStateList<LiquidMember> = mutableStateListOf<LiquidMember>()

    /** Adaptation shared with every member's state while it belongs to this group. */
    public val adaptation: LiquidAdaptation = LiquidAdaptation()

    /** The group's coordinate reference. */
    public var coords: LayoutCoordinates? = null

    private var placedAt = Offset.Unspecified
    private var placedSize = IntSize.Zero

    /** Bumped when the host's root position or size changes. */
    public val version: MutableIntState = mutableIntStateOf(0)

    private val spacingState = mutableFloatStateOf(0f)

    /** Group-wide gap between adjacent panels. */
    public var spacing: Float
        get() = spacingState.floatValue
        set(value) {
            spacingState.floatValue = value
        }

    /** Largest of the members' shorter edges (in dp) during the last frame; scales the material. */
    public var minDimDp: Float = 0f
        private set

    /** Whether every member drawn during the last frame was a clear variant. */
    public var clear: Boolean = false
        private set

    // ── Per-frame scratch, reused so drawing does not allocate each frame ──
    private val params = ArrayList<LiquidParams>(1)

    /**
     * Eight floats per slot: x, y, width, height, then corner radii top-left, top-right,
     * bottom-right, bottom-left.
     */
    private var rects = FloatArray(8 * 8)

    private var ids = arrayOfNulls<Any>(8)
    private var owners = arrayOfNulls<LiquidMember>(8)
    private var atX = FloatArray(8)
    private var atY = FloatArray(8)
    private var used = BooleanArray(8)
    private var finished = BooleanArray(8)
    private val scratch = FloatArray(8)
    private var chunk: Int = 0

    /**
     * Records the host's coordinates and bumps [version] when its root position or size changed.
     */
    public fun place(c: LayoutCoordinates) {
        coords = c
        val at = c.positionInRoot()
        // Bumps only on a real change, so a layout pass that leaves the host where it was does not
        // force a redraw.
        if (at != placedAt || c.size != placedSize) {
            placedAt = at
            placedSize = c.size
            version.intValue++
        }
    }

    /** Returns the next reusable params slot for this frame, adding one when the pool runs out. */
    private fun nextParams(): LiquidParams {
        val out = params.getOrNull(chunk) ?: LiquidParams().also { params.add(it) }
        chunk++
        return out
    }

    /**
     * Grows every parallel array together so a slot index means the same member in each; capacity
     * at least doubles, e.g. 8 becomes 16 when slot 9 is needed.
     */
    private fun ensure(size: Int) {
        if (size <= owners.size) return
        val cap = maxOf(size, owners.size * 2)
        rects = rects.copyOf(cap * 8)
        ids = ids.copyOf(cap)
        owners = owners.copyOf(cap)
        atX = atX.copyOf(cap)
        atY = atY.copyOf(cap)
        used = used.copyOf(cap)
        finished = finished.copyOf(cap)
    }

    private fun collect(origin: LayoutCoordinates): Int {
        var n = 0
        for (m in members) {
            // Read only so the drawing snapshot observes this member's version and redraws when it
            // changes.
            m.version.intValue
            val c = m.coords?.takeIf { it.isAttached } ?: continue
            if (m.state.appear <= 0f) continue
            ensure(n + 1)
            val at = origin.localPositionOf(c, Offset.Zero) + m.state.displayedOffset()
            // The shape is taken at the origin and then shifted by the member's position in group
            // coordinates.
            m.shapeInto(scratch, 0f)
            val o = n * 8
            scratch.copyInto(rects, o)
            rects[o] += at.x
            rects[o + 1] += at.y
            ids[n] = m.unionId
            owners[n] = m
            atX[n] = at.x
            atY[n] = at.y
            n++
        }
        // Drops references to members that filled these slots in an earlier frame, so they are not
        // kept reachable.
        for (i in n until owners.size) owners[i] = null
        return n
    }

    public fun draw(scope: DrawScope) {
        // Read only so this draw is invalidated when the host moves or resizes.
        version.intValue
        val gap = spacing
        val origin = coords?.takeIf { it.isAttached } ?: return
        if (members.isEmpty()) return
        val n = collect(origin)
        if (n == 0) return

        var allClear = true
        var largest = 0f
        for (i in 0 until n) {
            val member = owners[i] ?: continue
            if (member.variant != LiquidVariant.Clear) allClear = false
            largest = maxOf(largest, minOf(member.state.width, member.state.height))
            finished[i] = false
        }
        // Shorter edges are divided by density, e.g. 200 at density 2 gives 100.
        minDimDp = largest / scope.density
        clear = allClear

        // Params slots are reused from the start each frame.
        chunk = 0
        // Each member not yet claimed leads its material; drawMaterial marks every match finished,
        // so each material is drawn once.
        for (lead in 0 until n) {
            if (finished[lead]) continue
            drawMaterial(scope, owners[lead] ?: continue, lead, n, gap)
        }
    }

    /**
     * Draws every not-yet-drawn member sharing [lead]'s material, batching shapes into as many
     * params as needed.
     */
    private fun drawMaterial(
        scope: DrawScope,
        lead: LiquidMember,
        from: Int,
        n: Int,
        gap: Float,
    ) {
        var appear = 0f
        var glow = -1
        var g: LiquidGlassState? = null
        for (j in from until n) {
            val m = owners[j] ?: continue
            if (finished[j] || !sameMaterial(m, lead)) continue
            finished[j] = true
            used[j] = false
            appear = maxOf(appear, m.state.appear)
            // Strict comparison keeps the earliest member on a tie.
            if (g == null || m.state.glowStrength > g.glowStrength) {
                g = m.state
                glow = j
            }
        }
        g ?: return

        var out = nextParams()
        out.clearShapes()
        for (i in from until n) {
            val mi = owners[i] ?: continue
            if (used[i] || !sameMaterial(mi, lead)) continue
            used[i] = true

            val oi = i * 8
            var x0 = rects[oi]
            var y0 = rects[oi + 1]
            var x1 = x0 + rects[oi + 2]
            var y1 = y0 + rects[oi + 3]
            var tl = rects[oi + 4]
            var tr = rects[oi + 4 + 1]
            var br = rects[oi + 4 + 2]
            var bl = rects[oi + 4 + 3]

            // Members of the same material sharing a union id merge into one bounding shape.
            val id = ids[i]
            // Only later slots are scanned; an earlier slot with this id would already have merged
            // this one.
            if (id != null) {
                for (j in (i + 1) until n) {
                    val mj = owners[j] ?: continue
                    if (used[j] || ids[j] != id || !sameMaterial(mj, lead)) continue
                    used[j] = true
                    val oj = j * 8
                    // Bounds take the union, e.g. (0,0,10,10) and (20,0,10,10) become (0,0,30,10);
                    // each corner keeps the smaller radius.
                    x0 = minOf(x0, rects[oj])
                    y0 = minOf(y0, rects[oj + 1])
                    x1 = maxOf(x1, rects[oj] + rects[oj + 2])
                    y1 = maxOf(y1, rects[oj + 1] + rects[oj + 3])
                    tl = minOf(tl, rects[oj + 4])
                    tr = minOf(tr, rects[oj + 4 + 1])
                    br = minOf(br, rects[oj + 4 + 2])
                    bl = minOf(bl, rects[oj + 4 + 3])
                }
            }
            // A full batch is drawn before its slot is replaced, and every batch of one material
            // gets the same appear and glow.
            if (out.full) {
                finish(scope, lead, out, appear, gap, g, glow)
                out = nextParams()
                out.clearShapes()
            }
            out.addShape(x0, y0, x1 - x0, y1 - y0, tl, tr, br, bl)
        }
        // Draws the last batch, which holds at least the lead's own shape.
        finish(scope, lead, out, appear, gap, g, glow)
    }

    /** Configures [out] from the lead member and the strongest glow, then draws it. */
    private fun finish(
        scope: DrawScope,
        lead: LiquidMember,
        out: LiquidParams,
        appear: Float,
        gap: Float,
        g: LiquidGlassState,
        glow: Int,
    ) {
        lead.configure(out, scope.density, adaptation, LiquidMaterial.sizeFactor(minDimDp), appear)
        // A glow strength of 1 gives a specular of 1.3.
        out.specular = 1f + GlowBrightness * g.glowStrength
        out.spacing = gap
        // Glow position is the strongest member's offset plus its local glow point.
        out.glowX = atX[glow] + g.glowX
        out.glowY = atY[glow] + g.glowY
        out.glowRadius = g.glowRadius
        out.glowStrength = g.glowStrength
        out.draw(scope, Color.Unspecified, 1f)
    }

    private fun sameMaterial(a: LiquidMember, b: LiquidMember): Boolean =
        a === b || (a.variant == b.variant && a.tint == b.tint && a.dim == b.dim)

    /** Attaches a member and hands it the group's adaptation. */
    public fun add(member: LiquidMember) {
        member.state.groupAdaptation = adaptation
        members += member
    }

    /** Detaches a member and clears its group adaptation; harmless if it was never added. */
    public fun remove(member: LiquidMember) {
        member.state.groupAdaptation = null
        members -= member
    }

    private companion object {
        // Specular boost per unit of glow strength.
        const val GlowBrightness = 0.3f
    }
}
