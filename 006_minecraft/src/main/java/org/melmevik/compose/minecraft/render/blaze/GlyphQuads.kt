/*
 * Caches, per character code, how one character renders on its own, then uses that cache to bake
 * whole lines of text into meshes with one quad per glyph and an optional offset shadow quad. The
 * cache fills lazily: bake asks glyph, which calls probe to render the character alone and capture
 * its vertices. If any character in the line cannot be reproduced as a plain quad, bake returns
 * null. The cache is cleared on resource reload, when a different font object arrives, and when a
 * cached texture view is found closed.
 */
package org.melmevik.compose.minecraft.render.blaze

import net.minecraft.class_11767
import net.minecraft.class_2583
import net.minecraft.class_327
import net.minecraft.class_5481
import net.minecraft.class_8030
import net.minecraft.class_9848
import org.joml.Matrix3x2f
import org.joml.Matrix4f
import org.melmevik.compose.minecraft.platform.HostEvents
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Per-character glyph cache that bakes text lines into meshes.
 */
internal object GlyphQuads {

    /**
     * Marker for characters that probe could not reduce to one shadow quad plus one main quad;
     * bake compares against it by identity.
     */
    private val UNSUPPORTED = Glyph(0f, null, null, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)

    /**
     * Indexed by character code; bake rejects codes at or above the array size before any lookup.
     */
    private val glyphs = arrayOfNulls<Glyph>(0x590)
    private var font: class_327? = null

    init {
        HostEvents.onResourcesReloaded { glyphs.fill(null) }
    }

    /**
     * Failed probes are cached as UNSUPPORTED too, so each character is probed at most once per
     * cache fill.
     */
    private fun glyph(font: class_327, c: Char): Glyph =
        glyphs[c.code] ?: probe(font, c).also { glyphs[c.code] = it }

    /**
     * Render [c] alone and describe what it came out as.
     */
    private fun probe(font: class_327, c: Char): Glyph {
        val text = c.toString()
        val advance = font.method_27527().method_27482(text)

        var render: class_11767? = null
        var rendered = 0
        val prepared = font.method_71795(
            class_5481.method_30747(text, class_2583.field_24360),
            0f, 0f, -1, true, false, 0
        )
        prepared.method_71801(object : class_327.class_11464 {
            override fun method_71797(r: class_11767.class_12238) { render = r; rendered++ }
            override fun method_71798(r: class_11767) { render = r; rendered++ }
        })
        // When no render callback fires, the character draws nothing, so only its advance is kept
        // and the pipeline stays null; bake skips such glyphs when placing quads.
        val r = render ?: return if (rendered == 0) Glyph(advance, null, null, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f) else UNSUPPORTED
        // More than one render piece, or a pipeline that is not a text pipeline, cannot be
        // replayed as a single quad.
        if (rendered != 1 || !isTextPipeline(r.method_73400())) return UNSUPPORTED

        val cap = BlazeRenderer.GlyphCapture()
        r.method_73403(Matrix4f(), cap, 0xF000F0, true)
        // Eight captured vertices are required, matching the two four-vertex quads compared below.
        if (cap.n != 8) return UNSUPPORTED

        val v = cap.verts
        // Each vertex takes four floats: x, y, u, v. Vertices 4, 5 and 6 are the main quad's
        // top-left, bottom-left and bottom-right corners, so vertex 4's x starts at float 16.
        val left = v[4 * 4]; val up = v[4 * 4 + 1]
        val down = v[5 * 4 + 1]
        val right = v[6 * 4]
        val u0 = v[4 * 4 + 2]; val v0 = v[4 * 4 + 3]
        val u1 = v[6 * 4 + 2]; val v1 = v[5 * 4 + 3]

        // The capture must be exactly the shadow quad (offset by one) followed by the main quad.
        val main = floatArrayOf(
            left, up, u0, v0, left, down, u0, v1,
            right, down, u1, v1, right, up, u1, v0
        )
        val shadow = floatArrayOf(
            left + 1f, up + 1f, u0, v0, left + 1f, down + 1f, u0, v1,
            right + 1f, down + 1f, u1, v1, right + 1f, up + 1f, u1, v0
        )
        // Floats 0 to 15 must equal the shadow quad and floats 16 to 31 the main quad; any other
        // layout is rejected.
        for (i in main.indices) {
            if (v[i] != shadow[i] || v[16 + i] != main[i]) return UNSUPPORTED
        }
        return Glyph(advance, r.method_73400(), r.comp_4629(), left, right, up, down, u0, u1, v0, v1)
    }

