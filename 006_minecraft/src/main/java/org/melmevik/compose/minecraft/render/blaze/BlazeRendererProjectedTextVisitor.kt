package org.melmevik.compose.minecraft.render.blaze

import net.minecraft.class_10799
import net.minecraft.class_11767
import net.minecraft.class_327
import org.joml.Matrix4f

/**
 * [class_327.class_11464] that re-emits the glyphs of one text layer through the
 * renderer's quad builder, using the captured vertices and either their captured
 * colors or a single flat color.
 */
class ProjectedTextVisitor(
    private val cap: BlazeRenderer.GlyphCapture,
    private val pose: Matrix4f,
    private val renderer: BlazeRenderer,
    private val flat: Boolean,
    private val color: Int,
) : class_327.class_11464 {
    override fun method_71797(glyph: class_11767.class_12238) {
        glyph as class_11767
        // Glyphs on any other pipeline are dropped silently; nothing records the skip.
        if (glyph.method_73400() !== class_10799.field_61741) return // text pipeline only
        // cap is reused for every glyph; resetting the count discards the previous glyph's
        // vertices.
        cap.n = 0
        glyph.method_73403(pose, cap, 0xF000F0, true)
        // A glyph that wrote no vertices starts no batch.
        if (cap.n == 0) return
        renderer.begin(glyph.comp_4629(), shadow = false, projecting = true)
        val v = cap.verts
        // Per-vertex color unless a single flat color override is requested; only whole quads are emitted.
        val n = cap.n - cap.n % 4
        for (i in 0 until n) {
            renderer.vertexPx(v[i * 4], v[i * 4 + 1], v[i * 4 + 2], v[i * 4 + 3], if (flat) color else cap.colors[i])
        }
    }

    override fun method_71798(effect: class_11767) {
        if (effect.method_73400() !== class_10799.field_61741) return
        cap.n = 0
        effect.method_73403(pose, cap, 0xF000F0, true)
        if (cap.n == 0) return
        renderer.begin(effect.comp_4629(), shadow = false, projecting = true)
        val v = cap.verts
        // Per-vertex color unless a single flat color override is requested; only whole quads are emitted.
        val n = cap.n - cap.n % 4
        for (i in 0 until n) {
            renderer.vertexPx(v[i * 4], v[i * 4 + 1], v[i * 4 + 2], v[i * 4 + 3], if (flat) color else cap.colors[i])
        }
    }
}
