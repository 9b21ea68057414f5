package org.melmevik.compose.host.controller

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics
import kotlin.Unit
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal val ControllerArrowsKey = SemanticsPropertyKey<ControllerAxes>("ControllerArrows")

/**
 * These Unit keys are markers. Only their presence matters.
 */
@ApiStatus.Internal
internal val HidesFocusRingKey = SemanticsPropertyKey<Unit>("HidesFocusRing")

@ApiStatus.Internal
internal val FocusScopeKey = SemanticsPropertyKey<Unit>("ControllerFocusScope")

/**
 * Marks this subtree as a controller focus scope when [enabled].
 */
public fun Modifier.controllerFocusScope(enabled: Boolean = true): Modifier =
    if (enabled) semantics { this[FocusScopeKey] = Unit } else this

/**
 * Marks this subtree as one that hides the controller focus ring.
 */
public fun Modifier.hidesFocusRing(): Modifier = semantics { this[HidesFocusRingKey] = Unit }

/**
 * Marks this subtree as handling controller arrows along [axes].
 */
public fun Modifier.controllerArrows(axes: ControllerAxes = ControllerAxes.Both): Modifier =
    semantics { this[ControllerArrowsKey] = axes }
