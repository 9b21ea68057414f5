package org.melmevik.compose.effect

import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.modifier.ProvidableModifierLocal
import androidx.compose.ui.modifier.modifierLocalConsumer
import androidx.compose.ui.modifier.modifierLocalOf
import androidx.compose.ui.modifier.modifierLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.max
import kotlin.math.roundToInt

/**
 * Concentric corner radius: the inner content's radius is the outer radius minus the inset
 * (the gap to the container edge), floored at zero. Uses `0.dp + x` to normalise `-0.dp` to
 * `0.dp`. Falls back to [fallback] when either input is unspecified.
 */
internal fun concentricRadius(parentRadius: Dp, inset: Dp, fallback: Dp): Dp =
    if (parentRadius.isSpecified && inset.isSpecified) max(parentRadius - inset + 0.dp, 0.dp)
    else fallback

/** Corner count of a shape record and the number of floats it occupies. */
const val SHAPE_CORNERS = 4
const val SHAPE_FLOATS = 2 * SHAPE_CORNERS

/**
 * Remembers a [LiquidGlassState] for a control; pass the result to [liquidGlass].
 * [interactive] enables the pointer gesture handling.
 */
@Composable
fun rememberLiquidGlassState(interactive: Boolean = true): LiquidGlassState {
    val scope = rememberCoroutineScope()
    // A change of interactive builds a new state and drops the previous one.
    return remember(interactive, scope) { LiquidGlassState(interactive, scope) }
}

/**
 * Provides [id] as the union id read by [liquidGlass] modifiers placed after this one.
 */
fun Modifier.liquidGlassUnion(id: Any): Modifier =
    modifierLocalProvider(LiquidUnionKey) { id }

/**
 * The liquid-glass modifier for a control. Inside a [LiquidGlassGroup] (via [LocalLiquidGlassGroup])
 * the member registers with that group; when none is provided, it tracks its own adaptation and draws
 * its single lens onto its own layer (drawAlone), so a bare `Modifier.liquidGlass(state)` works.
 * [draggable] is passed to the state's gesture handling when the state is interactive.
 */
fun Modifier.liquidGlass(
    state: LiquidGlassState,
    shape: Shape = CapsuleShape,
    variant: LiquidVariant = LiquidVariant.Regular,
    tint: Color = Color.Unspecified,
    draggable: Boolean = false,
    visible: Boolean = true,
    dim: Float = 0f,
): Modifier = composed {
    val group = LocalLiquidGlassGroup.current
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    val member = remember(state) { LiquidMember(state) }
    // Runs on every recomposition so the member always holds the current variant, tint, dim, shape
    // and draggable flag.
    member.update(variant, tint, dim, shape, draggable)
    // Register with the group or, when none is present, track the adaptation for this member alone.
    if (group != null) {
        // Keyed on group and member, so a new group or member removes the old registration before
        // adding the new one.
        DisposableEffect(group, member) {
            group.add(member)
            onDispose { group.remove(member) }
        }
    } else {
        // Restarts when the variant changes, because the Clear check captures the variant value at
        // launch.
        LaunchedEffect(state, variant) {
            state.adaptation.track(
                { minOf(state.width, state.height) / state.density },
                { variant == LiquidVariant.Clear },
                { state.appear > 0f },
            )
        }
    }
    // Drive the appear/disappear state from [visible].
    LaunchedEffect(state, visible) { state.show(visible) }

    // Allocated once and reused by the standalone draw below.
    val params = remember { LiquidParams() }

    var mod: Modifier = Modifier
        .modifierLocalConsumer { member.unionId = LiquidUnionKey.current }
        .onPlaced { coords ->
            member.place(coords, density, direction)
        }
        .absoluteOffset {
            // Read in the placement lambda, so offset changes move the control without
            // recomposing; each axis rounds to the nearest pixel.
            val o = state.displayedOffset()
            IntOffset(o.x.roundToInt(), o.y.roundToInt())
        }

    if (state.interactive) {
        // Keyed on draggable, so toggling it restarts the gesture handling with the new value.
        mod = mod.pointerInput(state, draggable) { state.gestures(this, draggable) }
    }

    // The caller's chain comes first, so a union id from an earlier liquidGlassUnion is visible to
    // the consumer below.
    mod = this.then(mod)

    // Without a group, draw the lone lens on this member's own layer.
    if (group == null) {
        mod = mod
            .graphicsLayer { }
            .drawBehind { member.drawAlone(this, params) }
    }

    // Apply the state's scale and content shift to the content.
    mod.graphicsLayer {
        scaleX = state.scaleX
        scaleY = state.scaleY
        translationX = state.contentShiftX()
        translationY = state.contentShiftY()
    }
}

/** Pill shape: corners at 50% of the shorter side. */
internal val CapsuleShape = RoundedCornerShape(50)

/**
 * Null when no liquidGlassUnion is above, meaning the member belongs to no union.
 */
val LiquidUnionKey: ProvidableModifierLocal<Any?> = modifierLocalOf<Any?> { null }
