package org.melmevik.compose.host.controller

import androidx.compose.foundation.focusGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics
import org.jetbrains.annotations.ApiStatus

/**
 * Marks the direct entry for this focus subtree.
 */
@ApiStatus.Internal
val FocusEntryKey = SemanticsPropertyKey<FocusRequester>("FocusEntry")

private const val SHOW_FOCUS_FRAMES = 30

/**
 * Tags the focus group registered by [focusWhenShown] with its token.
 */
@ApiStatus.Internal
val ShownGroupKey = SemanticsPropertyKey<Any>("ControllerShownGroup")

/**
 * Declares [target] as the initial focus of this subtree and makes the subtree a focus group.
 * When [enabled] is false, only the focus group is applied.
 */
fun Modifier.focusEntry(
    target: FocusRequester,
    enabled: Boolean = true,
): Modifier =
    this.then(
        if (enabled) {
            Modifier.semantics { set(FocusEntryKey, target) }
        } else {
            Modifier
        },
    ).focusGroup()

/**
 * Requests focus on this subtree when [shown] is true and controllers are active.
 *
 * Tries [ControllerTargets.focusInside] first, otherwise [FocusDirection.Down] from the group
 * root, once per frame for up to [SHOW_FOCUS_FRAMES] frames until one succeeds.
 */
fun Modifier.focusWhenShown(shown: Boolean, key: Any? = null): Modifier =
    composed {
        val requester = remember { FocusRequester() }
        // Remembered so the token keeps its identity across recompositions and still matches the
        // ShownGroupKey tag.
        val token = remember { Any() }
        val targets = LocalControllerTargets.current
        // Keyed on key as well as shown, so a new key restarts the attempts even while shown stays
        // true.
        LaunchedEffect(shown, key) {
            if (shown && Controllers.isActive) {
                repeat(SHOW_FOCUS_FRAMES) {
                    // Waits one frame per attempt so newly shown nodes are attached before focus
                    // is requested; 30 attempts are about half a second at 60 Hz.
                    withFrameNanos {}
                    val inside = targets?.focusInside
                    if (inside != null) {
                        // A throwing attempt counts as a failure and is retried next frame instead
                        // of ending the effect.
                        if (runCatching { inside(token) }.getOrDefault(false)) return@LaunchedEffect
                    } else {
                        if (runCatching { requester.requestFocus(FocusDirection.Down) }.getOrDefault(false)) {
                            return@LaunchedEffect
                        }
                    }
                }
            }
        }

        // The requester sits on the group root, so FocusDirection.Down moves into its children.
        semantics { set(ShownGroupKey, token) }.focusRequester(requester).focusGroup()
    }
