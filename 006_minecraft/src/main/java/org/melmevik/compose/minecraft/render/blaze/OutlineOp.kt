/*
 * Draws one outline's prepared composite onto the GUI. Each invoke asks the outline to prepare its
 * render target and draws nothing until both the target and its colour view exist. The composite
 * mesh is rebuilt only when the view or target size changes, and is cached in fields until then.
 * shifted yields a translated copy whose cache starts empty.
 */
package org.melmevik.compose.minecraft.render.blaze

import net.minecraft.class_276
import net.minecraft.class_332
import net.minecraft.class_8030
import com.mojang.blaze3d.textures.GpuTextureView

// Draws the prepared composite of one outline. `animated` marks outlines of obfuscated text.
internal class OutlineOp(
    private val outline: McOutlines.Outline,
    private val pose: org.joml.Matrix3x2f,
    private val x0: Float,
    private val y0: Float,
    private val color: Int,
    val bounds: class_8030,
    private val scissor: class_8030?,
) : (class_332) -> Unit {
    val animated: Boolean get() = outline.obfuscated

    /**
     * The copy's pose applies a (-dx, -dy) translation after the original pose, while bounds and
     * scissor go through shifted(dx, dy).
     */
    fun shifted(dx: Int, dy: Int) = OutlineOp(
        outline,
        org.joml.Matrix3x2f().translation(-dx.toFloat(), -dy.toFloat()).mul(pose),
        x0,
        y0,
        color,
        bounds.shifted(dx, dy),
        scissor?.shifted(dx, dy),
    )

    // Mesh cached for the current composite's view + size (pose/color/bounds/scissor are fixed for the op's lifetime)
    private var mesh: BlazeRenderer.Mesh? = null
    private var meshView: GpuTextureView? = null
    private var meshW = 0
    private var meshH = 0

    override fun invoke(g: class_332) {
        val rt: class_276 = outline.prepare() ?: return // not ready yet
        val view = rt.method_71639() ?: return // no colour view
        var mesh = mesh
        // Rebuild if the view differs or either size field changed, e.g. a target going from 64 to
        // 80 wide no longer matches meshW.
        if (mesh == null || view != meshView || rt.field_1482 != meshW || rt.field_1481 != meshH) {
            mesh = compositeMesh(
                view,
                rt,
                pose,
                x0,
                y0,
                x0 + outline.w,
                y0 + outline.h,
                outline.w,
                outline.h,
                color,
                bounds,
                scissor,
            )
            // Cache key and mesh are stored together so the next invoke compares against the mesh
            // actually built.
            this.mesh = mesh
            meshView = view
            meshW = rt.field_1482
            meshH = rt.field_1481
        }
        g.field_59826.method_70919(mesh)
    }
}
