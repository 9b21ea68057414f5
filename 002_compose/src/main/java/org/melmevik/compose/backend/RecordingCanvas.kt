/*
 * RecordingCanvas implements PolyDrawCanvas by turning each draw, clip, transform and save/restore
 * call into a lambda in ops, to run later against a PolyCanvas. Matrices, paths and point lists
 * are copied when recorded. Paints go through snap, which reuses the previous snapshot when sameAs
 * reports the same state. A rect drawn with a masking paint that yields a fade mask becomes a
 * MaskOp instead of a draw. replay first opens one fade layer per MaskOp, then runs every op in
 * recorded order, optionally diverting DynamicOp entries to a callback.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.Vertices
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.util.fastForEach
import androidx.compose.ui.util.fastForEachReversed
import kotlin.math.abs

/** Records `drawPath`/`drawRect`/`drawRoundRect`/`drawPoints`/`drawImage`/`save`/`restore`/transforms as [PolyCanvas] lambdas for later replay. */
class RecordingCanvas : PolyDrawCanvas {
    /** The queued ops, in draw order, each a [PolyCanvas] operation to replay. */
    val ops = ArrayList<(PolyCanvas) -> Unit>()

    /**
     * Nearly every recording method funnels through here; drawRect adds its MaskOp to ops
     * directly. Call order is replay order.
     */
    override fun polyOp(op: (PolyCanvas) -> Unit) {
        ops.add(op)
    }

    /**
     * Replays the recorded ops onto [canvas], in order, after opening a fade layer
     * for each recorded [MaskOp].
     * @param canvas the canvas to replay the ops onto.
     */
    fun replay(canvas: PolyCanvas) {
        // Passing null means DynamicOp entries run like any other op.
        replay(canvas, null)
    }

    /** the most recently snapped paint; ops sharing the same visual state share one `PolyPaint`. */
    private var lastPaint: PolyPaint? = null

    /**
     * The cast throws for any Paint that is not a PolyPaint. Only the immediately previous
     * snapshot is compared, so paints A, B, A with A unlike B yield three snapshots.
     */
    private fun snap(paint: Paint): PolyPaint {
        val fresh = paint as PolyPaint
        lastPaint?.let { if (it.sameAs(fresh)) return it }
        return fresh.copy().also { lastPaint = it }
    }

    /** Like [replay], but hands every [DynamicOp] to [dynamic] instead of running it, when [dynamic] is set. */
    internal fun replay(canvas: PolyCanvas, dynamic: ((DynamicOp) -> Unit)?) {
        // With masks M1 then M2 recorded, saveLayerFade(M2.fade) is called before
        // saveLayerFade(M1.fade), and both happen before any op runs.
        ops.fastForEachReversed { if (it is MaskOp) canvas.renderer.saveLayerFade(it.fade) }
        // The MaskOp entries are also invoked here as ordinary ops during this pass.
        ops.fastForEach { if (dynamic != null && it is DynamicOp) dynamic(it) else it(canvas) }
    }

    override fun save() = polyOp { it.save() }

    override fun restore() = polyOp { it.restore() }

    override fun saveLayer(bounds: Rect, paint: Paint) {
        val p = snap(paint)
        polyOp { it.saveLayer(bounds, p) }
    }

    override fun translate(dx: Float, dy: Float) = polyOp { it.translate(dx, dy) }

    override fun scale(sx: Float, sy: Float) = polyOp { it.scale(sx, sy) }

    override fun rotate(degrees: Float) = polyOp { it.rotate(degrees) }

    override fun skew(sx: Float, sy: Float) = polyOp { it.skew(sx, sy) }

    override fun concat(matrix: Matrix) {
        // The value array is duplicated so later edits to the caller's matrix cannot change the
        // recorded concat.
        val m = Matrix(matrix.values.copyOf())
        polyOp { it.concat(m) }
    }

    override fun clipRect(left: Float, top: Float, right: Float, bottom: Float, clipOp: ClipOp) =
        polyOp { it.clipRect(left, top, right, bottom, clipOp) }

