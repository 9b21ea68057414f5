package org.melmevik.compose.minecraft.platform

import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_437

/**
 * Application-level access to Minecraft's screen navigation.
 */
object McScreens {

    /**
     * The active [class_437] screen, or `null` when no GUI is open.
     */
    @JvmStatic
    fun current(): class_437? = class_310.method_1551().field_1755

    /**
     * Switches to [screen]. Off the render thread the call is scheduled
     * there first. When [frames] is below one the screen is shown
     * immediately; otherwise it is shown after that many frames have passed.
     */
    @JvmStatic
    @JvmOverloads
    fun display(screen: class_437?, frames: Int = 0) {
        // Re-entering display on the render thread keeps the same frame count, so the delay starts
        // counting only once it runs there.
        if (!RenderThread.isCurrent()) {
            RenderThread.schedule { display(screen, frames) }
            return
        }
        // Zero and negative counts both mean "show now".
        if (frames < 1) {
            show(screen)
        } else {
            HostEvents.afterFrames(frames) { show(screen) }
        }
    }

    /**
     * Registers a guard for [owner] against replacing the active screen;
     * [allow] decides which replacement screens are let through. Closing the
     * returned handle releases the guard.
     */
    @JvmStatic
    fun preventReplacement(owner: Any, allow: (class_437?) -> Boolean): AutoCloseable =
        ScreenGuards.add(owner, allow)

    /**
     * Closes the current screen, if any, by displaying no screen.
     */
    @JvmStatic
    fun close() {
        display(null)
    }

    /**
     * Shows [message] in red in Minecraft's chat HUD.
     *
     * No-op on `null`/empty [message]. Scheduled onto the render thread when
     * called off it.
     */
    @JvmStatic
    fun showMessage(message: String?) {
        // Checked before any scheduling, so an empty message never queues a task.
        if (message.isNullOrEmpty()) return
        if (!RenderThread.isCurrent()) {
            RenderThread.schedule { showMessage(message) }
            return
        }
        val mc = class_310.method_1551()
        mc.field_1705.method_1743().method_1812(class_2561.method_43470(message).method_27692(class_124.field_1061))
    }

    /**
     * Only reached from display after the render-thread check, either directly or through the
     * frame-delayed callback.
     */
    private fun show(screen: class_437?) {
        val mc = class_310.method_1551()
        mc.method_1507(screen)
    }
}
