package org.melmevik.compose.minecraft.platform

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_49122968
import net.minecraft.unmapped.C_50927867
import net.minecraft.unmapped.C_51094326
import net.minecraft.unmapped.C_69136080
import net.minecraft.unmapped.C_85740840
import org.melmevik.compose.minecraft.legacy.LegacyPanoramaTracker

/**
 * Minecraft GUI screens: query, show, close, and chat messages.
 */
object McScreens {
    @JvmStatic
    fun current(): C_85740840? = Minecraft.m_20213497().f_70816363

    @JvmStatic
    @JvmOverloads
    /**
     * shows [screen] on the render thread, [frames] game frames later when positive.
     */
    fun display(screen: C_85740840?, frames: Int = 0) {
        // Calls from other threads reschedule this call with the same frames. The delay then
        // counts from render-thread frame ends.
        if (!RenderThread.isCurrent()) {
            RenderThread.schedule { display(screen, frames) }
            return
        }
        // Zero or a negative value swaps the screen right away, inside this call.
        if (frames < 1) show(screen) else HostEvents.afterFrames(frames) { show(screen) }
    }

    @JvmStatic
    fun preventReplacement(owner: Any, allow: (C_85740840?) -> Boolean): AutoCloseable =
        ScreenGuards.add(owner, allow)

    @JvmStatic
    fun close() = display(null)

    @JvmStatic
    /**
     * Appends [message] to the in-game chat HUD. Null or empty messages are ignored.
     */
    fun showMessage(message: String?) {
        // Checked before any rescheduling, so empty messages never queue render-thread work.
        if (message.isNullOrEmpty()) return
        if (!RenderThread.isCurrent()) {
            RenderThread.schedule { showMessage(message) }
            return
        }
        val minecraft = Minecraft.m_20213497()
        val chat = minecraft.f_28235293.m_20387035()
        chat.m_01836522(C_69136080(message).m_37197707(C_50927867().m_28212849(C_49122968.f_40250287)))
    }

    // ===== internals =====

    /**
     * The real swap. When [screen] is null and `f_26407825` is unset, the screen tracked by
     * [LegacyPanoramaTracker] is shown instead.
     */
    private fun show(screen: C_85740840?) {
        val mc = Minecraft.m_20213497()
        val target = if (screen == null && mc.f_26407825 == null) {
            LegacyPanoramaTracker.current() as C_85740840?
        } else {
            screen
        }
        mc.m_52715402(target)
    }
}
