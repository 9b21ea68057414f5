/*
 * Reads live input state from the game window and turns Compose pointer icons into this module's
 * cursor shapes. Every key query goes through isKeyDown, which heldKeysNow and
 * readKeyboardModifiers call once per key code, so each call polls current state rather than
 * tracking events. Mouse buttons and focus come from McWindow instead. PointerIcon.cursorShape
 * resolves four built-in icons directly and hands any other icon to awtCursorShape, which falls
 * back to the arrow when the icon cannot be read.
 */
package org.melmevik.compose.minecraft.screen

import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import java.awt.Cursor
import net.minecraft.class_310
import net.minecraft.class_3675
import org.lwjgl.glfw.GLFW
import org.melmevik.compose.minecraft.platform.McWindow

/**
 * Passes the key code unchanged, along with class_310.method_1551().method_22683(), to
 * class_3675.method_15987.
 */
internal fun isKeyDown(key: Int): Boolean = class_3675.method_15987(class_310.method_1551().method_22683(), key)

/**
 * Polls every key code from GLFW_KEY_SPACE through GLFW_KEY_LAST (348) inclusive, one query per code, so codes
 * outside that range are never listed.
 */
internal fun heldKeysNow(): List<Int> = (GLFW.GLFW_KEY_SPACE..GLFW.GLFW_KEY_LAST).filter { isKeyDown(it) }

/**
 * Returns how many buttons are pressed, not which ones: with the left and right buttons held the
 * result is 2, so this value cannot tell buttons apart.
 */
internal fun mouseButtonsDownNow(): Int {
    val window = McWindow.handle()
    return (GLFW.GLFW_MOUSE_BUTTON_1..GLFW.GLFW_MOUSE_BUTTON_LAST).count { GLFW.glfwGetMouseButton(window, it) == GLFW.GLFW_PRESS }
}

internal val isWindowFocused: Boolean
    get() = McWindow.isActive()

/**
 * Each modifier counts as pressed when either its left or its right key is down; the three lock
 * flags use the same isKeyDown query as ordinary keys.
 */
internal fun readKeyboardModifiers(): PointerKeyboardModifiers {
    val ctrl = isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || isKeyDown(GLFW.GLFW_KEY_RIGHT_CONTROL)
    val shift = isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT)
    val alt = isKeyDown(GLFW.GLFW_KEY_LEFT_ALT) || isKeyDown(GLFW.GLFW_KEY_RIGHT_ALT)
    val meta = isKeyDown(GLFW.GLFW_KEY_LEFT_SUPER) || isKeyDown(GLFW.GLFW_KEY_RIGHT_SUPER)
    return PointerKeyboardModifiers(
        isCtrlPressed = ctrl,
        isShiftPressed = shift,
        isAltPressed = alt,
        isMetaPressed = meta,
        isCapsLockOn = isKeyDown(GLFW.GLFW_KEY_CAPS_LOCK),
        isNumLockOn = isKeyDown(GLFW.GLFW_KEY_NUM_LOCK),
        isScrollLockOn = isKeyDown(GLFW.GLFW_KEY_SCROLL_LOCK),
    )
}

internal fun PointerIcon.cursorShape(): CursorShape = when (this) {
    PointerIcon.Default -> CursorShape.Arrow
    PointerIcon.Hand -> CursorShape.Hand
    PointerIcon.Text -> CursorShape.Text
    PointerIcon.Crosshair -> CursorShape.Crosshair
    else -> awtCursorShape()
}

// Other icons may wrap an AWT Cursor, reached through reflection; map its type
// code to our shape so custom cursors degrade to the nearest system cursor.
private fun PointerIcon.awtCursorShape(): CursorShape {
    // A missing getCursor method, a failed invocation or a result that is not a Cursor all end in
    // Arrow.
    val type = try {
        val cursor = javaClass.getMethod("getCursor").invoke(this) as Cursor
        cursor.type
    } catch (e: ReflectiveOperationException) { return CursorShape.Arrow }
    catch (e: ClassCastException) { return CursorShape.Arrow }
    // Opposite edges share a shape, so NE_RESIZE_CURSOR and SW_RESIZE_CURSOR both become
    // ResizeNesw; unmatched types such as DEFAULT_CURSOR become Arrow.
    return when (type) {
        Cursor.HAND_CURSOR -> CursorShape.Hand
        Cursor.TEXT_CURSOR -> CursorShape.Text
        Cursor.WAIT_CURSOR -> CursorShape.Wait
        Cursor.CROSSHAIR_CURSOR -> CursorShape.Crosshair
        Cursor.MOVE_CURSOR -> CursorShape.Move
        Cursor.N_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR -> CursorShape.ResizeVertical
        Cursor.E_RESIZE_CURSOR, Cursor.W_RESIZE_CURSOR -> CursorShape.ResizeHorizontal
        Cursor.NE_RESIZE_CURSOR, Cursor.SW_RESIZE_CURSOR -> CursorShape.ResizeNesw
        Cursor.NW_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR -> CursorShape.ResizeNwse
        else -> CursorShape.Arrow
    }
}
