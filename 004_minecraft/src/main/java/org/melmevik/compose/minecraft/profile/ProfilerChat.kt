/*
 * Builds translatable chat lines for profiler feedback and posts them to the client chat HUD. Each
 * public method passes its key and arguments to translatable with its own C_49122968 constant.
 * exported and spike also add a fileLink component as an argument. send hops to the render thread
 * when called from elsewhere.
 */
package org.melmevik.compose.minecraft.profile

import java.nio.file.Path
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_49122968
import net.minecraft.unmapped.C_50927867
import net.minecraft.unmapped.C_52592795
import net.minecraft.unmapped.C_63482794
import net.minecraft.unmapped.C_69136080
import net.minecraft.unmapped.C_95231345
import org.melmevik.compose.minecraft.platform.RenderThread

internal object ProfilerChat {
    fun info(key: String, vararg args: Any)
            = send(translatable(key, args, C_49122968.f_63112394))

    fun success(key: String, vararg args: Any)
            = send(translatable(key, args, C_49122968.f_90479454))

    fun error(key: String, vararg args: Any)
            = send(translatable(key, args, C_49122968.f_40250287))

    /** Confirmation line carrying a clickable file name that opens the
     * file's folder. */
    fun exported(file: Path)
            = send(translatable("polycompose.profiler.export.saved", arrayOf(fileLink(file)), C_49122968.f_90479454))

    fun spike(millis: String, culprit: String, file: Path)
            = send(translatable(
        "polycompose.profiler.spike",
        arrayOf(millis, culprit, fileLink(file)),
        C_49122968.f_33915063,
    ))

    /**
     * The args are spread into the C_52592795 constructor, so a component built by fileLink
     * arrives there as a single argument.
     */
    private fun translatable(key: String, args: Array<out Any>, color: C_49122968): C_95231345 =
        C_52592795(key, *args).m_37197707(C_50927867().m_28212849(color))

    /** A clickable file name whose click opens the file's folder. */
    private fun fileLink(file: Path): C_95231345 {
        // parent is null only when the absolute path is a root, and then the root itself is used.
        val folder = file.toAbsolutePath().parent ?: file.toAbsolutePath()
        val click = C_63482794(C_63482794.C_03200280.f_59553737, folder.toString())
        // The visible text is only the file name, while the full folder path goes into the click
        // event.
        return C_69136080(file.fileName.toString()).m_37197707(
            C_50927867().m_77998104(click).m_91270562(true)
        )
    }

    private fun send(message: C_95231345) {
        // Off the render thread the same message is rescheduled, and the scheduled call then
        // passes this check and reaches the HUD.
        if (!RenderThread.isCurrent()) {
            RenderThread.schedule { send(message) }
            return
        }
        val hud = Minecraft.m_20213497().f_28235293
        hud.m_20387035().m_01836522(message)
    }
}
