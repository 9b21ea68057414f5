/*
 * Holds one laid-out text line: its character range and visible end, vertical metrics, horizontal
 * placement, and optional run, segment, gap and justification data.
 */
package org.melmevik.compose.backend

class Line(
    val start: Int,
    val end: Int,
    val visibleEnd: Int,
    val top: Float,
    val bottom: Float,
    val baseline: Float,
    val left: Float,
    val width: Float,
    val ellipsis: Boolean,
    val rtl: Boolean = false,
    val runs: IntArray? = null,
    val runX: FloatArray? = null,
    val segs: Array<Seg>? = null,
    val gapStart: Int = -1,
    val gapEnd: Int = -1,
    val gapW: Float = 0f,
    val extra: Float = 0f,
    val justifyFrom: Int = start,
    val ascent: Float = 0f,
    val descent: Float = 0f
)
