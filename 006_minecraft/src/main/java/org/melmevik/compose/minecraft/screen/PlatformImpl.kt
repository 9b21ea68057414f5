package org.melmevik.compose.minecraft.screen

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.PlatformScreenReader
import androidx.compose.ui.platform.ViewConfiguration

import net.minecraft.class_310

import org.lwjgl.glfw.GLFW
import org.lwjgl.system.MemoryUtil
import org.melmevik.compose.minecraft.platform.McWindow

/**
 * A [PlatformContext] for a Compose scene hosted in the game window. Window info, screen reader, input
 * mode, view configuration, pointer icon and focus come from this host; everything else falls through
 * to [PlatformContext.Empty].
 */
@OptIn(InternalComposeUiApi::class)
internal class PlatformImpl : PlatformContext by PlatformContext.Empty() {
    override val windowInfo: WindowInfoImpl = WindowInfoImpl()

    override val screenReader: PlatformScreenReader = PlatformScreenReaderImpl()

    override val inputModeManager: InputModeManager = InputModeManagerImpl()

    /** Compose's default view configuration, with the touch slop scaled by a fixed density of 1. */
    override val viewConfiguration: ViewConfiguration = ScaledViewConfiguration { 1f }

    /**
     * Arrow is applied as the null cursor, so the window shows its default without creating a
     * cursor object for it.
     */
    override fun setPointerIcon(pointerIcon: PointerIcon) {
        // When the game's options disallow cursor changes, only a reset to the default icon is applied.
        if (pointerIcon != PointerIcon.Default && !allowCursorChanges()) return
        applyPointerIcon(pointerIcon.cursorShape())
    }

    // Standard cursors are created once per shape and reused for the window.
    private val handle = McWindow.handle()
    /**
     * Each shape's cursor is created on first use and then reused; one entry per shape.
     */
    private val cursors = HashMap<CursorShape, Long>()

    /** Restores the window's default cursor. */
    fun resetPointerIcon() {
        // A null cursor makes the window fall back to its default cursor.
        GLFW.glfwSetCursor(handle, MemoryUtil.NULL)
    }

    private fun cursorFor(shape: CursorShape): Long = cursors.getOrPut(shape) {
        GLFW.glfwCreateStandardCursor(
            when (shape) {
                CursorShape.Crosshair -> GLFW.GLFW_CROSSHAIR_CURSOR
                CursorShape.Text -> GLFW.GLFW_IBEAM_CURSOR
                CursorShape.Hand -> GLFW.GLFW_HAND_CURSOR
                CursorShape.ResizeNwse -> GLFW.GLFW_RESIZE_NWSE_CURSOR
                CursorShape.ResizeNesw -> GLFW.GLFW_RESIZE_NESW_CURSOR
                CursorShape.ResizeHorizontal -> GLFW.GLFW_RESIZE_EW_CURSOR
                CursorShape.ResizeVertical -> GLFW.GLFW_RESIZE_NS_CURSOR
                CursorShape.Move -> GLFW.GLFW_RESIZE_ALL_CURSOR
                // Wait has no shape of its own here and shows as the arrow.
                CursorShape.Arrow, CursorShape.Wait -> GLFW.GLFW_ARROW_CURSOR
            },
        )
    }

    private fun applyPointerIcon(shape: CursorShape) {
        // A null cursor restores the default, so Arrow never needs a created cursor.
        GLFW.glfwSetCursor(handle, if (shape == CursorShape.Arrow) MemoryUtil.NULL else cursorFor(shape))
    }

    /**
     * Returns the window's active state right after asking, which can still be false if focus was
     * not granted.
     */
    override fun requestFocus(): Boolean {
        GLFW.glfwFocusWindow(handle)
        return McWindow.isActive()
    }

    /**
     * Read on every icon change, so a changed option applies to the next change.
     */
    private fun allowCursorChanges(): Boolean = class_310.method_1551().field_1690.method_74034().method_41753()
}
