/*
 * Computes sizes and then positions for a PolyNode tree. The measure pass resolves fixed, percent
 * and fill sizes top-down, and wrap sizes bottom-up from children that are already measured. A
 * wrapping node may measure some children a second time once its own size is known. The arrange
 * pass then sets every x and y from the parent's position, so the root's x and y must already be
 * set.
 */
package org.melmevik.compose.layout

import org.melmevik.compose.node.PolyNode

object PolyLayoutEngine {

    fun layout(node: PolyNode, parentWidth: Float, parentHeight: Float) {
        measure(node, parentWidth, parentHeight)
        arrangeChildren(node)
    }

    private fun measure(node: PolyNode, parentWidth: Float, parentHeight: Float) {
        node.measureContent()

        val s = node.style
        val children = node.children

        // An axis wraps to its children only when it is Wrap and measureContent left no intrinsic
        // size (a negative value). A Wrap axis that has an intrinsic size is resolved right away,
        // like a fixed size.
        val widthWraps = s.width == PolySize.Wrap && node.intrinsicWidth < 0f
        val heightWraps = s.height == PolySize.Wrap && node.intrinsicHeight < 0f

        if (!widthWraps) node.width = resolveSize(s.width, parentWidth, node, horizontal = true)
        if (!heightWraps) node.height = resolveSize(s.height, parentHeight, node, horizontal = false)

        val padH = s.padding.horizontal
        val padV = s.padding.vertical
        // A wrapping axis has no size yet, so children are measured against the parent's space
        // instead. Padding is removed and the result is clamped so that no child gets a negative
        // size.
        val provisionalW = ((if (widthWraps) parentWidth else node.width) - padH).coerceAtLeast(0f)
        val provisionalH = ((if (heightWraps) parentHeight else node.height) - padV).coerceAtLeast(0f)

        for (i in children.indices) measure(children[i], provisionalW, provisionalH)

        if (!widthWraps && !heightWraps) return

        if (widthWraps) node.width = resolveSize(PolySize.Wrap, parentWidth, node, horizontal = true)
        if (heightWraps) node.height = resolveSize(PolySize.Wrap, parentHeight, node, horizontal = false)

        val finalW = (node.width - padH).coerceAtLeast(0f)
        val finalH = (node.height - padV).coerceAtLeast(0f)
        // If wrapping produced exactly the space the children were given, their Fill and Percent
        // sizes are already correct.
        if (finalW == provisionalW && finalH == provisionalH) return

        // Children sized relative to a wrapping parent are measured again against its final size.
        for (i in children.indices) {
            val child = children[i]
            val wStyle = child.style.width
            val hStyle = child.style.height
            // Only Fill and Percent children on a wrapping axis took their size from the
            // provisional space. For example, a wrapping Column in a 300-wide parent first
            // measures a Fill child at 300; if the other children make the Column 120 wide, the
            // Fill child is measured again at 120.
            val dependsOnW = widthWraps && (wStyle == PolySize.Fill || wStyle is PolySize.Percent)
            val dependsOnH = heightWraps && (hStyle == PolySize.Fill || hStyle is PolySize.Percent)
            if (dependsOnW || dependsOnH) measure(child, finalW, finalH)
        }

        // Children measured again may have changed size, so the wrap size is computed once more.
        // This result is final and is not compared again.
        if (widthWraps) node.width = resolveSize(PolySize.Wrap, parentWidth, node, horizontal = true)
        if (heightWraps) node.height = resolveSize(PolySize.Wrap, parentHeight, node, horizontal = false)
    }

    /**
     * Percent values are fractions of the parent size (0.5 gives half), Fill takes the whole
     * parent size and Px is used as given; margins are not subtracted here.
     */
    private fun resolveSize(size: PolySize, parentSize: Float, node: PolyNode, horizontal: Boolean): Float = when (size) {
        is PolySize.Px -> size.value
        is PolySize.Percent -> parentSize * size.value
        PolySize.Fill -> parentSize
        PolySize.Wrap -> {
            val ns = node.style
            val intrinsic = if (horizontal) node.intrinsicWidth else node.intrinsicHeight
            val padding = if (horizontal) ns.padding.horizontal else ns.padding.vertical
            if (intrinsic >= 0f) intrinsic + padding
            else {
                val gap = ns.gap
                val children = node.children
                var content = 0f
                var count = 0
                var hasFill = false
                // Wrap sums along the main axis (width for Row, height for Column) and takes the
                // maximum otherwise, including in Box, and Absolute children are skipped. For
                // example, a Row with children 40 and 60 wide, gap 8 and horizontal padding 10
                // wraps to 40 + 60 + 8 + 10 = 118.
                val sums = if (horizontal) ns.layoutType == LayoutType.Row
                else ns.layoutType == LayoutType.Column
                for (i in children.indices) {
                    val c = children[i]
                    val cs = c.style
                    if (cs.positionMode == PolyPositionMode.Absolute) continue
                    count++
                    val main = if (horizontal) cs.width else cs.height
                    val fill = main == PolySize.Fill
                    if (fill) hasFill = true
                    // Fill children count as zero, because their size comes from this node, but
                    // their margins still count.
                    val extent = if (fill) 0f else if (horizontal) c.width else c.height
                    val childMargin = if (horizontal) cs.margin.horizontal else cs.margin.vertical
                    content = if (sums) content + extent + childMargin
                    else maxOf(content, extent + childMargin)
                }
                // When the only content is Fill children without margins, there is nothing to wrap
                // to, so the node takes the parent size but never less than its padding.
                if (hasFill && content == 0f) parentSize.coerceAtLeast(padding)
                else content + (if (sums && count > 1) gap * (count - 1) else 0f) + padding
            }
        }
    }

