package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.vertex.VertexConsumer
import com.mojang.renderpearl.api.pipeline.RenderPipeline

import kotlin.jvm.JvmField

import org.joml.Matrix3x2f
import org.joml.Matrix3x2fc
import org.melmevik.compose.minecraft.render.ColorMath

/**
 * One baked item layer with its placement: 4 floats per vertex as
 * (x, y, u, v), with u and v relative to the item, one tint color per vertex,
 * and a 2D pose. No GPU handles, so dropping one is free.
 */
class GuiItemCut(
    @JvmField val pipeline: RenderPipeline,
    private val pose: Matrix3x2f,
    private val verts: FloatArray,
    private val colors: IntArray,
) {
    /** This layer at [alpha]: same verts and pose, every tint faded. */
    fun faded(alpha: Float): GuiItemCut = GuiItemCut(pipeline, pose, verts, IntArray(colors.size) { ColorMath.fadeColor(colors[it], alpha, true) })

    /** This layer with (-[dx], -[dy]) applied after its pose. */
    fun shifted(dx: Int, dy: Int): GuiItemCut = GuiItemCut(pipeline, Matrix3x2f().translation(-dx.toFloat(), -dy.toFloat()).mul(pose), verts, colors)

    /** This layer with its placement moved by a float gui-space offset. */
    fun moved(gx: Float, gy: Float): GuiItemCut = GuiItemCut(pipeline, Matrix3x2f().translation(gx, gy).mul(pose), verts, colors)

    /**
     * Emit this layer's vertices through [consumer]. The uv region
     * [u0]..[u1] x [v0]..[v1] spans the rectangle ([x0], [y0])-([x1], [y1]);
     * each vertex's item-relative uv is mapped into it for an item drawn at
     * ([itemX], [itemY]). [z] is unused.
     */
    fun build(
        consumer: VertexConsumer,
        x0: Int, y0: Int, x1: Int, y1: Int,
        u0: Float, u1: Float, v0: Float, v1: Float,
        itemX: Int, itemY: Int, z: Float,
    ) {
        // uv per pixel, e.g. u0 0, u1 1, x0 0 and x1 32 give 1/32. Needs x1 != x0 and y1 != y0.
        val su = (u1 - u0) / (x1 - x0)
        val sv = (v1 - v0) / (y1 - y0)
        val ox = itemX - x0
        val oy = itemY - y0
        for (i in colors.indices) {
            val o = i * 4
            // Item-relative uv times 16 gives pixels inside the item, and ox shifts that into the
            // rectangle. With itemX 16 and u 1 this gives (16 + 16) / 32 = 1. colors.size sets the
            // vertex count, so verts must hold four times as many floats.
            consumer.addVertexWith2DPose(pose as Matrix3x2fc, verts[o], verts[o + 1])
                .setUv(u0 + (ox + ITEM_SIZE * verts[o + 2]) * su, v0 + (oy + ITEM_SIZE * verts[o + 3]) * sv)
                .setColor(colors[i])
        }
    }

    companion object {
        /** An item's extent in gui px. */
        private const val ITEM_SIZE = 16f
    }
}
