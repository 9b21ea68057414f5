package org.melmevik.compose.minecraft.profile

import java.util.Locale
import kotlin.jvm.JvmStatic
import kotlin.math.round
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.profile.ProfilerCapture
import org.melmevik.compose.profile.ProfilerSettings

/**
 * The `/polycompose profiler` subcommands as a plain string entry point.
 *
 * Input is one trimmed command string (leading `/` already gone), and the
 * entry point returns whether it claimed the command. Opening the
 * profiler UI is delayed by a frame countdown ([ProfilerControl.openScreen]).
 */
internal object ProfilerCommand {
    private const val ROOT = "polycompose"
    private const val SUB = "profiler"

    /**
     * Routes one command string (leading `/` already stripped) to the
     * profiler.
     *
     * @return `true` if it was a `/polycompose profiler ...` invocation
     *   and was handled; `false` to let the host process the command
     *   normally.
     */
    @JvmStatic
    fun handle(command: String): Boolean {
        // Trimming first means an empty string splits to one empty element, so args[0] always
        // exists. Runs of whitespace count as one separator.
        val args = command.trim().split(WHITESPACE)
        if (!args[0].equals(ROOT, ignoreCase = true)) return false
        if (args.size < 2 || !args[1].equals(SUB, ignoreCase = true)) return false
        val trailing = args.subList(2, args.size)
        // Only the action is lowercased; later arguments keep their case.
        val action = trailing.firstOrNull()?.lowercase()
        // Any action after the subcommand claims the command, even an unknown one, which prints
        // usage.
        run(action, trailing.drop(1))
        return true
    }

    /**
     * Acts on the parsed action. `null` is the bare `/polycompose
     * profiler`: open the UI, or print the usage if no screen is
     * registered.
     */
    private fun run(action: String?, args: List<String>) {
        when (action) {
            null -> open()
            "on" -> {
                ProfilerControl.setEnabled(true)
                ProfilerChat.success("polycompose.profiler.on")
            }
            "off" -> {
                ProfilerControl.setEnabled(false)
                ProfilerChat.info("polycompose.profiler.off")
            }
            "reset" -> {
                ProfilerControl.reset()
                ProfilerChat.info("polycompose.profiler.reset")
            }
            "capture" -> capture(args)
            "stop" -> if (!ProfilerControl.stopCapture()) ProfilerChat.error("polycompose.profiler.capture.none")
            "export" -> if (!ProfilerControl.exportLatest()) ProfilerChat.error("polycompose.profiler.export.empty")
            "spikes" -> spikes(args)
            else -> usage()
        }
    }

    private fun open() {
        val openScreen = ProfilerControl.openScreen
        if (openScreen == null) return usage()
        // openScreen is read now, so the callback runs the screen registered when the command was
        // given.
        HostEvents.afterFrames(SCREEN_DELAY_FRAMES) { openScreen() }
    }

    private fun capture(args: List<String>) {
        val raw = args.firstOrNull()
        // No duration means 0.0, an untimed capture. Zero, negative or non-numeric input reports
        // invalid and starts nothing.
        val seconds = if (raw == null) 0.0
        else raw.toDoubleOrNull()?.takeIf { it > 0 } ?: return invalid(raw)

        // A recording in progress must not be restarted.
        if (ProfilerCapture.recording) return ProfilerChat.error("polycompose.profiler.capture.busy")

        // startCapture can still decline, and that is reported with the same busy message.
        if (!ProfilerControl.startCapture(seconds)) return ProfilerChat.error("polycompose.profiler.capture.busy")
        if (seconds > 0) ProfilerChat.success("polycompose.profiler.capture.timed", format(seconds))
        else ProfilerChat.success("polycompose.profiler.capture.started")
    }

    private fun spikes(args: List<String>) {
        // Anything other than on or off prints usage and leaves settings unchanged.
        val on = when (args.firstOrNull()?.lowercase()) {
            "on" -> true
            "off" -> false
            else -> return usage()
        }
        // Stays null when no threshold is given; an invalid one aborts before setSpikes.
        var threshold: Double? = null
        if (args.size > 1) {
            val raw = args[1]
            threshold = raw.toDoubleOrNull()?.takeIf { it > 0 } ?: return invalid(raw)
        }
        ProfilerControl.setSpikes(on, threshold)
        // The confirmation reads the threshold back from ProfilerSettings, so it shows the value
        // in effect after setSpikes.
        if (on) ProfilerChat.success("polycompose.profiler.spikes.on", format(ProfilerSettings.spikeThresholdMs))
        else ProfilerChat.info("polycompose.profiler.spikes.off")
    }

    private fun invalid(raw: String) = ProfilerChat.error("polycompose.profiler.invalid", raw)
    private fun usage() = ProfilerChat.info("polycompose.profiler.usage")

    /** Drops a trailing `.0` so `2` reads better than `2.0` in chat. */
    private fun format(value: Double): String =
        if (value == round(value)) value.toLong().toString() else "%.1f".format(Locale.ROOT, value)

    private val WHITESPACE = "\\s+".toRegex()

    /** Frames to wait before opening the profiler screen. */
    private const val SCREEN_DELAY_FRAMES = 2
}
