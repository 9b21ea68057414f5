package org.melmevik.compose.minecraft.platform

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_43718703
import org.lwjgl.sdl.SDLVideo
import org.lwjgl.sdl.SDL_DisplayMode
import pl.tomgirl.pylon.window.DisplaySdl

/**
 * Client geometry sources (the viewport from Pylon's display, the GUI size from Minecraft's
 * window scaling) and the handle under Pylon's SDL_Window surface.
 */
object McWindow {
    @JvmStatic
    fun viewportWidth(): Int = DisplaySdl.instance().getWidth()

    @JvmStatic
    fun viewportHeight(): Int = DisplaySdl.instance().getHeight()

    @JvmStatic
    fun windowWidth(): Int = DisplaySdl.instance().getWindowWidth()

    @JvmStatic
    fun windowHeight(): Int = DisplaySdl.instance().getWindowHeight()

    @JvmStatic
    fun guiWidth(): Int = C_43718703(Minecraft.m_20213497()).m_39119333()

    @JvmStatic
    fun guiHeight(): Int = C_43718703(Minecraft.m_20213497()).m_16103615()

    @JvmStatic
    fun guiScale(): Int = C_43718703(Minecraft.m_20213497()).m_51467571()

    @JvmStatic
    /**
     * viewport pixels per window pixel, or 1 when the window width is not known
     */
    fun pixelRatio(): Float {
        val windowWidth = windowWidth()
        // Example: 2560 viewport pixels in a 1280-wide window gives 2.0.
        return if (windowWidth > 0) viewportWidth().toFloat() / windowWidth else 1f
    }

    @JvmStatic
    fun handle(): Long = DisplaySdl.instance().getHandle()

    @JvmStatic
    fun isActive(): Boolean = DisplaySdl.instance().isActive

    @JvmStatic
    /**
     * the monitor's refresh rate in Hz, or 0 when SDL does not report one.
     */
    fun refreshRate(): Int {
        val handle = handle()
        // Null when the window is not in exclusive fullscreen. The window's display mode is used
        // then.
        var mode: SDL_DisplayMode? = SDLVideo.SDL_GetWindowFullscreenMode(handle)
        if (mode == null) {
            val display = SDLVideo.SDL_GetDisplayForWindow(handle)
            // SDL returns display id 0 on failure, so the result stays 0.
            if (display != 0) mode = SDLVideo.SDL_GetCurrentDisplayMode(display)
        }
        // The fractional rate is truncated, so 59.94 Hz gives 59.
        return mode?.refresh_rate()?.toInt() ?: 0
    }
}
