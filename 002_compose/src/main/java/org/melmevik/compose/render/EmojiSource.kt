package org.melmevik.compose.render

import java.util.concurrent.ConcurrentHashMap

/**
 * Provides custom emoji images by Unicode codepoint.
 */
fun interface EmojiSource {
    /** Returns the emoji image for [codepoint], or `null` to let lower-priority providers/base fonts handle it. */
    fun emoji(codepoint: Int): PolyBitmap?

    companion object {
        /** A square-cell atlas; [index] maps a codepoint to its row-major cell. Grid cells are lazily cropped and cached. */
        @JvmStatic
        fun atlas(bitmap: PolyBitmap, cell: Int, index: (Int) -> Int): EmojiSource =
            atlas(bitmap, cell, cell, index)

        /** A row-major [cellWidth] by [cellHeight] atlas. Grid cells are lazily cropped and cached. */
        @JvmStatic
        fun atlas(bitmap: PolyBitmap, cellWidth: Int, cellHeight: Int, index: (Int) -> Int): EmojiSource {
            require(cellWidth > 0 && cellHeight > 0) { "bad emoji cell ${cellWidth}x$cellHeight" }
            // Integer division drops partial cells: a 100-pixel-wide atlas with 32-pixel cells has
            // 3 columns.
            val columns = bitmap.width / cellWidth
            val rows = bitmap.height / cellHeight
            val cells = ConcurrentHashMap<Int, PolyBitmap>()
            return EmojiSource { cp ->
                val i = index(cp)
                // Negative or out-of-grid indices yield null so lower-priority sources are
                // consulted.
                if (i < 0 || columns == 0 || i >= columns * rows) null
                else cells.getOrPut(i) {
                    // Row-major: with 3 columns, index 5 is column 2, row 1.
                    crop(bitmap, i % columns * cellWidth, i / columns * cellHeight, cellWidth, cellHeight)
                }
            }
        }

        private fun crop(b: PolyBitmap, x: Int, y: Int, w: Int, h: Int): PolyBitmap {
            // Pixels are 4 bytes each; source rows step by the atlas width.
            val out = ByteArray(w * h * 4)
            for (row in 0 until h) {
                val from = ((y + row) * b.width + x) * 4
                b.pixels.copyInto(out, row * w * 4, from, from + w * 4)
            }
            return PolyBitmap(w, h, out)
        }
    }
}
