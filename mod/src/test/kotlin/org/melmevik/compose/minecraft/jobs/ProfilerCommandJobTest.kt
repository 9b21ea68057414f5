/*
 * Sends /polycompose profiler commands through Client.command, then checks the keys of the chat
 * lines they post and the profiler state they change. run asserts that the client claimed the
 * command and returns the keys of the chat lines read after it. Capture, export and spike results
 * arrive in later frames as files in ProfilerControl.profilesDir plus chat lines, so those tests
 * keep drawing frames with framesUntil until the expected line appears. Each test that turns the
 * profiler or spikes on turns them off again at its end.
 */
package org.melmevik.compose.minecraft.jobs

import java.nio.file.Files
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_5250
import org.junit.jupiter.api.extension.ExtendWith
import org.melmevik.compose.minecraft.jobs.Client.key
import org.melmevik.compose.minecraft.jobs.launch.InGame
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.profile.ProfilerControl
import org.melmevik.compose.minecraft.profile.ui.ProfilerScreen
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfilerCapture

/** `/polycompose profiler ...` typed in chat, sent by the connection where Mixin_ProfilerCommand claims it. */
@ExtendWith(InGame::class)
class ProfilerCommandJobTest {
    private fun run(command: String): List<String> {
        // The command text doubles as the assert message, so a command that was not claimed is
        // named in the failure.
        assertTrue(Client.command("polycompose profiler $command"), command)
        return Client.chat().map { it.key }
    }

    @Test
    fun profilerCommandOpensTheScreenTwoFramesLater() {
        Client.setScreen(null)
        Client.frames(1)
        assertTrue(Client.command("polycompose profiler"))
        assertFalse(Client.command("say hi"), "other commands go to the server")
        // One frame after the command, the profiler screen is not open yet; it appears only in the
        // frame after that.
        Client.frames(1)
        assertFalse(Client.mc.field_1755 is ProfilerScreen)
        Client.frames(1)
        assertIs<ProfilerScreen>(Client.mc.field_1755)
        Client.setScreen(null)
    }

    @Test
    fun onOffAndResetSwitchAndClearTheProfiler() {
        assertEquals(listOf("polycompose.profiler.on"), run("on"))
        assertTrue(FrameProfiler.enabled)
        Client.frames(5)
        assertTrue(FrameProfiler.history().frames.isNotEmpty())
        assertEquals(listOf("polycompose.profiler.reset"), run("reset"))
        assertTrue(FrameProfiler.history().frames.isEmpty())
        assertEquals(listOf("polycompose.profiler.off"), run("off"))
        assertFalse(FrameProfiler.enabled)
        // An unknown subcommand answers with the usage line.
        assertEquals(listOf("polycompose.profiler.usage"), run("what"))
    }

    @Test
    fun captureStopAndExportWriteTraceFiles() {
        // abc is rejected as invalid, and capture 2 is refused while a capture is already running.
        assertEquals(listOf("polycompose.profiler.invalid"), run("capture abc"))
        assertEquals(listOf("polycompose.profiler.capture.started"), run("capture"))
        assertEquals(listOf("polycompose.profiler.capture.busy"), run("capture 2"))
        Client.frames(5)
        assertEquals(listOf("polycompose.profiler.capture.stopping"), run("stop"))
        val saved = ArrayList<class_5250>()
        // Frames run until the line reporting the stopped capture's saved export arrives.
        Client.framesUntil { saved.addAll(Client.chat()); saved.size >= 1 }
        assertEquals(listOf("polycompose.profiler.export.saved"), saved.map { it.key })
        assertFalse(ProfilerCapture.recording)
        // export saves a second set of files. Two trace files and two summary files are expected:
        // one of each from the stopped capture and one of each from the export.
        run("export")
        Client.framesUntil { saved.addAll(Client.chat()); saved.size >= 2 }
        val files = ProfilerControl.profilesDir.listDirectoryEntries().map { it.name }.sorted()
        println("JOB export: ${files} chat=${saved}")
        assertEquals(2, files.count { "-capture" in it && it.endsWith(".trace.json") })
        assertEquals(2, files.count { "-capture" in it && it.endsWith(".summary.txt") })
        // The last saved line has a single argument, a class_5250 whose click event must open the
        // absolute path of the profiles directory.
        val link = (saved.last().contents() as class_5250.Translatable).args.single() as class_5250
        assertEquals(ProfilerControl.profilesDir.toAbsolutePath(), (link.style.clickEvent as class_2558.class_10607).path())
        // stop with no capture running answers capture.none.
        assertEquals(listOf("polycompose.profiler.capture.none"), run("stop"))
        run("off")
    }

    @Test
    fun spikesAnnounceASlowFrameWithAFileLink() {
        assertEquals(listOf("polycompose.profiler.spikes.on"), run("spikes on 500"))
        Client.frames(65)
        // After 65 ordinary frames, afterFrames(1) schedules 150 ms of sleep, slowing one frame.
        HostEvents.afterFrames(1) { Thread.sleep(150) }
        val lines = ArrayList<class_5250>()
        Client.framesUntil { lines.addAll(Client.chat()); lines.any { it.key == "polycompose.profiler.spike" } }
        val spike = lines.single { it.key == "polycompose.profiler.spike" }
        // Argument 0 is the frame time in ms as a String. Argument 2 is a class_2561 whose text is
        // a file name that must exist under profilesDir.
        val args = (spike.contents() as class_5250.Translatable).args
        println("JOB spike: $spike")
        assertTrue((args[0] as String).toDouble() > 0.0, "ms: ${args[0]}")
        val file = (args[2] as class_2561).string
        assertTrue(Files.isRegularFile(ProfilerControl.profilesDir.resolve(file)), file)
        assertEquals(listOf("polycompose.profiler.spikes.off"), run("spikes off"))
        run("off")
    }
}
