package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.textures.GpuTextureView
import kotlin.jvm.internal.Ref
import net.minecraft.class_327
import net.minecraft.class_382
import net.minecraft.class_4588
import net.minecraft.class_8030
import net.minecraft.class_9801
import org.joml.Matrix4f

/** Glyph visitor that bakes text quads: glyphs on a text pipeline are drawn into the current capture,
 *  which is closed through bakeTextClose whenever the pipeline or texture view changes; a glyph on any
 *  other pipeline marks the run as unknown. */
class BakeTextVisitor(
    private val unknown: Ref.BooleanRef,
    private val pipeline: Ref.ObjectRef<RenderPipeline?>,
    private val view: Ref.ObjectRef<GpuTextureView?>,
    private val pose: Matrix4f,
    private val cap: Ref.ObjectRef<class_4588>,
    private val meshes: ArrayList<class_9801>,
    private val bounds: Ref.ObjectRef<class_8030?>,
    private val scissor: class_8030?,
) : class_327.class_11464 {
    override fun method_71797(glyph: class_382.class_10364) {
        val sourceGlyph = glyph.comp_3316()
        val renderable = TextRenderable(sourceGlyph, BakeTextGlyphRender(glyph))
        // The non-null assertion throws if the renderable reports no gui pipeline.
        val p = renderable.guiPipeline()!!
        // A glyph off the text pipelines sets unknown and draws nothing; the open capture and the
        // current pipeline stay as they are.
        if (!isTextPipeline(p)) {
            unknown.element = true
            return
        }
        // Identity comparison: a change of pipeline or texture view closes the capture first, so
        // each baked mesh holds one pipeline and one view.
        if (p !== pipeline.element || renderable.textureView() !== view.element) {
            // Close runs before the refs are updated, so it receives the previous pipeline and
            // view.
            BlazeRenderer.bakeTextClose(pipeline, view, cap, meshes, bounds, scissor)
            pipeline.element = p; view.element = renderable.textureView()
        }
        // 15728880: full-bright packed light
        renderable.render(pose, cap.element, 15728880, true)
    }

    override fun method_71798(glyph: class_382, effect: class_382.class_328) {
        val renderable = TextRenderable(glyph, BakeTextEffectRender(glyph, effect))
        val p = renderable.guiPipeline()!!
        if (!isTextPipeline(p)) {
            unknown.element = true
            return
        }
        if (p !== pipeline.element || renderable.textureView() !== view.element) {
            BlazeRenderer.bakeTextClose(pipeline, view, cap, meshes, bounds, scissor)
            pipeline.element = p; view.element = renderable.textureView()
        }
        renderable.render(pose, cap.element, 15728880, true)
    }
}