    override fun clipPath(path: Path, clipOp: ClipOp) {
        val p = copyPath(path)
        polyOp { it.clipPath(p, clipOp) }
    }

    override fun drawLine(p1: Offset, p2: Offset, paint: Paint) {
        val pa = snap(paint)
        polyOp { it.drawLine(p1, p2, pa) }
    }

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        // The rect becomes a MaskOp only when masks() is true and fadeMask() is non-null. In that
        // case nothing is drawn for it; otherwise it falls through to a normal drawRect.
        if (paint.masks()) {
            paint.fadeMask()?.let {
                ops.add(MaskOp(it))
                return
            }
        }
        val p = snap(paint)
        polyOp { it.drawRect(left, top, right, bottom, p) }
    }

    override fun drawRoundRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radiusX: Float,
        radiusY: Float,
        paint: Paint,
    ) {
        val p = snap(paint)
        polyOp { it.drawRoundRect(left, top, right, bottom, radiusX, radiusY, p) }
    }

    override fun drawOval(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        val p = snap(paint)
        // keep the primitive `drawOval` when the bounds are roughly square; otherwise draw the oval as a path
        if (abs((right - left) - (bottom - top)) < 0.5f) {
            // For example, bounds of 100 by 100.3 differ by 0.3 and stay a drawOval, while 100 by
            // 60 differ by 40 and are recorded as a path.
            polyOp { it.drawOval(left, top, right, bottom, p) }
        } else {
            val path = ovalPath(left, top, right, bottom)
            polyOp { it.drawPath(path, p) }
        }
    }

    override fun drawCircle(center: Offset, radius: Float, paint: Paint) {
        val p = snap(paint)
        polyOp { it.drawCircle(center, radius, p) }
    }

    override fun drawArc(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        startAngle: Float,
        sweepAngle: Float,
        useCenter: Boolean,
        paint: Paint,
    ) {
        val p = snap(paint)
        // Arcs are always replayed as paths, built once here at record time rather than during
        // replay.
        val path = arcPath(left, top, right, bottom, startAngle, sweepAngle, useCenter)
        polyOp { it.drawPath(path, p) }
    }

    override fun drawPath(path: Path, paint: Paint) {
        val p = snap(paint)
        val copy = copyPath(path)
        polyOp { it.drawPath(copy, p) }
    }

    override fun drawImage(image: ImageBitmap, topLeftOffset: Offset, paint: Paint) {
        val p = snap(paint)
        polyOp { it.drawImage(image, topLeftOffset, p) }
    }

    override fun drawImageRect(
        image: ImageBitmap,
        srcOffset: IntOffset,
        srcSize: IntSize,
        dstOffset: IntOffset,
        dstSize: IntSize,
        paint: Paint,
    ) {
        val p = snap(paint)
        polyOp { it.drawImageRect(image, srcOffset, srcSize, dstOffset, dstSize, p) }
    }

    override fun drawPoints(pointMode: PointMode, points: List<Offset>, paint: Paint) {
        val p = snap(paint)
        // The list is snapshotted so later changes to the caller's list do not reach the replay.
        val pts = points.toList()
        polyOp { it.drawPoints(pointMode, pts, p) }
    }

    override fun drawRawPoints(pointMode: PointMode, points: FloatArray, paint: Paint) {
        val p = snap(paint)
        val pts = points.copyOf()
        polyOp { it.drawRawPoints(pointMode, pts, p) }
    }

    override fun drawVertices(vertices: Vertices, blendMode: BlendMode, paint: Paint) {
        val p = snap(paint)
        polyOp { it.drawVertices(vertices, blendMode, p) }
    }

    /**
     * Z toggles record nothing, so replay never sees them.
     */
    override fun enableZ() {}

    override fun disableZ() {}

    /** Builds a detached copy of [source], keeping its fill type. */
    private fun copyPath(source: Path): Path {
        // The fill type is set before the contours are added. The result is a new PolyComposePath,
        // so later edits to source leave recorded clips and draws unchanged.
        val copy = PolyComposePath()
        copy.fillType = source.fillType
        copy.addPath(source, Offset.Zero)
        return copy
    }
}
