package org.melmevik.compose.effect

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The live state of one liquid-glass control: its placement (written by [LiquidMember.place]), how far
 * it is shown ([appear]), the press and the touch glow, and the drag offset.
 *
 * The offset is the drag as the finger made it, with resistance past the drag bounds
 * ([minOffset]/[maxOffset]; a control that can't be dragged has both at zero). The control itself
 * moves only within the bounds ([displayedOffset]); the part past them stretches the glass toward
 * the pull and shifts the content with it. Animations run in [scope], the composition's scope.
 */
class LiquidGlassState internal constructor(
    /** Whether the control reacts to the pointer (press, glow, drag). */
    val interactive: Boolean,
    private val scope: CoroutineScope,
) {
    /** Adaptation of this control when it is drawn alone. */
    private val ownAdaptation = LiquidAdaptation()

    /** The adaptation of the group this control belongs to; null while it is in none. */
    internal var groupAdaptation: LiquidAdaptation? = null

    /** The adaptation that styles this control: its group's, or its own when alone. */
    val adaptation: LiquidAdaptation get() = groupAdaptation ?: ownAdaptation

    /** Placed size in px and the density it was placed with. */
    var width = 0f
        internal set
    var height = 0f
        internal set
    var density = 1f
        internal set

    /** Drag bounds of the offset; unspecified means the control is not dragged (both at zero). */
    internal var minOffset: Offset = Offset.Unspecified
    internal var maxOffset: Offset = Offset.Unspecified

    /** The drag offset, including the resisted part past the bounds. */
    internal val offsetAnim: Animatable<Offset, AnimationVector2D> = Animatable(Offset.Zero, Offset.VectorConverter)

    // 0 hidden, 1 shown; starts hidden so a new control fades in through show(true).
    private val appearAnim: Animatable<Float, AnimationVector1D> = Animatable(0f)

    // 0 released, 1 pressed.
    private val pressAnim: Animatable<Float, AnimationVector1D> = Animatable(0f)

    /** How far the control is shown, 0..1. */
    val appear: Float get() = appearAnim.value

    /** Touch glow centre, local to the control, in px. */
    var glowX by mutableFloatStateOf(0f)
        private set
    var glowY by mutableFloatStateOf(0f)
        private set

    /** Glow radius in px: the shorter side of the control. */
    val glowRadius: Float get() = min(width, height) * GLOW_RADIUS

    /** Glow strength, following the press. */
    val glowStrength: Float get() = pressAnim.value

    /** Content scale: grows while pressed. */
    val scaleX: Float get() = 1f + PRESS_SCALE * pressAnim.value
    val scaleY: Float get() = 1f + PRESS_SCALE * pressAnim.value

    /** The size factor of [LiquidMaterial] for the shorter side in dp. */
    fun sizeFactor(): Float = LiquidMaterial.sizeFactor(min(width, height) / density)

    /** The offset the control is moved by: the drag offset held inside the drag bounds. */
    fun displayedOffset(): Offset {
        val o = offsetAnim.value
        return Offset(o.x.coerceIn(low(minOffset.x), high(maxOffset.x)), o.y.coerceIn(low(minOffset.y), high(maxOffset.y)))
    }

    /** The part of the drag offset past the bounds. */
    private fun overshoot(): Offset = offsetAnim.value - displayedOffset()

    /** Content shift that keeps the content centred in the glass stretched by [shape]. */
    fun contentShiftX(): Float = overshoot().x * STRETCH / 2f
    fun contentShiftY(): Float = overshoot().y * STRETCH / 2f

    /**
     * Writes the glass shape of a [w] x [h] control into [out] as x, y, width, height and the four
     * corner radii (top-left, top-right, bottom-right, bottom-left), local to the control. The shape
     * scales from [minScale] up to full size with [appear] and grows with the press, centred; the
     * overshoot of a drag stretches it toward the pull. A [capsule] stays a capsule; otherwise the
     * [corners] scale with the shape.
     */
    internal fun shape(w: Float, h: Float, corners: FloatArray, capsule: Boolean, minScale: Float, out: FloatArray) {
        val s = (minScale + (1f - minScale) * appear) * scaleX
        val over = overshoot()
        val sw = w * s + abs(over.x) * STRETCH
        val sh = h * s + abs(over.y) * STRETCH
        // The stretch extends the side the control is pulled toward: a pull to the left moves the
        // left edge, a pull to the right the right edge.
        out[0] = (w - w * s) / 2f + min(over.x * STRETCH, 0f)
        out[1] = (h - h * s) / 2f + min(over.y * STRETCH, 0f)
        out[2] = sw
        out[3] = sh
        for (i in 0 until SHAPE_CORNERS) out[4 + i] = if (capsule) min(sw, sh) / 2f else corners[i] * s
    }

    /**
     * The part of a drag [delta] that moves the offset: all of it inside the bounds or back toward
     * them, less and less of it the further the offset is already past a bound.
     */
    internal fun resisted(delta: Offset): Offset {
        val o = offsetAnim.value
        return Offset(
            resistAxis(o.x, delta.x, low(minOffset.x), high(maxOffset.x)),
            resistAxis(o.y, delta.y, low(minOffset.y), high(maxOffset.y)),
        )
    }

    private fun resistAxis(at: Float, d: Float, lo: Float, hi: Float): Float {
        // How far past the bound the delta moves toward; zero or less while inside.
        val over = if (d > 0f) at - hi else if (d < 0f) lo - at else return 0f
        if (over <= 0f) return d
        // At an overshoot of one reach, half of the delta applies.
        return d / (1f + over / (RESIST_DP * density))
    }

    private fun low(v: Float) = if (minOffset.isSpecified) v else 0f
    private fun high(v: Float) = if (maxOffset.isSpecified) v else 0f

    /** Animates the drag offset to [target]. */
    internal suspend fun animateOffsetTo(target: Offset) {
        offsetAnim.animateTo(target, spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMediumLow))
    }

    /** Fades the control in or out. */
    internal suspend fun show(visible: Boolean) {
        appearAnim.animateTo(if (visible) 1f else 0f, tween(APPEAR_MS))
    }

    /**
     * The pointer handling of an interactive control: a press grows the content and lights the glow
     * at the touch; moving the pointer drags the offset (resisted past the bounds), consuming the
     * motion when [draggable]; the release lets go of the press and settles the offset: a draggable
     * control stays where it was dropped within its bounds, any other springs back to zero. Under
     * [LiquidGlassSettings.reduceMotion] the offset settles without animation.
     */
    internal suspend fun gestures(input: PointerInputScope, draggable: Boolean) {
        input.awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            glowX = down.position.x
            glowY = down.position.y
            scope.launch { pressAnim.animateTo(1f, tween(PRESS_MS)) }
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break
                glowX = change.position.x
                glowY = change.position.y
                val delta = change.positionChangeIgnoreConsumed()
                if (delta != Offset.Zero) {
                    if (draggable) change.consume()
                    scope.launch { snapByDelta(delta) }
                }
            }
            scope.launch { pressAnim.animateTo(0f, tween(RELEASE_MS)) }
            scope.launch {
                // Taken when this runs, after the drag snaps launched before it.
                val target = if (draggable) displayedOffset() else Offset.Zero
                when {
                    LiquidGlassSettings.reduceMotion -> snapToTarget(target)
                    target == Offset.Zero -> resetOffset()
                    else -> animateOffsetTo(target)
                }
            }
        }
    }

    private companion object {
        /** Content growth at a full press. */
        const val PRESS_SCALE = 0.1f

        /** Share of the overshoot that stretches the glass. */
        const val STRETCH = 0.5f

        /** Overshoot (dp) at which half of a drag delta still applies. */
        const val RESIST_DP = 8f

        /** Glow radius per px of the shorter side. */
        const val GLOW_RADIUS = 1f

        const val APPEAR_MS = 250
        const val PRESS_MS = 120
        const val RELEASE_MS = 300
    }
}
