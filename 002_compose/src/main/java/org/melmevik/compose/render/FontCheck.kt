/*
 * Checks that a byte array holds a TrueType or OpenType font, or a collection whose first font
 * passes, by bounds-checking the table directory, the minimum sizes of the required tables, each
 * cmap subtable's declared length, the hmtx size and, when there is no CFF table, every loca entry
 * against glyf.
 */
package org.melmevik.compose.render

import java.nio.ByteBuffer
import kotlin.math.max

/**
 * Structural check that [bytes] at [at] hold a TrueType/OpenType font (or collection) whose required
 * tables lie within bounds and are large enough to be read.
 */
fun isReadableFont(bytes: ByteArray, at: Int = 0): Boolean {
    val b = ByteBuffer.wrap(bytes)
    fun u16(o: Int): Int = b.u16(o)
    fun u32(o: Int): Long = b.u32(o).toLong() and 0xFFFFFFFFL
    // The 12 bytes are the version tag, the table count and the rest of the sfnt header.
    if (at < 0 || bytes.size - at < 12) return false
    when (String(bytes, at, 4, Charsets.ISO_8859_1)) {
        TRUETYPE, "OTTO", "true" -> Unit
        "ttcf" -> return at == 0 && bytes.size >= 16 && u32(12) < bytes.size && isReadableFont(bytes, u32(12).toInt())
        else -> return false
    }
    val tables = u16(at + 4)
    // Each table record takes 16 bytes after the header, so 10 tables need 172 bytes.
    if (at + 12 + tables * 16 > bytes.size) return false
    val offsets = HashMap<String, Int>()
    val lengths = HashMap<String, Long>()
    repeat(tables) { index ->
        val record = at + 12 + index * 16
        // With a repeated tag, the later record overwrites the earlier one.
        offsets[String(bytes, record, 4, Charsets.ISO_8859_1)] = u32(record + 8).toInt()
        lengths[String(bytes, record, 4, Charsets.ISO_8859_1)] = u32(record + 12)
        if (u32(record + 8) + u32(record + 12) > bytes.size) return false
    }
    // A missing table counts as length -1, so every required table must exist, even hmtx with its
    // minimum of 0.
    if (MIN_TABLE_LENGTHS.any { (tag, min) -> (lengths[tag] ?: -1L) < min }) return false
    val glyphs = u16(offsets.getValue("maxp") + 4)
    val cmap = offsets.getValue("cmap"); val cmapLength = lengths.getValue("cmap")
    val encodings = u16(cmap + 2)
    if (4L + encodings * 8L > cmapLength) return false
    for (cursor in 0 until encodings) {
        val offset = u32(cmap + 4 + cursor * 8 + 4)
        if (offset + 8 > cmapLength) return false
        val table = cmap + offset.toInt()
        // Each pair is the subtable's declared length and the least size its own counts demand;
        // other formats are skipped.
        val (declared, expected) = when (u16(table)) {
            0 -> u16(table + 2).toLong() to (6L + 256)
            4 -> u16(table + 2).toLong() to (16L + 4 * u16(table + 6))
            6 -> {
                if (offset + 10 > cmapLength) return false
                u16(table + 2).toLong() to (10L + 2 * u16(table + 8))
            }
            12, 13 -> {
                if (offset + 16 > cmapLength) return false
                u32(table + 4) to (16L + 12 * u32(table + 12))
            }
            else -> continue
        }
        if (declared < expected || offset + declared > cmapLength) return false
    }
    val long = u16(offsets.getValue("hhea") + 34)
    // Long metrics take 4 bytes and the remaining glyphs 2 each: 100 glyphs with 60 long need 320
    // bytes.
    if (long == 0 || 4L * long + 2L * max(0, glyphs - long) > lengths.getValue("hmtx")) return false
    if ("CFF " in lengths) return true
    val loca = offsets["loca"] ?: return false
    val glyf = lengths["glyf"] ?: return false
    val wide = u16(offsets.getValue("head") + 50) != 0
    if ((glyphs + 1L) * (if (wide) 4 else 2) > lengths.getValue("loca")) return false
    for (i in 0..glyphs) {
        // Short-format offsets are stored halved.
        val start = if (wide) u32(loca + i * 4) else u16(loca + i * 2) * 2L
        if (start > glyf) return false
    }
    return true
}

private const val TRUETYPE = "\u0000\u0001\u0000\u0000"
private val MIN_TABLE_LENGTHS = mapOf(
    "cmap" to 4L, "head" to 54L, "hhea" to 36L, "hmtx" to 0L, "maxp" to 6L,
)
