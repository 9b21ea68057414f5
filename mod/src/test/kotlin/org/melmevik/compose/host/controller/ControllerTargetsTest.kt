/*
 * Checks which ControllerTargets action a button reaches as focus moves, inside a headless scene
 * whose composition provides the targets. A 10 px page action on A does not need focus. A
 * focusable outer box has its own A action, and a focusable inner box has A and an unlabelled B.
 * Dispatches are made with no focus, with the inner box focused and with the outer box focused,
 * and every press is recorded in order.
 */
package org.melmevik.compose.host.controller

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.FrameRecomposer
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import org.melmevik.compose.backend.PolyCompose
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ControllerTargetsTest {
    @Test
    fun focusedActionsWinAndFocusOnlyActionsWaitForFocus() {
        PolyCompose.install()
        val recomposer = FrameRecomposer(Dispatchers.Unconfined) {}
        val scene = CanvasLayersComposeScene(recomposer, Density(1f), size = IntSize(100, 100))
        val targets = ControllerTargets()
        val pressed = ArrayList<String>()
        val outer = FocusRequester()
        val inner = FocusRequester()
        scene.setContent {
            CompositionLocalProvider(LocalControllerTargets provides targets) {
                Box(Modifier.size(10.dp).controllerAction(ControllerButton.A, "Page", requireFocus = false) { pressed += "page" })
                // The outer box needs focus for its A action, and so do the inner box's A and B
                // actions.
                Box(Modifier.size(50.dp).controllerAction(ControllerButton.A, "Outer") { pressed += "outer" }.focusRequester(outer).focusable()) {
                    Box(Modifier.size(20.dp).controllerAction(ControllerButton.A, "Inner") { pressed += "inner" }
                        .controllerAction(ControllerButton.B) { pressed += "back" }.focusRequester(inner).focusable())
                }
            }
        }
        recomposer.performFrame(0)
        // With nothing focused, only the page action, which sets requireFocus = false, can take A.
        assertTrue(targets.dispatch(ControllerButton.A))
        assertFalse(targets.dispatch(ControllerButton.B), "B needs focus")
        inner.requestFocus(); recomposer.performFrame(1)
        // The focused inner action wins over both the outer and the page actions.
        assertTrue(targets.dispatch(ControllerButton.A))
        assertTrue(targets.dispatch(ControllerButton.B))
        // Only labelled actions produce hints, so B gives none.
        assertEquals(listOf(ControllerButton.A to "Inner"), targets.hints().map { it.button to it.label }, "unlabelled B has no hint")
        outer.requestFocus(); recomposer.performFrame(2)
        assertTrue(targets.dispatch(ControllerButton.A))
        // The order of the presses records which action each dispatch reached.
        assertEquals(listOf("page", "inner", "back", "outer"), pressed)
        scene.close(); recomposer.close()
    }
}
