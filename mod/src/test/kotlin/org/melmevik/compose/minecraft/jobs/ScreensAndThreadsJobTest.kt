/*
 * Runs in the game through InGame and checks that McScreens and RenderThread calls made from
 * another thread take effect only in later frames. In the first test, a new thread displays a
 * screen with a delay of 2, shows a message and queues a task. Nothing appears before a frame
 * runs. One frame runs the task and delivers the message, and the screen becomes current only
 * after a second frame. The second test registers one hook of each kind plus an afterFrames(1)
 * task, runs two frames with the hooks closed between them, and checks the full log.
 */
package org.melmevik.compose.minecraft.jobs

import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import net.minecraft.class_2561
import net.minecraft.class_437
import org.junit.jupiter.api.extension.ExtendWith
import org.melmevik.compose.minecraft.canvas.PolyOffscreen
import org.melmevik.compose.minecraft.jobs.Client.key
import org.melmevik.compose.minecraft.jobs.launch.InGame
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.platform.RenderThread
import org.melmevik.compose.minecraft.preview.McFrameHooks

/** McScreens and RenderThread called from a mod's own thread, and the frame hooks in the order a frame runs them. */
@ExtendWith(InGame::class)
class ScreensAndThreadsJobTest {
    @Test
    fun screensAndMessagesFromAnotherThreadLandOnTheRenderThread() {
        Client.setScreen(null)
        Client.chat()
        val screen = object : class_437(class_2561.method_43470("mine")) {}
        var ranOnRenderThread: Boolean? = null
        var offThread: Boolean? = null
        // join() waits for the thread to end, so its writes to both flags are visible to the
        // asserts that follow.
        thread {
            offThread = !RenderThread.isCurrent()
            McScreens.display(screen, 2)
            McScreens.showMessage("hello")
            RenderThread.execute { ranOnRenderThread = RenderThread.isCurrent() }
        }.join()
        assertEquals(true, offThread)
        // Calling chat() before the thread started means this empty result shows that nothing the
        // thread queued has run yet.
        assertEquals(emptyList(), Client.chat(), "nothing runs before the next frame")
        Client.frames(1)
        assertEquals(true, ranOnRenderThread)
        assertEquals(listOf("hello"), Client.chat().map { it.key })
        assertNull(McScreens.current(), "the screen waits two frames")
        Client.frames(1)
        assertSame(screen, McScreens.current())
        McScreens.close()
        assertNull(McScreens.current())
    }

    @Test
    fun frameHooksRunInTheOrderOfAFrame() {
        Client.setScreen(null)
        val log = ArrayList<String>()
        val handles = listOf(
            HostEvents.onFrameStart { log += "start" },
            HostEvents.onClientTick { log += "tick" },
            McFrameHooks.beforeUi { log += "beforeUi" },
            McFrameHooks.beforeExtract { log += "beforeExtract" },
            PolyOffscreen.onBeforePresent { log += "present" },
            HostEvents.onFrameEnd { log += "end" },
        )
        HostEvents.afterFrames(1) { log += "after" }
        Client.frames(1)
        handles.forEach { it.close() }
        Client.frames(1)
        // The second frame runs after every handle is closed and adds nothing. In the one frame
        // that counts, "start" is logged after "present".
        assertEquals(listOf("tick", "beforeUi", "beforeExtract", "present", "start", "end", "after"), log)
    }
}
