/*
 * Bakes each text glyph into the vertex consumer held in capRef, grouping consecutive glyphs that
 * share a render pipeline and texture view. All state lives in Ref holders shared with the caller,
 * who reads the current pipeline, view, cap, bounds and unknown flag after visiting.
 */
package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.vertex.VertexConsumer
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import com.mojang.renderpearl.api.textures.GpuTextureView

import kotlin.jvm.internal.Ref

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.font.TextRenderable
import net.minecraft.client.gui.navigation.ScreenRectangle

import org.joml.Matrix4f

internal class BakeTextGlyphVisitor(
    private val unknownRef: Ref.BooleanRef,
    private val pipelineRef: Ref.ObjectRef<RenderPipeline?>,
    private val viewRef: Ref.ObjectRef<GpuTextureView?>,
    private val pose: Matrix4f,
    private val capRef: Ref.ObjectRef<BlazeGuiBuffer.Cap?>,
    private val meshes: ArrayList<BlazeGuiBuffer.Mesh>,
    private val boundsRef: Ref.ObjectRef<ScreenRectangle?>,
    private val scissor: ScreenRectangle
) : Font.GlyphVisitor {
    override fun acceptRenderable(renderable: TextRenderable) {
        val pipeline = renderable.guiPipeline()
        // A pipeline that fails isTextPipeline is not rendered; it only sets unknownRef for the
        // caller to check.
        if (!isTextPipeline(pipeline)) {
            unknownRef.element = true
            return
        }
        // Compared by identity, and bakeTextClose runs before the refs are updated so it still
        // sees the old pipeline and view.
        if (pipeline !== pipelineRef.element || renderable.textureView() !== viewRef.element) {
            bakeTextClose(pipelineRef, viewRef, capRef, meshes, boundsRef, scissor)
            pipelineRef.element = pipeline
            viewRef.element = renderable.textureView()
        }
        // full-bright packed light
        renderable.render(pose, capRef.element as VertexConsumer, 15728880, true)
    }
}
