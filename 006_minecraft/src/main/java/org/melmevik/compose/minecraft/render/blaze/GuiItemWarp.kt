package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.vertex.VertexConsumer
import kotlin.math.abs
import org.joml.Matrix3x2fc
import org.joml.Vector2f

/**
 * Draws an item quad as a [STEPS] x [STEPS] grid of sub-quads whose corners go through a projective warp,
 * so the per-cell interpolation approximates the perspective mapping.
 */
internal object GuiItemWarp {
    /** Grid cells per side. */
    private const val STEPS = 4

    /** [GuiItemTint.warp] coefficients for mapping the 16 x 16 item square onto [quad], or null when degenerate. */
    fun squareToQuad(quad: FloatArray): FloatArray? {
        // Heckbert's closed-form square-to-quad mapping.
        val x0 = quad[0];
        val y0 = quad[1]
        val x1 = quad[2];
        val y1 = quad[3]
        val x2 = quad[4];
        val y2 = quad[5]
        val x3 = quad[6];
        val y3 = quad[7]
        val dx1 = x1 - x2;
        val dx2 = x3 - x2;
        val szx = x0 - x1 + x2 - x3
        val dy1 = y1 - y2;
        val dy2 = y3 - y2;
        val szy = y0 - y1 + y2 - y3
        // A zero determinant means the quad's edge vectors are parallel and there is no mapping to
        // give.
        val den = dx1 * dy2 - dx2 * dy1
        if (den == 0f || abs(den) > Float.MAX_VALUE) return null
        val g = (szx * dy2 - dx2 * szy) / den
        val h = (dx1 * szy - szx * dy1) / den
        val w = FloatArray(8)
        // the linear terms are scaled from the unit square to the 16-pixel item square
        w[0] = (x1 - x0 + g * x1) / 16f;
        w[1] = (x3 - x0 + h * x3) / 16f;
        w[2] = x0
        w[3] = (y1 - y0 + g * y1) / 16f;
        w[4] = (y3 - y0 + h * y3) / 16f;
        w[5] = y0
        w[6] = g / 16f;
        w[7] = h / 16f
        // Overflow in any coefficient rejects the whole warp.
        return if (w.all { abs(it) <= Float.MAX_VALUE }) w else null
    }

    /** Emits the warped grid as quads, with UVs interpolated linearly across the texture region. */
    @JvmStatic
    fun build(
        consumer: VertexConsumer, pose: Matrix3x2fc, warp: FloatArray,
        x0: Int, y0: Int, x1: Int, y1: Int,
        u0: Float, u1: Float, v0: Float, v1: Float,
        color: Int, z: Float,
    ) {
        // Each cell emits four corners in the same winding, giving 16 quads and 64 vertices.
        for (j in 0..<STEPS) for (i in 0..<STEPS) {
            vertex(consumer, pose, warp, x0, y0, x1, y1, u0, u1, v0, v1, color, z, i, j)
            vertex(consumer, pose, warp, x0, y0, x1, y1, u0, u1, v0, v1, color, z, i, j + 1)
            vertex(consumer, pose, warp, x0, y0, x1, y1, u0, u1, v0, v1, color, z, i + 1, j + 1)
            vertex(consumer, pose, warp, x0, y0, x1, y1, u0, u1, v0, v1, color, z, i + 1, j)
        }
    }

    /**
     * Shared scratch vector, so build must only run on one thread at a time.
     */
    private val point = Vector2f()

    private fun vertex(
        consumer: VertexConsumer, pose: Matrix3x2fc, w: FloatArray,
        x0: Int, y0: Int, x1: Int, y1: Int,
        u0: Float, u1: Float, v0: Float, v1: Float,
        color: Int, z: Float, i: Int, j: Int,
    ) {
        val fx = i.toFloat() / STEPS;
        val fy = j.toFloat() / STEPS
        val lx = x0 + (x1 - x0) * fx;
        val ly = y0 + (y1 - y0) * fy // pixel space: where the blit draws to
        // The clamp pins vertices that lie past the vanishing line instead of mirroring them to
        // the other side.
        val q = (w[6] * lx + w[7] * ly + 1f).coerceAtLeast(.001f) // kept positive and away from zero
        pose.transformPosition((w[0] * lx + w[1] * ly + w[2]) / q, (w[3] * lx + w[4] * ly + w[5]) / q, point)
        consumer.addVertex(point.x, point.y, z).setUv(u0 + (u1 - u0) * fx, v0 + (v1 - v0) * fy).setColor(color)
    }
}
