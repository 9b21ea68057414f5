package org.melmevik.compose.minecraft.platform

import net.minecraft.class_310

/**
 * The application's window, queried in the different units it is measured in:
 *
 * - **Viewport pixels** are the render target's actual size, which on a
 * HiDPI display runs a multiple of the window size.
 * - **Window units** are the window's own size.
 * - **GUI units** are Minecraft's scaled UI coordinate system.
 *
 * Each getter names which of these it returns.
 */
object McWindow {

    /**
     * Viewport width in pixels; equals [windowWidth] times [pixelRatio].
     */
    @JvmStatic
    fun viewportWidth(): Int = class_310.method_1551().method_22683().method_4489()

    /** Viewport height in pixels. See [viewportWidth]. */
    @JvmStatic
    fun viewportHeight(): Int = class_310.method_1551().method_22683().method_4506()

    /** Window width. */
    @JvmStatic
    fun windowWidth(): Int = class_310.method_1551().method_22683().method_4480()

    /** Window height. */
    @JvmStatic
    fun windowHeight(): Int = class_310.method_1551().method_22683().method_4507()

    /** Width in GUI units. */
    @JvmStatic
    fun guiWidth(): Int = class_310.method_1551().method_22683().method_4486()

    /** Height in GUI units. See [guiWidth]. */
    @JvmStatic
    fun guiHeight(): Int = class_310.method_1551().method_22683().method_4502()

    /**
     * The GUI scale factor the GUI coordinate system maps onto pixels.
     */
    @JvmStatic
    fun guiScale(): Int = class_310.method_1551().method_22683().method_4495()

    /**
     * Viewport pixels per window unit, or `1` when the window has no width.
     */
    @JvmStatic
    fun pixelRatio(): Float {
        // Read once so the guard and the division use the same width.
        val windowWidth = windowWidth()
        // For example, a 2560-pixel viewport in a 1280-wide window gives 2.0. A zero or negative
        // width returns 1 instead of dividing by zero.
        return if (windowWidth > 0) viewportWidth().toFloat() / windowWidth else 1f
    }

    /**
     * The native window handle as a pointer-sized value.
     */
    @JvmStatic
    fun handle(): Long = class_310.method_1551().method_22683().method_4490()

    /**
     * Whether the main window currently has focus.
     */
    @JvmStatic
    fun isActive(): Boolean = class_310.method_1551().method_1569()

    /**
     * The window's refresh rate in Hz.
     */
    @JvmStatic
    fun refreshRate(): Int = class_310.method_1551().method_22683().method_22092()
}
