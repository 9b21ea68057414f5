@file:JvmName("ControllerTargetsKt")

package org.melmevik.compose.host.controller

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

/**
 * The current [ControllerTargets] registry, or null where none is provided.
 */
public val LocalControllerTargets: ProvidableCompositionLocal<ControllerTargets?> = staticCompositionLocalOf { null }

/**
 * Bind [button] to run [onPress]. With [requireFocus] (the default) the action only answers while
 * focused; nested focused actions for the same button resolve to the inner one. Without
 * [enabled], the binding is withdrawn entirely.
 *
 * [label] names the action in the controller guide; omit it (or pass null) to keep the action out
 * of the hints.
 */
public fun Modifier.controllerAction(
    button: ControllerButton,
    label: String? = null,
    enabled: Boolean = true,
    requireFocus: Boolean = true,
    onPress: () -> Unit,
): Modifier = this then ControllerActionElement(button, label, enabled, requireFocus, onPress)
