package org.melmevik.compose.backend

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathIterator
import androidx.compose.ui.graphics.PathSegment
import androidx.compose.ui.graphics.CloseSegment
import androidx.compose.ui.graphics.DoneSegment

/**
 * Read-only [PathIterator] over a [PolyComposePath].
 */
class PolyPathIterator(
    override val path: Path,
    override val conicEvaluation: PathIterator.ConicEvaluation,
    override val tolerance: Float,
) : PathIterator {
    /**
     * Only PolyComposePath is supported; any other Path fails here with ClassCastException.
     */
    private val source = path as PolyComposePath
    private val contours = source.allContours()
    private var contour = 0
    private var step = 0
    /**
     * This buffer is reused by next(), so returned segments get copies that the following call
     * can't overwrite.
     */
    private val scratch = FloatArray(8)

    /**
     * No conics are ever produced, so the flag doesn't change the count.
     */
    override fun calculateSize(includeConvertedConics: Boolean): Int =
        contours.indices.sumOf { steps(it) }

    override fun hasNext(): Boolean = contour < contours.size

    override fun next(outPoints: FloatArray, offset: Int): PathSegment.Type {
        // Eight floats are required as for any PathIterator, though at most four are written.
        check(outPoints.size - offset >= 8) { "The points array must contain at least 8 floats" }
        if (!hasNext()) return PathSegment.Type.Done
        val c = contours[contour]
        val n = c.size / 2
        val type = when {
            step == 0 -> {
                outPoints[offset] = c[0]
                outPoints[offset + 1] = c[1]
                PathSegment.Type.Move
            }
            // This is reached only on a closed contour's last step: step n when the last point
            // repeats the first, else step n+1 after a closing Line.
            step >= n && step >= steps(contour) - 1 -> PathSegment.Type.Close
            else -> {
                // The previous point becomes the segment start. step % n wraps step n back to
                // point 0 for the closing Line.
                c.copyInto(outPoints, offset, 2 * step - 2, 2 * step)
                val i2 = 2 * (step % n)
                outPoints[offset + 2] = c[i2]
                outPoints[offset + 3] = c[i2 + 1]
                PathSegment.Type.Line
            }
        }
        step++
        if (step == steps(contour)) {
            contour++
            step = 0
        }
        return type
    }

    /**
     * Number of segments in contour [i]:
     *   step 0 Move to c[0..1]
     *   steps 1..n-1  Line to c[2i..2i+1] for i in 1..n-1
     *   if closed and the last point differs from the first: step n Line back to c[0..1], then Close
     *   if closed and the last point equals the first: step n Close
     */
    private fun steps(i: Int): Int {
        val c = contours[i]
        if (!source.closedAt(i)) return c.size / 2
        val open = c[0] != c[c.size - 2] || c[1] != c[c.size - 1]
        return c.size / 2 + if (open) 2 else 1
    }

    override fun next(): PathSegment {
        val type = next(scratch)
        return when (type) {
            PathSegment.Type.Done -> DoneSegment
            PathSegment.Type.Close -> CloseSegment
            PathSegment.Type.Move -> PathSegment(type, scratch.copyOf(2), 0f)
            else -> PathSegment(type, scratch.copyOf(4), 0f)
        }
    }
}