    fun bake(
        font: class_327, line: String, m: Matrix3x2f, color: Int, shadow: Boolean, scissor: class_8030?, keep: Boolean = true,
    ): List<BlazeRenderer.Mesh>? {
        // Cached glyphs belong to one font instance, compared by identity.
        if (this.font !== font) { glyphs.fill(null); this.font = font }

        for (i in line.indices) {
            if (line[i].code >= 0x590) return null
            val g = glyph(font, line[i])
            if (g === UNSUPPORTED) return null
            // A closed texture view means the cached entries are stale, so the whole cache is
            // dropped and this call gives up.
            if (g.view?.isClosed() == true) { glyphs.fill(null); return null }
        }

        val shadowColor = class_9848.method_61321(color, 0.25f)
        // The shadow quad sits one unit right and down, which widens the bounds by one when
        // shadows are drawn.
        val eh = if (shadow) 1f else 0f

        // Bounds cover only glyphs that draw, but every glyph advances x. For example, two glyphs
        // with advance 6, left 0 and right 5, drawn with a shadow, give l = 0 and r = 6 + 5 + 1 =
        // 12.
        var l = Float.MAX_VALUE; var u = Float.MAX_VALUE
        var r = -Float.MAX_VALUE; var d = -Float.MAX_VALUE
        var x = 0f
        for (i in line.indices) {
            val g = glyphs[line[i].code]!!
            if (g.pipeline != null) {
                l = min(l, x + g.left); u = min(u, 0f + g.up)
                r = max(r, x + g.right + eh); d = max(d, 0f + g.down + eh)
            }
            x += g.advance
        }
        // The bounds stay inverted when no glyph drew anything.
        if (l >= r || u >= d) return emptyList()
        // Bounds are snapped outward to whole units, transformed by m, and clipped to the scissor;
        // an empty intersection yields no meshes.
        val bounds = class_8030(floor(l).toInt(), floor(u).toInt(), ceil(r).toInt() - floor(l).toInt(), ceil(d).toInt() - floor(u).toInt())
            .method_71523(m)
            .let { if (scissor == null) it else scissor.method_49701(it) ?: return emptyList() }
        val pose = Matrix4f().mul(m)

        val meshes = ArrayList<BlazeRenderer.Mesh>(1)
        var pipeline: com.mojang.blaze3d.pipeline.RenderPipeline? = null
        var view: com.mojang.blaze3d.textures.GpuTextureView? = null
        var cap = BlazeRenderer.GlyphCapture()
        // Flushes the current run into a mesh only if it captured vertices. Every mesh shares the
        // same bounds.
        fun close() {
            val p = pipeline ?: return; val v = view ?: return
            if (cap.n == 0) return
            meshes.add(cap.mesh(p, v, bounds, keep, scissor))
            cap = BlazeRenderer.GlyphCapture()
        }

        x = 0f
        for (i in line.indices) {
            val g = glyphs[line[i].code]!!
            val p = g.pipeline
            if (p != null) {
                // A change of pipeline or texture view ends the current mesh, so consecutive
                // glyphs sharing both go into one mesh.
                if (p !== pipeline || g.view !== view) { close(); pipeline = p; view = g.view }
                // The shadow quad is emitted before the main quad, the same order probe verified.
                if (shadow) quad(cap, pose, x + 1f, 1f, g, shadowColor)
                quad(cap, pose, x, 0f, g, color)
            }
            x += g.advance
        }
        close()
        return meshes
    }

    private fun quad(cap: BlazeRenderer.GlyphCapture, pose: Matrix4f, x: Float, y: Float, g: Glyph, color: Int) {
        val l = x + g.left; val r = x + g.right
        val u = y + g.up; val d = y + g.down
        // Corners go top-left, bottom-left, bottom-right, top-right, the same order as the
        // captured quads.
        cap.method_22918(pose, l, u, 0f).method_39415(color).method_22913(g.u0, g.v0)
        cap.method_22918(pose, l, d, 0f).method_39415(color).method_22913(g.u0, g.v1)
        cap.method_22918(pose, r, d, 0f).method_39415(color).method_22913(g.u1, g.v1)
        cap.method_22918(pose, r, u, 0f).method_39415(color).method_22913(g.u1, g.v0)
    }

    /**
     * Geometry is relative to a pen at the origin, with u and v taken from the main quad's
     * corners.
     */
    private class Glyph(
        val advance: Float,
        val pipeline: com.mojang.blaze3d.pipeline.RenderPipeline?,
        val view: com.mojang.blaze3d.textures.GpuTextureView?,
        val left: Float,
        val right: Float,
        val up: Float,
        val down: Float,
        val u0: Float,
        val u1: Float,
        val v0: Float,
        val v1: Float,
    )
}
