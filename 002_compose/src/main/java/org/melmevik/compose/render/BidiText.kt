package org.melmevik.compose.render

import java.text.Bidi
import org.melmevik.compose.backend.Icu
import org.melmevik.compose.backend.reversedClusters

/** Reorders [text] from logical to visual order, one line at a time. Text without right-to-left characters comes back unchanged. */
fun visualOrder(text: String): String {
    // Strong right-to-left characters and bidi controls all lie at U+0590 or above, so text below
    // that needs no work.
    if (text.all { it.code < 0x0590 }) return text
    if (text.indexOf('\n') < 0 && text.indexOf('\r') < 0) return visualLine(text)
    // Each line is reordered on its own; the line breaks stay where they are.
    val out = StringBuilder(text.length)
    var start = 0
    for (i in text.indices) {
        val c = text[i]
        if (c == '\n' || c == '\r') {
            // For "\r\n" the empty piece between the two breaks passes through visualLine
            // unchanged.
            out.append(visualLine(text.substring(start, i))).append(c)
            start = i + 1
        }
    }
    out.append(visualLine(text.substring(start)))
    return out.toString()
}

private fun visualLine(line: String): String {
    if (!Bidi.requiresBidi(line.toCharArray(), 0, line.length) && line.none(::isBidiControl)) return line
    // Take the direction of each run from character Bidi and its characters from the shaped line.
    // When shaping changes the length, the run offsets no longer fit it, so the unshaped line is used.
    val bidi = Bidi(line, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
    val shaped = Icu.shape(line)
    val glyphs = if (shaped.length == line.length) shaped else line
    // Run indices in logical order; reorderVisually rearranges them by level into display order.
    val runs = Array(bidi.runCount) { it }
    Bidi.reorderVisually(ByteArray(runs.size) { bidi.getRunLevel(it).toByte() }, 0, runs, 0, runs.size)
    val out = StringBuilder(line.length)
    for (run in runs) {
        val segment = glyphs.substring(bidi.getRunStart(run), bidi.getRunLimit(run))
        // Even levels run left to right and keep their order; odd levels are reversed by cluster.
        out.append(if ((bidi.getRunLevel(run) and 1) == 0) segment.replace("\uFFFF", "") else reversedClusters(segment))
    }
    return out.toString().filterNot(::isBidiControl)
}

private fun isBidiControl(c: Char) =
    c == '\u061C' || c == '\u200E' || c == '\u200F' || c.code in 0x202A..0x202E || c.code in 0x2066..0x2069
