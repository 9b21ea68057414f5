package org.melmevik.compose.minecraft.screen

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.lwjgl.glfw.GLFW
import org.melmevik.compose.minecraft.platform.McWindow

internal val LOGGER: Logger = LogManager.getLogger("PolyCompose/Compose")

/**
 * Density for the Compose scene. The last value is reused for up to 500 ms while the window and
 * viewport sizes stay the same.
 */
fun sceneDensity(): Float {
    val cached = SceneDensityCache
    val windowWidth = McWindow.windowWidth()
    val windowHeight = McWindow.windowHeight()
    val viewportWidth = McWindow.viewportWidth()
    val viewportHeight = McWindow.viewportHeight()
    val now = System.nanoTime()
    val windowSizeChanged = windowWidth != cached.windowW || windowHeight != cached.windowH
    val viewportSizeChanged = viewportWidth != cached.viewportW || viewportHeight != cached.viewportH

    // A cached value is reused only when all four sizes match and the last query is under 500 ms
    // (500_000_000 ns) old.
    if (!windowSizeChanged && !viewportSizeChanged && now - cached.checkedAt < SceneDensityCache.RECHECK_NANOS) {
        return cached.density
    }

    val density = querySceneDensity()
    cached.windowW = windowWidth
    cached.windowH = windowHeight
    cached.viewportW = viewportWidth
    cached.viewportH = viewportHeight
    // The timestamp moves only on a real query, so density is re-read at least every 500 ms even
    // while sizes hold.
    cached.checkedAt = now
    cached.density = density
    return density
}

/**
 * Zero, negative and NaN all become 1, so the division that uses this result never divides by
 * zero.
 */
fun positiveOrOne(value: Float): Float = value.takeIf { it > 0f } ?: 1f

private fun querySceneDensity(): Float {
    val density = positiveOrOne(McWindow.pixelRatio())
    // The window's content scale is the scale of the display it is on; the horizontal one is used.
    val scaleX = FloatArray(1)
    val scaleY = FloatArray(1)
    GLFW.glfwGetWindowContentScale(McWindow.handle(), scaleX, scaleY)
    val displayScale = scaleX[0].coerceAtLeast(1f)
    // A display scale of 2.0 with ratio 2.0 gives 1.0, and with ratio 1.0 gives 2.0. The result is
    // never below 1.
    return (displayScale / density).coerceAtLeast(1f)
}
