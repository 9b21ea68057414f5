package org.melmevik.compose.layout

/** Relative nodes flow with their siblings; Absolute nodes sit at the style's x/y from the parent's outer corner. */
enum class PolyPositionMode {
    Relative,
    Absolute,
}
