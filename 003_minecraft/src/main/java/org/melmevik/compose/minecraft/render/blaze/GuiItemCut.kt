package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.pipeline.RenderPipeline
import kotlin.jvm.JvmField
import net.minecraft.class_4588
import org.joml.Matrix3x2f
import org.melmevik.compose.minecraft.render.ColorMath

/**
 * Captured GUI item geometry: per vertex a position and an item-relative texture coordinate (4 floats), plus a color, drawn through [pose].
 * [faded], [shifted] and [moved] derive new cuts without touching the captured geometry.
 */
public class GuiItemCut(
    @JvmField public val pipeline: RenderPipeline,
    private val pose: Matrix3x2f,
    private val verts: FloatArray,
    private val colors: IntArray,
) {
    /**
     * Only the colors are rebuilt; pose and verts are passed on as the same instances.
     */
    public fun faded(alpha: Float): GuiItemCut = GuiItemCut(pipeline, pose, verts, IntArray(colors.size) { ColorMath.fadeColor(colors[it], alpha, true) })

    /**
     * The translation is applied after pose, so the geometry moves by (-dx, -dy).
     */
    public fun shifted(dx: Int, dy: Int): GuiItemCut = GuiItemCut(pipeline, Matrix3x2f().translation(-dx.toFloat(), -dy.toFloat()).mul(pose), verts, colors)

    public fun moved(gx: Float, gy: Float): GuiItemCut = GuiItemCut(pipeline, Matrix3x2f().translation(gx, gy).mul(pose), verts, colors)

    /** Emits one vertex per color, mapping the item-relative coordinates onto the [u0, u1] x [v0, v1] rect spanning [x0, y0]-[x1, y1]. */
    public fun build(consumer: class_4588, x0: Int, y0: Int, x1: Int, y1: Int, u0: Float, u1: Float, v0: Float, v1: Float, itemX: Int, itemY: Int, z: Float) {
        // When x1 equals x0 or y1 equals y0, this float division yields an infinite or NaN scale.
        val su = (u1 - u0) / (x1 - x0)
        val sv = (v1 - v0) / (y1 - y0)
        val ox = itemX - x0
        val oy = itemY - y0
        for (i in colors.indices) {
            val o = i * 4
            consumer.method_70815(pose, verts[o], verts[o + 1], z)
                .method_22913(u0 + (ox + 16f * verts[o + 2]) * su, v0 + (oy + 16f * verts[o + 3]) * sv)
                .method_39415(colors[i])
        }
    }
}
