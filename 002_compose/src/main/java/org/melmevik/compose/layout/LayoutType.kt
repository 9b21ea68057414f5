package org.melmevik.compose.layout

/** How a node arranges its children: stacked in a Box, side by side in a Row, one below the other in a Column. */
enum class LayoutType {
    Box,
    Row,
    Column,
}
