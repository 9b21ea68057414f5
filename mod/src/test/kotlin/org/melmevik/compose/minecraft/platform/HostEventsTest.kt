/*
 * Checks HostEvents.postFrameEnd. Listeners run in the order they were added, and one that throws
 * does not stop the rest. A listener, or an afterFrames task, added during firing starts at the
 * next frame end. afterFrames(0) runs on the first frame end and afterFrames(2) on the second,
 * after the listeners. Closed listeners stop running.
 */
package org.melmevik.compose.minecraft.platform

import kotlin.test.Test
import kotlin.test.assertEquals

class HostEventsTest {
    @Test
    fun frameEndListenersRunInOrderAndDelayedTasksCountFrameEnds() {
        val log = ArrayList<String>()
        // Frame numbers are logged relative to this start value, so the test works whatever frame
        // count it starts at.
        val start = HostEvents.frame
        var late: AutoCloseable? = null
        val handles = listOf(
            HostEvents.onFrameEnd { log += "first@${HostEvents.frame - start}" },
            HostEvents.onFrameEnd { error("a failing listener") },
            HostEvents.onFrameEnd {
                if (late == null) {
                    // Added while firing: runs from the next frame end on; so does a task it posts.
                    late = HostEvents.onFrameEnd { log += "late" }
                    HostEvents.afterFrames(1) { log += "posted" }
                }
                log += "third"
            },
        )
        HostEvents.afterFrames(2) { log += "two" }
        HostEvents.afterFrames(0) { log += "zero" }

        HostEvents.postFrameEnd()
        assertEquals(listOf("first@1", "third", "zero"), log)
        log.clear()
        HostEvents.postFrameEnd()
        // "posted" came from afterFrames(1) during the first frame end and runs after "two", which
        // was queued before it.
        assertEquals(listOf("first@2", "third", "late", "two", "posted"), log)
        log.clear()
        handles[0].close()
        late!!.close()
        HostEvents.postFrameEnd()
        assertEquals(listOf("third"), log)
        handles.forEach { it.close() }
    }
}
