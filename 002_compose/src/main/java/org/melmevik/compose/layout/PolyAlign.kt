package org.melmevik.compose.layout

/** Where a child sits inside its parent's content box; a Row uses only the vertical part, a Column only the horizontal. */
enum class PolyAlign {
    TopLeft, Top, TopRight,
    Left, Center, Right,
    BottomLeft, Bottom, BottomRight,
}
