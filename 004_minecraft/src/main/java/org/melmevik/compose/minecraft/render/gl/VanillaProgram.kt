package org.melmevik.compose.minecraft.render.gl

import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import net.minecraft.class_286
import net.minecraft.class_289
import net.minecraft.class_290
import net.minecraft.class_293
import net.minecraft.class_5944
import net.minecraft.class_757
import net.minecraft.class_8251
import org.joml.Matrix4f
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileCounter

/**
 * Executes captured [GlProgram] batches through Minecraft's own
 * [RenderSystem] and tessellator instead of talking to GL directly.
 *
 * Every batch is drawn as textured, coloured quads in the
 * `class_290.field_1575` (position/texture/colour) vertex format, under an
 * orthographic projection covering the `w` x `h` target. Live segments are
 * drawn in place at their `at` index among the regular batches.
 */
internal object VanillaProgram {
    fun draw(
        batches: List<GlProgram.Batch>,
        w: Int,
        h: Int,
        topDown: Boolean,
        live: List<GlProgram.Segment>,
    ) {
        fun getPositionTexColorShader(): class_5944 = class_757.method_34543()

        RenderSystem.backupProjectionMatrix()
        // With topDown the ortho maps y=0 to the bottom edge and y=h to the top; otherwise it is
        // flipped, e.g. h=600 gives bottom 600 and top 0.
        val bottom = if (topDown) 0f else h.toFloat()
        RenderSystem.setProjectionMatrix(
            Matrix4f().setOrtho(0f, w.toFloat(), bottom, h.toFloat() - bottom, -1f, 1f),
            class_8251.field_43361,
        )
        val mv = RenderSystem.getModelViewStack()
        mv.pushMatrix()
        // Reset to identity so batch coordinates are used as they are; the push lets the caller's
        // matrix come back in the finally block.
        mv.identity()
        RenderSystem.applyModelViewMatrix()
        RenderSystem.disableCull()
        RenderSystem.disableDepthTest()
        RenderSystem.disableScissor()
        RenderSystem.colorMask(true, true, true, true)
        RenderSystem.enableBlend()
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
        RenderSystem.setShader(::getPositionTexColorShader)
        try {
            var segIdx = 0
            var i = 0
            // Walks one past the last batch so segments placed at the end are drawn too;
            // several segments at the same index are all drawn before that batch.
            while (i <= batches.size) {
                // Segments are matched strictly in list order, so they must be sorted by at; one
                // whose at was already passed or exceeds batches.size holds back every segment
                // after it.
                if (segIdx < live.size && live[segIdx].at == i) {
                    for (b in live[segIdx++].batches) drawBatch(b)
                    continue
                }
                if (i == batches.size) break
                drawBatch(batches[i])
                i++
            }
        } finally {
            // Runs even if a batch throws, so blend, depth, cull and both matrices are restored.
            RenderSystem.defaultBlendFunc()
            RenderSystem.disableBlend()
            RenderSystem.enableDepthTest()
            RenderSystem.enableCull()
            mv.popMatrix()
            RenderSystem.applyModelViewMatrix()
            RenderSystem.restoreProjectionMatrix()
        }
    }

    private fun drawBatch(b: GlProgram.Batch) {
        val vc = b.colors.size
        // An empty batch returns before any blend or texture state is changed.
        if (vc == 0) return

        if (FrameProfiler.enabled) {
            FrameProfiler.count(ProfileCounter.Batches, 1L)
            FrameProfiler.count(ProfileCounter.Vertices, vc.toLong())
        }

        // The source blend factor depends on whether this batch's texture is
        // premultiplied, so the blend function is set for every batch.
        val srcC = if (b.premultiplied) GlStateManager.class_4535.ONE else GlStateManager.class_4535.SRC_ALPHA
        RenderSystem.blendFuncSeparate(
            srcC, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA,
            GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA,
        )

        RenderSystem.setShaderTexture(0, GlTextures.id(b.texture))

        val buf = class_289.method_1348().method_60827(
            class_293.class_5596.field_27382,
            class_290.field_1575,
        )
        for (i in 0 until b.colors.size) {
            // verts holds four floats per vertex (x, y, u, v), so vertex 2 reads verts[8..11]; the
            // vertex count comes from colors.
            val o = i * 4
            buf.method_22912(b.verts[o], b.verts[o + 1], 0f)
                .method_22913(b.verts[o + 2], b.verts[o + 3])
                .method_39415(b.colors[i])
        }
        class_286.method_43433(buf.method_60800())
    }
}
