package org.melmevik.compose.render

/**
 * The first sixteen characters match MC_COLORS by index, and the last five have no colour entry.
 */
private val MC_CODES = "0123456789abcdeflrmno"

// Minecraft's own 16-colour text palette, §0-§9 then a-f.
internal val MC_COLORS = intArrayOf(
    0x000000, 0x0000AA, 0x00AA00, 0x00AAAA,
    0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
    0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
    0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
)


/**
 * True for the blend modes where a zero-alpha source still leaves the
 * destination as it was; false for modes 1, 3, 5, 6, 9 and 11.
 */
internal fun zeroSourceKeepsDst(mode: Int): Boolean = when (mode) {
    1,
    3,
    5,
    6,
    9,
    11,
        -> false

    else -> true
}
