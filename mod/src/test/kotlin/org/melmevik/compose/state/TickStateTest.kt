/*
 * Checks rememberTickState. A tick-cadence state rereads its lambda on TickStates.onClientTick,
 * and a frame-cadence state on TickStates.onFrame. While LocalTickActivity reports hidden, the
 * tick state keeps its old value until activity.resume rereads it. step runs one frame and returns
 * the text, shown as tick/frame.
 */
package org.melmevik.compose.state

import androidx.compose.runtime.CompositionLocalProvider
import org.melmevik.compose.composables.NodeMcText
import org.melmevik.compose.node.McTextNode
import org.melmevik.compose.runtime.PolyComposeClock
import org.melmevik.compose.runtime.PolyComposeRuntime
import kotlin.test.Test
import kotlin.test.assertEquals

class TickStateTest {
    @Test
    fun tickAndFrameStatesFollowTheirHooksAndPauseWithTheirActivity() {
        var ticks = 0
        var frames = 0
        var shown = true
        val activity = TickActivity { shown }
        val runtime = PolyComposeRuntime(PolyComposeClock())
        runtime.setContent {
            CompositionLocalProvider(LocalTickActivity provides activity) {
                val t = rememberTickState { ticks }
                val f = rememberTickState(cadence = TickCadence.Frame) { frames }
                NodeMcText("${t.value}/${f.value}", literal = false)
            }
        }
        val text = runtime.root.children[0] as McTextNode
        fun step(): String { runtime.frame(100f, 100f, 0L); return text.text }
        // Both states start at 0, the lambdas' values when first remembered.
        assertEquals("0/0", step())
        ticks = 1; frames = 1
        TickStates.onFrame()
        assertEquals("0/1", step(), "a frame hook reads only frame states")
        TickStates.onClientTick()
        assertEquals("1/1", step())
        shown = false; ticks = 2
        TickStates.onClientTick()
        assertEquals("1/1", step(), "a hidden activity's state is paused")
        shown = true
        // shown is true again, so resume rereads the tick state at once without waiting for a
        // client tick.
        activity.resume()
        assertEquals("2/1", step(), "resume reads it at once")
        runtime.dispose()
    }
}
