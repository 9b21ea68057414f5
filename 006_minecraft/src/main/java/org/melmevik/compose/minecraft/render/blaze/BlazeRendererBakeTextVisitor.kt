/*
 * Turns the glyphs and effects of one text run into batches grouped by render pipeline and texture
 * view, writing each glyph's vertices into the capture held in `cap`. Every mutable value lives in
 * a `Ref` holder shared with the caller, so the current pipeline, view, capture, bounds and the
 * finished `meshes` list stay visible after the walk. Consecutive items with the same pipeline and
 * view share one batch. The batch still open after the last item stays in the refs.
 */
package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.pipeline.RenderPipeline
import kotlin.jvm.internal.Ref
import net.minecraft.class_11767
import net.minecraft.class_327
import net.minecraft.class_8030
import org.joml.Matrix4f

/** Glyph visitor for `bakeText`. `unknown` flips on any non-text glyph. */
class BakeTextVisitor(
    private val unknown: Ref.BooleanRef,
    private val pipeline: Ref.ObjectRef<RenderPipeline?>,
    private val view: Ref.ObjectRef<Any?>,
    private val pose: Matrix4f,
    private val cap: Ref.ObjectRef<BlazeRenderer.GlyphCapture?>,
    private val meshes: ArrayList<TextBatch>,
    private val bounds: Ref.ObjectRef<IntArray?>,
    private val scissor: class_8030?,
) : class_327.class_11464 {
    override fun method_71797(glyph: class_11767.class_12238) {
        // Any glyph that is not a `class_11767` throws `ClassCastException` here.
        glyph as class_11767
        val p = glyph.method_73400()
        if (!isTextPipeline(p)) {
            unknown.element = true
            // The rejected glyph writes no vertices, but the walk continues.
            return
        }
        // Batch per (pipeline, texture view): close the current batch whenever either changes.
        if (p !== pipeline.element || glyph.comp_4629() !== view.element) {
            // This runs before the refs are reassigned, so the close sees the batch being ended,
            // not the new one.
            BlazeRenderer.bakeTextClose(pipeline, view, cap, meshes, bounds, scissor)
            pipeline.element = p
            view.element = glyph.comp_4629()
        }
        // Vertices go into whichever capture `cap` holds at this moment, which is after any close
        // above.
        glyph.method_73403(pose, cap.element, 0xF000F0, true)
    }

    /**
     * This follows the same steps as `method_71797`, but it needs no cast.
     */
    override fun method_71798(effect: class_11767) {
        val p = effect.method_73400()
        if (!isTextPipeline(p)) {
            unknown.element = true
            return
        }
        // Batch per (pipeline, texture view): close the current batch whenever either changes.
        if (p !== pipeline.element || effect.comp_4629() !== view.element) {
            BlazeRenderer.bakeTextClose(pipeline, view, cap, meshes, bounds, scissor)
            pipeline.element = p
            view.element = effect.comp_4629()
        }
        effect.method_73403(pose, cap.element, 0xF000F0, true)
    }
}
