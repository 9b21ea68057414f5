package org.melmevik.compose.minecraft.profile

import java.nio.file.Path
import net.minecraft.class_124
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_5250
import org.melmevik.compose.minecraft.platform.RenderThread

/**
 * Feedback for the profiler chat commands: a lime success line, a grey info
 * line and a red error line, added to the chat HUD. File links are
 * click-to-open and open the folder that holds the file.
 *
 * Every entry point is safe to call from any thread: a message sent off the
 * render thread is scheduled onto it before it touches the chat HUD.
 */
object ProfilerChat {
    /** Neutral grey feedback. */
    fun info(key: String, vararg args: Any) = send(translatable(key, args, class_124.field_1080))

    /** Positive lime feedback. */
    fun success(key: String, vararg args: Any) = send(translatable(key, args, class_124.field_1060))

    /** A rejected command: no active capture to stop, an unparsable number. */
    fun error(key: String, vararg args: Any) = send(translatable(key, args, class_124.field_1061))

    /** A saved export, with a click target that opens its folder. */
    fun exported(file: Path) = send(translatable("polycompose.profiler.export.saved", arrayOf(fileLink(file)), class_124.field_1060))

    /** A frame that blew past the spike threshold. */
    fun spike(millis: String, culprit: String, file: Path) =
        send(translatable("polycompose.profiler.spike", arrayOf(millis, culprit, fileLink(file)), class_124.field_1054))

    private fun translatable(key: String, args: Array<out Any>, color: class_124): class_5250 =
        class_2561.method_43469(key, *args).method_27692(color)

    private fun fileLink(file: Path): class_2561 {
        // A path with no parent falls back to itself.
        val folder = file.toAbsolutePath().parent ?: file.toAbsolutePath()
        return class_2561.method_43470(file.fileName.toString()).method_27694 {
            it.method_10958(class_2558.class_10607(folder)).method_30938(true)
        }
    }

    private fun send(message: class_2561) {
        // The rescheduled call runs on the render thread and passes this check.
        if (!RenderThread.isCurrent()) {
            RenderThread.schedule { send(message) }
            return
        }
        val minecraft = class_310.method_1551()
        minecraft.field_1705.method_1743().method_1812(message)
    }
}
