/*
 * Reads raw command text and acts only when the first two words are the root and the profiler
 * subcommand, compared without case. The third word, lowercased, picks an action that goes to
 * ProfilerControl, and the outcome is reported through ProfilerChat. Numeric arguments must parse
 * as positive doubles, or an invalid-value error echoes the raw token. An unknown action, or a
 * missing screen opener, shows the usage line.
 */
package org.melmevik.compose.minecraft.profile

import java.util.Locale
import kotlin.jvm.JvmStatic
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.profile.ProfilerCapture
import org.melmevik.compose.profile.ProfilerSettings

/**
 * The `/polycompose profiler ...` client command family, parsed from the raw
 * command text.
 */
object ProfilerCommand {
    private const val ROOT = "polycompose"
    private const val SUB = "profiler"

    /** Frames to wait before opening the profiler screen. */
    private const val SCREEN_DELAY_FRAMES = 2

    private val WHITESPACE = Regex("\\s+")

    /** Returns true when [command] is a profiler command, which has then been run. */
    @JvmStatic
    fun handle(command: String): Boolean {
        // Splitting the trimmed text always yields at least one element, even for blank input, so
        // args[0] can be read without a size check.
        val args = WHITESPACE.split(command.trim())
        if (!args[0].equals(ROOT, ignoreCase = true)) return false
        if (args.size < 2 || !args[1].equals(SUB, ignoreCase = true)) return false
        // For "polycompose profiler capture 5" the action is "capture" and the remaining arguments
        // are ["5"]. For "polycompose profiler" there is no action, so the screen opens.
        val rest = args.subList(2, args.size)
        run(rest.firstOrNull()?.lowercase(Locale.ROOT), rest.drop(1))
        return true
    }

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
            "export" -> if (!ProfilerControl.exportLatest()) ProfilerChat.error("polycompose.profiler.export.empty")
            "capture" -> capture(args)
            "stop" -> if (!ProfilerControl.stopCapture()) ProfilerChat.error("polycompose.profiler.capture.none")
            "spikes" -> spikes(args)
            else -> usage()
        }
    }

    private fun open() {
        val screen = ProfilerControl.openScreen
        // With no screen opener registered, the usage line is shown instead.
        if (screen == null) return usage()
        HostEvents.afterFrames(SCREEN_DELAY_FRAMES) { screen() }
    }

    private fun capture(args: List<String>) {
        val raw = args.firstOrNull()
        // Only a positive length is accepted; without one the capture is open-ended.
        val seconds = if (raw != null) {
            // "2.5" gives 2.5, while "0", "-1" and "abc" report invalid and start nothing. A value
            // of 0.0 is passed on as an open-ended capture.
            raw.toDoubleOrNull()?.takeIf { it > 0.0 } ?: return invalid(raw)
        } else {
            0.0
        }
        if (ProfilerCapture.recording) return ProfilerChat.error("polycompose.profiler.capture.busy")
        // A refused start is also reported as busy, since the recording check above can pass while
        // startCapture still fails.
        if (!ProfilerControl.startCapture(seconds)) return ProfilerChat.error("polycompose.profiler.capture.busy")
        if (seconds > 0.0) ProfilerChat.success("polycompose.profiler.capture.timed", format(seconds))
        else ProfilerChat.success("polycompose.profiler.capture.started")
    }

    private fun spikes(args: List<String>) {
        val on = when (args.firstOrNull()?.lowercase(Locale.ROOT)) {
            "on" -> true
            "off" -> false
            else -> return usage()
        }
        val raw = args.getOrNull(1)
        val threshold = if (raw != null) {
            // When no threshold is given, null goes to setSpikes.
            raw.toDoubleOrNull()?.takeIf { it > 0.0 } ?: return invalid(raw)
        } else {
            null
        }
        ProfilerControl.setSpikes(on, threshold)
        // The threshold is read back from settings after setSpikes, so the message shows the value
        // that was stored.
        if (on) ProfilerChat.success("polycompose.profiler.spikes.on", format(ProfilerSettings.spikeThresholdMs))
        else ProfilerChat.info("polycompose.profiler.spikes.off")
    }

    private fun invalid(raw: String) = ProfilerChat.error("polycompose.profiler.invalid", raw)

    /** Whole numbers print without a trailing ".0". */
    private fun format(value: Double): String = if (value == Math.rint(value)) value.toLong().toString() else "%.1f".format(Locale.ROOT, value)

    private fun usage() = ProfilerChat.info("polycompose.profiler.usage")
}
