/*
 * Gives Compose a platform context backed by a GLFW window, delegating to PlatformContext.Empty
 * for every member it does not override. Pointer icon requests go through cursorShape and become
 * GLFW standard cursors. The first use of a shape creates its cursor, which is kept in a map and
 * reused. The arrow shape restores the window's default cursor.
 */
package org.melmevik.compose.minecraft.screen

import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.PlatformScreenReader
import androidx.compose.ui.platform.ViewConfiguration
import org.lwjgl.glfw.GLFW
import org.melmevik.compose.minecraft.platform.McWindow

private class PlatformImpl : PlatformContext by PlatformContext.Empty() {
    override val windowInfo: WindowInfoImpl = WindowInfoImpl()
    override val screenReader: PlatformScreenReader = PlatformScreenReaderImpl()
    override val inputModeManager: InputModeManager = InputModeManagerImpl()
    override val viewConfiguration: ViewConfiguration = ScaledViewConfiguration { 1f }

    override fun setPointerIcon(pointerIcon: PointerIcon) {
        // The default icon always gets through. Other icons get through only when
        // allowCursorChanges allows them, and here it always does.
        if (pointerIcon != PointerIcon.Default && !allowCursorChanges()) return
        applyPointerIcon(cursorShape(pointerIcon))
    }

    /**
     * The window handle is read once, when the instance is built, and every cursor call targets
     * it.
     */
    private val handle = McWindow.handle()
    private val cursors = HashMap<CursorShape, Long>()

    /** Restores the standard cursor. */
    fun resetPointerIcon() {
        GLFW.glfwSetCursor(handle, 0L)
    }

    /**
     * getOrPut creates each GLFW cursor once per shape. Wait has no cursor of its own, so it
     * shares the arrow cursor.
     */
    private fun cursorFor(shape: CursorShape): Long = cursors.getOrPut(shape) {
        val id = when (shape) {
            CursorShape.Hand -> GLFW.GLFW_HAND_CURSOR
            CursorShape.Text -> GLFW.GLFW_IBEAM_CURSOR
            CursorShape.Crosshair -> GLFW.GLFW_CROSSHAIR_CURSOR
            CursorShape.Move -> GLFW.GLFW_RESIZE_ALL_CURSOR
            CursorShape.ResizeHorizontal -> GLFW.GLFW_RESIZE_EW_CURSOR
            CursorShape.ResizeVertical -> GLFW.GLFW_RESIZE_NS_CURSOR
            CursorShape.ResizeNwse -> GLFW.GLFW_RESIZE_NWSE_CURSOR
            CursorShape.ResizeNesw -> GLFW.GLFW_RESIZE_NESW_CURSOR
            CursorShape.Arrow, CursorShape.Wait -> GLFW.GLFW_ARROW_CURSOR
        }
        GLFW.glfwCreateStandardCursor(id)
    }

    private fun applyPointerIcon(shape: CursorShape) {
        // Passing 0 to glfwSetCursor selects the default cursor, so the arrow shape never creates
        // a cursor object.
        GLFW.glfwSetCursor(handle, if (shape == CursorShape.Arrow) 0L else cursorFor(shape))
    }

    /**
     * Focus requests are reported as granted without any GLFW call.
     */
    override fun requestFocus(): Boolean = true

    private fun allowCursorChanges(): Boolean = true
}
