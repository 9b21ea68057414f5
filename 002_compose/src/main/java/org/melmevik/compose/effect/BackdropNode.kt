package org.melmevik.compose.effect

import androidx.annotation.EmptySuper
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.unit.LayoutDirection
import org.melmevik.compose.host.BackdropSample

/**
 * The draw node behind [BackdropElement]: draws the resolved backdrop underneath the content,
 * rebuilding it when anything it was built from changes.
 */
internal class BackdropNode(
    private var backdrop: Backdrop,
    private var shape: Shape,
    private var alpha: Float,
) : Modifier.Node(), DrawModifierNode {

    /** Sample region reused across rebuilds. */
    private val region = BackdropSample.Region()

    /** Every axis the held resolve depends on; a change rebuilds. */
    private var resolved: ResolvedBackdrop? = null
    /**
     * The sentinels never match a real draw; the stamp is always 0 to 7, so -1 cannot match.
     */
    private var resolvedSize = Size.Unspecified
    private var resolvedDirection = LayoutDirection.Ltr
    private var resolvedDensity = 0f
    private var resolvedFontScale = 0f
    private var resolvedSettings = -1

    fun update(backdrop: Backdrop, shape: Shape, alpha: Float) {
        // Only backdrop and shape are checked here; size, direction, density, font scale and
        // settings are compared at draw time.
        if (backdrop != this.backdrop || shape != this.shape) {
            this.backdrop = backdrop
            this.shape = shape
            // Dropped here and rebuilt on the next draw.
            resolved = null
            invalidateDraw()
        }
        if (alpha != this.alpha) {
            this.alpha = alpha
            // Alpha is applied per draw, so no rebuild is needed.
            invalidateDraw()
        }
    }

    override fun ContentDrawScope.draw() {
        val settings = settingsStamp()
        var r = resolved
        // A missing resolve or a change on any recorded axis rebuilds before drawing.
        if (r == null || !matches(settings)) {
            r = ResolvedBackdrop.of(
                backdrop, shape, size, layoutDirection,
                this@draw, region,
            )
            resolved = r
            // Recorded together with r so that matches compares against exactly what it was built
            // from.
            resolvedSize = size
            resolvedDirection = layoutDirection
            resolvedDensity = density
            resolvedFontScale = fontScale
            resolvedSettings = settings
        }
        r.draw(this, Offset.Zero, alpha)
        // The content is drawn over the backdrop.
        drawContent()
    }

    private fun ContentDrawScope.matches(settings: Int) = resolvedSize == size &&
        resolvedDirection == layoutDirection && resolvedDensity == density &&
        resolvedFontScale == fontScale && resolvedSettings == settings

    /**
     * A size change does not drop the resolve here; the next draw sees the new size and rebuilds.
     */
    @EmptySuper
    override fun onMeasureResultChanged() {
        super<DrawModifierNode>.onMeasureResultChanged()
    }
}
