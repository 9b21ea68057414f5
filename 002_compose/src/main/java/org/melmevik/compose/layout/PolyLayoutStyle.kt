/*
 * Holds a node's layout and paint settings and records changes to the layout ones. On a real
 * change, each layout setter calls beforeLayoutChange before assigning; the first such call saves
 * the current values and queues the style on the owner's tracker. layoutDiffers later compares the
 * saved values with the current ones. Paint fields such as background are not tracked.
 */
package org.melmevik.compose.layout

import org.melmevik.compose.node.PolyNode
import org.melmevik.compose.render.PolyColor

class PolyLayoutStyle {
    /**
     * Changes are recorded only while an owner with a tracker is attached.
     */
    internal var owner: PolyNode? = null
    internal var pending = false

    var width: PolySize = PolySize.Wrap
        set(value) {
            // The snapshot is taken before the field is assigned, so it keeps the value from
            // before the change.
            if (field != value) { beforeLayoutChange(); field = value }
        }
    var height: PolySize = PolySize.Wrap
        set(value) {
            if (field != value) { beforeLayoutChange(); field = value }
        }
    var align: PolyAlign = PolyAlign.TopLeft
        set(value) {
            if (field != value) { beforeLayoutChange(); field = value }
        }
    var padding: PolyInsets = PolyInsets()
        set(value) {
            if (field != value) { beforeLayoutChange(); field = value }
        }
    var margin: PolyInsets = PolyInsets()
        set(value) {
            if (field != value) { beforeLayoutChange(); field = value }
        }
    var positionMode: PolyPositionMode = PolyPositionMode.Relative
        set(value) {
            if (field != value) { beforeLayoutChange(); field = value }
        }
    var x: Float = 0f
        set(value) {
            if (field != value) { beforeLayoutChange(); field = value }
        }
    var y: Float = 0f
        set(value) {
            if (field != value) { beforeLayoutChange(); field = value }
        }

    var gap: Float = 0f
        set(value) {
            if (field != value) { beforeLayoutChange(); field = value }
        }

    var layoutType: LayoutType = LayoutType.Box
        set(value) {
            if (field != value) { beforeLayoutChange(); field = value }
        }

    var background: PolyColor = PolyColor.TRANSPARENT
    var radius: Float = 0f
    var borderColor: PolyColor = PolyColor.TRANSPARENT
    var borderWidth: Float = 0f
    var clipToBounds: Boolean = false
    var alpha: Float = 1f
    var fade: (() -> Float)? = null
    var tag: Any? = null

    // Layout-affecting values as they were before the first change since the style was last queued.
    private var laidWidth: PolySize = PolySize.Wrap
    private var laidHeight: PolySize = PolySize.Wrap
    private var laidAlign: PolyAlign = PolyAlign.TopLeft
    /**
     * The starting snapshot equals the property defaults, so a new style reports no difference.
     */
    private var laidPadding: PolyInsets = padding
    private var laidMargin: PolyInsets = margin
    private var laidPositionMode: PolyPositionMode = PolyPositionMode.Relative
    private var laidX: Float = 0f
    private var laidY: Float = 0f
    private var laidGap: Float = 0f
    private var laidLayoutType: LayoutType = LayoutType.Box

    private fun beforeLayoutChange() {
        // Only the first change is saved; the original values stay until pending is cleared.
        if (pending) return
        // Without a tracker, pending stays false, so a later change made while attached still
        // saves its values.
        val tracker = owner?.tracker ?: return
        pending = true
        laidWidth = width
        laidHeight = height
        laidAlign = align
        laidPadding = padding
        laidMargin = margin
        laidPositionMode = positionMode
        laidX = x
        laidY = y
        laidGap = gap
        laidLayoutType = layoutType
        tracker.pendingStyles.add(this)
    }

    /**
     * A value changed and then changed back counts as unchanged; for example, gap going from 0 to
     * 8 and back to 0 returns false.
     */
    internal fun layoutDiffers(): Boolean {
        return laidWidth != width ||
            laidHeight != height ||
            laidAlign != align ||
            laidPadding != padding ||
            laidMargin != margin ||
            laidPositionMode != positionMode ||
            laidX != x ||
            laidY != y ||
            laidGap != gap ||
            laidLayoutType != layoutType
    }
}
