package org.melmevik.compose.effect

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.min

@StabilityInferred(parameters = 0)
class LiquidMember(val state: LiquidGlassState) {
    var variant: LiquidVariant by mutableStateOf(LiquidVariant.Regular)
        private set
    var tint: Color by mutableStateOf(Color.Unspecified)
        private set
    var dim by mutableFloatStateOf(0f)
        private set

    var unionId: Any? by mutableStateOf(null)

    var coords: LayoutCoordinates? = null
        private set

    /** Latest resolved corners; [capsule] caches that they are all ≥ half the short side
     * (less half a pixel). */
    val corners = FloatArray(4)
    var capsule = true
        private set

    /**
     * Bumped when the placement changes — root position, size, or drag bounds — so
     * whoever reads it redraws.
     */
    val version = mutableIntStateOf(0)

    private var shape: Shape = CapsuleShape
    private var draggable = false

    /** Reused flat shape slot fed to [LiquidParams.addShape]; never held across frames. */
    private val scratch = FloatArray(8)

    // Resolve-change guards: all layout inputs and the outputs gatekept below are pure
    // value data, so equality (not instance identity) reliably means "same layout".
    private var outlineSize = Size.Unspecified
    private var placedAt = Offset.Unspecified
    private var placedSize = Size.Unspecified
    private var placedMin = Offset.Unspecified
    private var placedMax = Offset.Unspecified

    /**
     * Stores the inputs for the next place(); a different shape drops the cached corners.
     */
    fun update(
        variant: LiquidVariant,
        tint: Color,
        dim: Float,
        shape: Shape,
        draggable: Boolean,
    ) {
        this.variant = variant
        this.tint = tint
        this.dim = dim
        if (shape != this.shape) {
            this.shape = shape
            // Resetting the cached size forces the next place() to re-resolve the corners even if
            // the size is unchanged.
            outlineSize = Size.Unspecified
        }
        this.draggable = draggable
    }

    /**
     * Must run after update() so the corners are resolved from the current shape, and before
     * drawing so state and version are current.
     */
    fun place(c: LayoutCoordinates, density: Density, direction: LayoutDirection) {
        coords = c
        val w = c.size.width.toFloat()
        val h = c.size.height.toFloat()
        state.density = density.density
        state.width = w
        state.height = h

        val size = Size(w, h)
        // Re-resolve the outline corners only when the size or the shape changed.
        if (size != outlineSize) {
            outlineSize = size
            LiquidMaterial.corners(shape.createOutline(size, direction, density), corners)
            // Half the short side less half a pixel, so rounding in the resolved corners still
            // counts as a capsule; e.g. 100×40 gives 19.5, so corners of 20 make it a capsule.
            val half = min(w, h) * 0.5f - 0.5f
            capsule = corners.all { it >= half }
        }

        val parent = c.parentLayoutCoordinates
        if (draggable && parent != null && parent.isAttached) {
            val d = parent.localPositionOf(c, Offset.Zero)
            // Bounds are how far the surface can move and stay inside the parent; e.g. parent
            // width 300, w 100, d.x 50 gives x from -50 to 150.
            state.minOffset = Offset(-d.x, -d.y)
            state.maxOffset = Offset(parent.size.width - w - d.x, parent.size.height - h - d.y)
        } else {
            // Not draggable within an attached parent: no bounds.
            state.minOffset = Offset.Unspecified
            state.maxOffset = Offset.Unspecified
        }

        // Bump the version only when the root position, size or bounds actually changed.
        val at = c.positionInRoot()
        // Bumping only on real change keeps a re-layout to the same spot from triggering redraws.
        if (at != placedAt || size != placedSize ||
            state.minOffset != placedMin || state.maxOffset != placedMax
        ) {
            placedAt = at
            placedSize = size
            placedMin = state.minOffset
            placedMax = state.maxOffset
            version.intValue++
        }
    }

    /** Write this surface's shape, transited, into [out] (an 8-float scratch slot). */
    fun shapeInto(out: FloatArray, minScale: Float) {
        state.shape(state.width, state.height, corners, capsule, minScale, out)
    }

    /**
     * Render this surface alone: one shape, one [LiquidParams.draw] pass, with
     * [STANDALONE_MIN_SCALE] as its minimum scale.
     */
    fun drawAlone(scope: DrawScope, params: LiquidParams) {
        // Reading the state inside the draw makes any version bump redraw this surface.
        version.intValue // scale/corner moves redraw the one surface
        val appear = state.appear
        // Returning before clearShapes leaves the shared params untouched while the surface is
        // hidden.
        if (appear <= 0f) return
        params.clearShapes()
        shapeInto(scratch, STANDALONE_MIN_SCALE)
        params.addShape(
            scratch[0], scratch[1], scratch[2], scratch[3],
            scratch[4], scratch[5], scratch[6], scratch[7],
        )
        configure(params, scope.density, state.adaptation, state.sizeFactor(), appear)
        params.spacing = 0f
        params.glowX = state.glowX
        params.glowY = state.glowY
        params.glowRadius = state.glowRadius
        params.glowStrength = state.glowStrength
        params.draw(scope, Color.Unspecified, 1f)
    }

    /** Populate the shared [params] with this member's rendering parameters. */
    fun configure(
        params: LiquidParams,
        density: Float,
        adaptation: LiquidAdaptation,
        sizeFactor: Float,
        appear: Float,
    ) {
        // Thickness is in pixels scaled by density; e.g. density 2 gives 40.
        params.thickness = 20f * density
        params.refraction = 1f
        params.dispersion = 0.1f
        params.specular = 1f + 0.3f * state.glowStrength
        params.clear = variant == LiquidVariant.Clear
        params.tint = tint
        params.blur = Float.NaN
        params.dim = dim
        params.appear = appear
        params.style = adaptation.style.value
        params.shadow = adaptation.shadow.value
        params.sizeFactor = sizeFactor
        params.sampleId = adaptation.id
    }

    private companion object {
        /** Minimum scale of the self-hosted surface's shape. */
        const val STANDALONE_MIN_SCALE = 0.9f
    }
}
