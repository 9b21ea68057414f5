package org.melmevik.compose.minecraft.render.blaze

import net.minecraft.class_10799
import net.minecraft.class_327
import net.minecraft.class_382
import org.joml.Matrix4f

/** Glyph visitor for projected text: each glyph's quads are captured and emitted right away against the
 *  glyph's own texture view, colored either with the flat color or with the captured per-vertex colors. */
class ProjectedTextVisitor(
    private val cap: BlazeRenderer.GlyphCapture,
    private val pose: Matrix4f,
    private val blazeRenderer: BlazeRenderer,
    private val flat: Boolean,
    private val color: Int,
) : class_327.class_11464 {
    override fun method_71797(glyph: class_382.class_10364) {
        val sourceGlyph = glyph.comp_3316()
        val renderable = TextRenderable(sourceGlyph, ProjectedTextGlyphRender(glyph))
        // only glyphs on the field_56818 pipeline are drawn, all others are skipped
        if (renderable.guiPipeline() !== class_10799.field_56818) return
        // The capture is shared across glyphs, so the count is reset to hold only this glyph's
        // vertices.
        cap.n = 0
        // 15728880: full-bright packed light
        renderable.render(pose, cap, 15728880, true); val n = cap.n
        // Nothing captured: return before begin so no batch is started.
        if (n == 0) return
        // With no texture view the captured quads are dropped.
        blazeRenderer.begin(renderable.textureView() ?: return, false, true)
        // For example, n = 10 emits vertices 0 to 7 and drops the two of an unfinished quad.
        val v = cap.verts
        // whole quads only, four floats per captured vertex
        for (k in 0 until (n - n % 4)) blazeRenderer.vertexPx(v[k * 4], v[k * 4 + 1], v[k * 4 + 2], v[k * 4 + 3], if (flat) color else cap.colors[k])
    }

    // glyph effects take the same path as glyphs
    override fun method_71798(glyph: class_382, effect: class_382.class_328) {
        val renderable = TextRenderable(glyph, ProjectedTextEffectRender(glyph, effect))
        if (renderable.guiPipeline() !== class_10799.field_56818) return
        cap.n = 0
        renderable.render(pose, cap, 15728880, true); val n = cap.n
        if (n == 0) return
        blazeRenderer.begin(renderable.textureView() ?: return, false, true)
        val v = cap.verts
        for (k in 0 until (n - n % 4)) blazeRenderer.vertexPx(v[k * 4], v[k * 4 + 1], v[k * 4 + 2], v[k * 4 + 3], if (flat) color else cap.colors[k])
    }
}
