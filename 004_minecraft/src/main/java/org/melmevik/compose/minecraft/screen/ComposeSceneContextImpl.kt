/*
 * Reads live input state from SDL and the legacy input layer, and maps Compose pointer icons to
 * cursor shapes that do not depend on any windowing API. Nothing is cached, so each call queries
 * the current state again. Modifier flags combine the left and right key of each pair and take
 * lock states from the SDL modifier mask. Cursor mapping tries the four standard icons before a
 * reflective AWT lookup, with Arrow as the fallback.
 */
package org.melmevik.compose.minecraft.screen

import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import java.awt.Cursor
import java.nio.FloatBuffer
import org.lwjgl.input.Keyboard
import org.lwjgl.sdl.SDLKeyboard
import org.lwjgl.sdl.SDLKeycode
import org.lwjgl.sdl.SDLMouse
import org.melmevik.compose.minecraft.legacy.InputConstants
import org.melmevik.compose.minecraft.legacy.KeyCodes

fun isKeyDown(key: Int): Boolean = InputConstants.isKeyDown(key)

/**
 * Legacy key codes currently held, translated through [KeyCodes]; keys without a mapping are dropped.
 */
fun heldKeysNow(): List<Int> =
    (1 until Keyboard.KEYBOARD_SIZE)
        .filter(Keyboard::isKeyDown)
        .map { KeyCodes.fromLegacy(it).value }
        .filter { it > 0 }

/**
 * SDL returns a bitmask with one bit per held button, and the null buffers skip the pointer
 * position, so holding two buttons gives 2.
 */
fun mouseButtonsDownNow(): Int = Integer.bitCount(SDLMouse.SDL_GetMouseState(null as FloatBuffer?, null as FloatBuffer?))

/**
 * SDL reports the window that holds keyboard focus, and 0 when no window does.
 */
fun isWindowFocused(): Boolean = SDLKeyboard.SDL_GetKeyboardFocus() != 0L

// Arguments are SDL scancodes: 224-231 left/right Ctrl, Shift, Alt, GUI. Lock states come from the SDL modifier state.
internal fun readKeyboardModifiers(): PointerKeyboardModifiers {
    val ctrl = isKeyDown(224) || isKeyDown(228)
    val shift = isKeyDown(225) || isKeyDown(229)
    val alt = isKeyDown(226) || isKeyDown(230)
    val modState = SDLKeyboard.SDL_GetModState().toInt()
    // Kotlin's infix `and` binds tighter than `!=`, so this reads as (modState and mask) != 0; the
    // same holds for the next two lines.
    val capsLock = modState and SDLKeycode.SDL_KMOD_CAPS.toInt() != 0
    val scrollLock = modState and SDLKeycode.SDL_KMOD_SCROLL.toInt() != 0
    val numLock = modState and SDLKeycode.SDL_KMOD_NUM.toInt() != 0
    return PointerKeyboardModifiers(
        isCtrlPressed = ctrl,
        isMetaPressed = isKeyDown(227) || isKeyDown(231),
        isAltPressed = alt,
        isShiftPressed = shift,
        isCapsLockOn = capsLock,
        isScrollLockOn = scrollLock,
        isNumLockOn = numLock,
    )
}

/**
 * Only these four icons are compared directly; any other icon, including AWT-backed ones, goes
 * through the reflective lookup.
 */
internal fun cursorShape(icon: PointerIcon): CursorShape =
    when (icon) {
        PointerIcon.Default -> CursorShape.Arrow
        PointerIcon.Hand -> CursorShape.Hand
        PointerIcon.Text -> CursorShape.Text
        PointerIcon.Crosshair -> CursorShape.Crosshair
        else -> awtCursorShape(icon)
    }

// AWT-backed icons expose their cursor through a `getCursor` method; anything else falls back to the arrow.
private fun awtCursorShape(icon: PointerIcon): CursorShape {
    // A missing getCursor method or a failed invocation throws ReflectiveOperationException, and a
    // result that is not a Cursor throws ClassCastException; both give Arrow.
    val type = try {
        (icon.javaClass.getMethod("getCursor").invoke(icon) as Cursor).type
    } catch (e: ReflectiveOperationException) {
        return CursorShape.Arrow
    } catch (e: ClassCastException) {
        return CursorShape.Arrow
    }
    return when (type) {
        Cursor.CROSSHAIR_CURSOR -> CursorShape.Crosshair
        Cursor.TEXT_CURSOR -> CursorShape.Text
        Cursor.WAIT_CURSOR -> CursorShape.Wait
        // Opposite corners lie on the same diagonal, so SW and NE map to one shape, as do SE and
        // NW.
        Cursor.SW_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR -> CursorShape.ResizeNesw
        Cursor.SE_RESIZE_CURSOR, Cursor.NW_RESIZE_CURSOR -> CursorShape.ResizeNwse
        Cursor.N_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR -> CursorShape.ResizeVertical
        Cursor.W_RESIZE_CURSOR, Cursor.E_RESIZE_CURSOR -> CursorShape.ResizeHorizontal
        Cursor.HAND_CURSOR -> CursorShape.Hand
        Cursor.MOVE_CURSOR -> CursorShape.Move
        else -> CursorShape.Arrow
    }
}
