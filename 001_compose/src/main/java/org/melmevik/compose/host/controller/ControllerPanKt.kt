@file:JvmName("ControllerPanKt")

package org.melmevik.compose.host.controller

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsPropertyKey
import org.jetbrains.annotations.ApiStatus

/** Semantics key under which [controllerPan] exposes its pan reporter. */
@ApiStatus.Internal
public val ControllerPanKey: SemanticsPropertyKey<(delta: Offset) -> Unit> =
    SemanticsPropertyKey("ControllerPan")

/**
 * Registers this subtree's pan target: scroll input while focused (see [ControllerPanNode]) and
 * the [ControllerPanKey] semantics entry, both only while [enabled].
 */
public fun Modifier.controllerPan(
    enabled: Boolean = true,
    onPan: (delta: Offset) -> Unit,
): Modifier = this then ControllerPanElement(enabled, onPan)
