/*
 * Tests ProfilerCommand.handle on a client built over a temp directory. Text that is not this
 * command returns false and writes nothing to chat. run clears the chat, requires handle to return
 * true, and reduces the single added line to its translation key plus arguments. After each test,
 * reset stops any capture, clears openScreen and turns the profiler off, so no state carries into
 * the next test. The subcommand test shows that case and extra spaces are ignored. A bad number is
 * echoed back under the invalid key and changes nothing. Capture reports busy while recording, and
 * unknown input or a bare command with no screen set gives the usage.
 */
package org.melmevik.compose.minecraft.profile

import java.nio.file.Files
import net.minecraft.class_310
import net.minecraft.class_5250
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfilerCapture
import org.melmevik.compose.profile.ProfilerSettings
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ProfilerCommandTest {
    private val client = class_310(Files.createTempDirectory("profiler-command"), 0L, 320, 240)

    @AfterTest
    fun reset() {
        ProfilerCapture.stop()
        ProfilerControl.openScreen = null
        ProfilerControl.setEnabled(false)
    }

    /** Runs [command] and gives the translation key and arguments of the chat line it added. */
    private fun run(command: String): List<Any?> {
        val chat = client.field_1705.method_1743()
        chat.clear()
        assertTrue(ProfilerCommand.handle(command), command)
        // Needs exactly one chat line whose contents are Translatable; single() throws if the
        // command added none or several.
        val line = (chat.messages().single() as class_5250).contents() as class_5250.Translatable
        return listOf(line.key()) + line.argList()
    }

    @Test
    fun otherCommandsAreLeftToTheGame() {
        // Commands that only contain the words, stop short of "profiler", or name another
        // subcommand all fall through to the game.
        assertFalse(ProfilerCommand.handle("say polycompose profiler"))
        assertFalse(ProfilerCommand.handle("polycompose"))
        assertFalse(ProfilerCommand.handle("polycompose other on"))
        assertFalse(ProfilerCommand.handle(""))
        assertTrue(client.field_1705.method_1743().messages().isEmpty())
    }

    @Test
    fun subCommandsAndTheirErrors() {
        // Mixed case and doubled spaces still match, so words are compared without regard to case
        // and split on runs of spaces.
        assertEquals(listOf("polycompose.profiler.on"), run("  PolyCompose  PROFILER On"))
        assertTrue(FrameProfiler.enabled)
        assertEquals(listOf("polycompose.profiler.off"), run("polycompose profiler off"))
        assertFalse(FrameProfiler.enabled)
        assertEquals(listOf("polycompose.profiler.reset"), run("polycompose profiler reset"))
        assertEquals(listOf("polycompose.profiler.export.empty"), run("polycompose profiler export"))
        assertEquals(listOf("polycompose.profiler.capture.none"), run("polycompose profiler stop"))

        assertEquals(listOf("polycompose.profiler.invalid", "abc"), run("polycompose profiler capture abc"))
        // A negative number is rejected like a non-number and echoed back unchanged.
        assertEquals(listOf("polycompose.profiler.invalid", "-5"), run("polycompose profiler capture -5"))
        assertFalse(ProfilerCapture.recording)
        // A number makes a timed capture, with the seconds echoed back as given.
        assertEquals(listOf("polycompose.profiler.capture.timed", "2.5"), run("polycompose profiler capture 2.5"))
        assertTrue(ProfilerCapture.recording)
        assertEquals(listOf("polycompose.profiler.capture.busy"), run("polycompose profiler capture"))
        // The "stopping" reply does not end the recording here, so the test stops it directly
        // before starting an untimed capture.
        assertEquals(listOf("polycompose.profiler.capture.stopping"), run("polycompose profiler stop"))
        ProfilerCapture.stop()
        assertEquals(listOf("polycompose.profiler.capture.started"), run("polycompose profiler capture"))

        assertEquals(listOf("polycompose.profiler.spikes.on", "25"), run("polycompose profiler spikes on 25"))
        assertTrue(ProfilerSettings.spikes)
        assertEquals(25.0, ProfilerSettings.spikeThresholdMs)
        // The threshold is checked even when turning spikes off: 0 is refused and spikes stay on.
        assertEquals(listOf("polycompose.profiler.invalid", "0"), run("polycompose profiler spikes off 0"))
        assertTrue(ProfilerSettings.spikes, "a bad threshold changes nothing")
        assertEquals(listOf("polycompose.profiler.spikes.off"), run("polycompose profiler spikes off"))
        assertFalse(ProfilerSettings.spikes)
        assertEquals(listOf("polycompose.profiler.usage"), run("polycompose profiler spikes maybe"))
        assertEquals(listOf("polycompose.profiler.usage"), run("polycompose profiler bogus"))
        // With no profiler screen registered the bare command shows the usage.
        assertEquals(listOf("polycompose.profiler.usage"), run("polycompose profiler"))
    }
}
