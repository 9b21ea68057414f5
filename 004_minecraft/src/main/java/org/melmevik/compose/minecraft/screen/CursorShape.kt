package org.melmevik.compose.minecraft.screen

/**
 * Cursor shapes the Compose scene can request, independent of any windowing API.
 */
internal enum class CursorShape {
    /**
     * Arrow is the fallback for any icon or AWT cursor type with no closer match.
     */
    Arrow,
    Hand,
    Text,
    Crosshair,
    Wait,
    Move,
    ResizeHorizontal,
    ResizeVertical,
    ResizeNwse,
    ResizeNesw,
}
