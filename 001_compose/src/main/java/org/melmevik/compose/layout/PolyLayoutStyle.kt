package org.melmevik.compose.layout

import org.melmevik.compose.node.PolyNode
import org.melmevik.compose.render.PolyColor

/**
 * The full style of a node: layout, background, border, opacity and behaviour.
 */
class PolyLayoutStyle internal constructor() {
    internal var owner: PolyNode? = null
    internal var pending = false

    var width: PolySize = PolySize.Wrap
        set(value) { if (field != value) { beforeLayoutChange(); field = value } }

    var height: PolySize = PolySize.Wrap
        set(value) { if (field != value) { beforeLayoutChange(); field = value } }

    /**
     * NaN means unset. These setters compare with equals() rather than !=, so assigning NaN to a
     * NaN field counts as no change. A plain != would treat NaN as always different.
     */
    var minWidth: Float = Float.NaN
        set(value) { if (!field.equals(value)) { beforeLayoutChange(); field = value } }
    var maxWidth: Float = Float.NaN
        set(value) { if (!field.equals(value)) { beforeLayoutChange(); field = value } }
    var minHeight: Float = Float.NaN
        set(value) { if (!field.equals(value)) { beforeLayoutChange(); field = value } }
    var maxHeight: Float = Float.NaN
        set(value) { if (!field.equals(value)) { beforeLayoutChange(); field = value } }

    /** Size exactly as large as content. */
    var fitContent: Boolean = false
        set(value) { if (field != value) { beforeLayoutChange(); field = value } }

    /** Where content sits when it doesn't fill the box. */
    var align: PolyAlign = PolyAlign.TopLeft
        set(value) { if (field != value) { beforeLayoutChange(); field = value } }

    var padding: PolyInsets = PolyInsets()
        set(value) { if (field != value) { beforeLayoutChange(); field = value } }
    var margin: PolyInsets = PolyInsets()
        set(value) { if (field != value) { beforeLayoutChange(); field = value } }

    var positionMode: PolyPositionMode = PolyPositionMode.Relative
        set(value) { if (field != value) { beforeLayoutChange(); field = value } }

    /** Position offset; see [positionMode]. */
    var x: Float = 0f
        set(value) { if (field != value) { beforeLayoutChange(); field = value } }
    var y: Float = 0f
        set(value) { if (field != value) { beforeLayoutChange(); field = value } }

    /** Spacing between children of a row/column. */
    var gap: Float = 0f
        set(value) { if (field != value) { beforeLayoutChange(); field = value } }

    var layoutType: LayoutType = LayoutType.Box
        set(value) { if (field != value) { beforeLayoutChange(); field = value } }

    // Visual properties; changing them does not count as a layout change.
    var background: PolyColor = PolyColor.TRANSPARENT
    /**
     * These setters skip beforeLayoutChange, so changing them never queues this style.
     */
    var radius: Float = 0f
    var borderColor: PolyColor = PolyColor.TRANSPARENT
    var borderWidth: Float = 0f
    /** Clip children to this node's bounds. */
    var clipToBounds: Boolean = false
    var alpha: Float = 1f
    var fade: (() -> Float)? = null

    /** Arbitrary tag. */
    var tag: Any? = null

    private var laidWidth: PolySize = PolySize.Wrap
    private var laidHeight: PolySize = PolySize.Wrap
    private var laidMinWidth = Float.NaN
    private var laidMaxWidth = Float.NaN
    private var laidMinHeight = Float.NaN
    private var laidMaxHeight = Float.NaN
    private var laidFitContent = false
    private var laidAlign: PolyAlign = PolyAlign.TopLeft
    /**
     * This initializer reads padding and margin, so these fields must stay declared below those
     * properties.
     */
    private var laidPadding: PolyInsets = padding
    private var laidMargin: PolyInsets = margin
    private var laidPositionMode: PolyPositionMode = PolyPositionMode.Relative
    private var laidX = 0f
    private var laidY = 0f
    private var laidGap = 0f
    private var laidLayoutType: LayoutType = LayoutType.Box

    /**
     * Captures the current layout values once and queues this style with the owner's tracker.
     * Does nothing while a capture is pending or when there is no owner or tracker.
     */
    private fun beforeLayoutChange() {
        // Only the first layout change since the last capture is recorded. The snapshot therefore
        // holds the values from before that whole batch of changes.
        if (pending) return
        // With no owner or tracker nothing is captured, and pending stays false.
        val tracker = owner?.tracker ?: return
        pending = true
        // Each setter calls this before assigning its field, so the snapshot includes the old
        // value of the property being changed.
        laidWidth = width
        laidHeight = height
        laidMinWidth = minWidth
        laidMaxWidth = maxWidth
        laidMinHeight = minHeight
        laidMaxHeight = maxHeight
        laidFitContent = fitContent
        laidAlign = align
        laidPadding = padding
        laidMargin = margin
        laidPositionMode = positionMode
        laidX = x
        laidY = y
        laidGap = gap
        laidLayoutType = layoutType
        // Queued even if later changes restore the old values. For example, setting width from
        // Wrap to another size and back to Wrap leaves layoutDiffers() false.
        tracker.pendingStyles.add(this)
    }

    /** True when any layout value differs from the values captured by [beforeLayoutChange]. */
    internal fun layoutDiffers(): Boolean =
        laidWidth != width || laidHeight != height ||
            !laidMinWidth.equals(minWidth) || !laidMaxWidth.equals(maxWidth) ||
            !laidMinHeight.equals(minHeight) || !laidMaxHeight.equals(maxHeight) ||
            laidFitContent != fitContent || laidAlign != align ||
            laidPadding != padding || laidMargin != margin ||
            laidPositionMode != positionMode || laidX != x || laidY != y ||
            laidGap != gap || laidLayoutType != layoutType
}