    /**
     * Positions are absolute, so each node must be placed before its own children are arranged
     * from its x and y.
     */
    private fun arrangeChildren(node: PolyNode) {
        val s = node.style
        val children = node.children
        if (children.isEmpty()) return

        val pad = s.padding
        val nx = node.x
        val ny = node.y
        // Flow children start inside the padding. Absolute children use the outer corner plus
        // style x and y, so padding does not shift them.
        val cx = nx + pad.left
        val cy = ny + pad.top
        val cw = (node.width - pad.horizontal).coerceAtLeast(0f)
        val ch = (node.height - pad.vertical).coerceAtLeast(0f)

        when (s.layoutType) {
            LayoutType.Row -> {
                var cursor = cx
                var placed = false
                val gap = s.gap
                for (i in children.indices) {
                    val child = children[i]
                    val cs = child.style
                    if (cs.positionMode == PolyPositionMode.Absolute) {
                        child.x = nx + cs.x
                        child.y = ny + cs.y
                        arrangeChildren(child)
                    } else {
                        // The gap goes only between flow children. Absolute children neither add a
                        // gap nor move the cursor.
                        if (placed) cursor += gap
                        placed = true
                        val margin = cs.margin
                        child.x = cursor + margin.left
                        child.y = cy + crossAxis(cs.align, ch, child.height, margin, false)
                        arrangeChildren(child)
                        cursor += child.width + margin.horizontal
                    }
                }
            }
            LayoutType.Column -> {
                var cursor = cy
                var placed = false
                val gap = s.gap
                for (i in children.indices) {
                    val child = children[i]
                    val cs = child.style
                    if (cs.positionMode == PolyPositionMode.Absolute) {
                        child.x = nx + cs.x
                        child.y = ny + cs.y
                        arrangeChildren(child)
                    } else {
                        if (placed) cursor += gap
                        placed = true
                        val margin = cs.margin
                        child.x = cx + crossAxis(cs.align, cw, child.width, margin, true)
                        child.y = cursor + margin.top
                        arrangeChildren(child)
                        cursor += child.height + margin.vertical
                    }
                }
            }
            // Box places every flow child at the same content origin and aligns it on both axes;
            // the gap is not used.
            LayoutType.Box -> {
                for (i in children.indices) {
                    val child = children[i]
                    val cs = child.style
                    if (cs.positionMode == PolyPositionMode.Absolute) {
                        child.x = nx + cs.x
                        child.y = ny + cs.y
                    } else {
                        val margin = cs.margin
                        child.x = cx + crossAxis(cs.align, cw, child.width, margin, true)
                        child.y = cy + crossAxis(cs.align, ch, child.height, margin, false)
                    }
                    arrangeChildren(child)
                }
            }
        }
    }

    /**
     * Start alignment adds the start margin, end alignment subtracts the end margin, and centering
     * ignores margins. For example, with container 100 and child 30, Center gives 35, and Right
     * with a right margin of 5 gives 65; a child larger than the container gets a negative offset.
     */
    private fun crossAxis(align: PolyAlign, container: Float, child: Float, margin: PolyInsets, horizontal: Boolean): Float =
        if (horizontal) when (align) {
            PolyAlign.TopLeft, PolyAlign.Left, PolyAlign.BottomLeft -> margin.left
            PolyAlign.Top, PolyAlign.Center, PolyAlign.Bottom -> (container - child) / 2f
            PolyAlign.TopRight, PolyAlign.Right, PolyAlign.BottomRight -> container - child - margin.right
        } else when (align) {
            PolyAlign.TopLeft, PolyAlign.Top, PolyAlign.TopRight -> margin.top
            PolyAlign.Left, PolyAlign.Center, PolyAlign.Right -> (container - child) / 2f
            PolyAlign.BottomLeft, PolyAlign.Bottom, PolyAlign.BottomRight -> container - child - margin.bottom
        }
}
