/*
 * Replays GUI_TEXT glyphs into the renderer: each glyph renders into the capture, then its
 * captured vertices are sent after begin.
 */
package org.melmevik.compose.minecraft.render.blaze

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.font.TextRenderable
import net.minecraft.client.renderer.RenderPipelines

import org.joml.Matrix4f

internal class ProjectedTextGlyphVisitor(
    private val capture: BlazeRenderer.GlyphCapture,
    private val pose: Matrix4f,
    private val renderer: BlazeRenderer,
    private val flat: Boolean,
    private val color: Int
) : Font.GlyphVisitor {
    override fun acceptRenderable(renderable: TextRenderable) {
        if (renderable.guiPipeline() !== RenderPipelines.GUI_TEXT) return
        // Reset per glyph, so the count covers only this glyph; an empty capture returns before
        // begin.
        capture.n = 0
        // full-bright packed light
        renderable.render(pose, capture, 15728880, true)
        if (capture.n == 0) return
        val view = renderable.textureView()
        renderer.begin(view, false, true)
        val v = capture.verts
        // Truncates to whole quads; with n = 10, vertices 0 to 7 are sent.
        val quads = capture.n - (capture.n % 4)
        var i = 0
        while (i < quads) {
            renderer.vertexPx(
                v[i * 4], v[i * 4 + 1], v[i * 4 + 2], v[i * 4 + 3],
                if (flat) color else capture.colors[i]
            )
            i++
        }
    }
}
