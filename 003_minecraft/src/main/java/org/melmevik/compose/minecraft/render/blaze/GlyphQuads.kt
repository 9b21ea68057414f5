package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.textures.GpuTextureView
import kotlin.math.ceil
import kotlin.math.floor
import net.minecraft.class_2583
import net.minecraft.class_327
import net.minecraft.class_382
import net.minecraft.class_5481
import net.minecraft.class_8030
import net.minecraft.class_9848
import org.joml.Matrix3x2f
import org.joml.Matrix4f
import org.melmevik.compose.minecraft.platform.HostEvents

/**
 * Bakes text lines into glyph meshes directly, for characters below U+0590 whose vanilla rendering is a single plain textured quad.
 * Per-character results are cached; anything else is declined so the caller can fall back to vanilla rendering.
 */
internal object GlyphQuads {

    // Marks a character that was probed and declined, so each one is probed once.
    private val UNSUPPORTED = Glyph(0f, null, null, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
    /**
     * Cache indexed by char code; it covers exactly the chars below U+0590 that bake accepts.
     */
    private val glyphs = arrayOfNulls<Glyph>(0x590)
    // Font the cached glyphs were probed against; a different instance clears the cache.
    private var font: class_327? = null

    init {
        // Cached UVs may be stale after a resource reload, so the whole cache is flushed.
        HostEvents.onResourcesReloaded {
            glyphs.fill(null)
        }
    }

    private fun glyph(font: class_327, c: Char): Glyph =
        glyphs[c.code] ?: probe(font, c).also { glyphs[c.code] = it }

    /** Resolves one character by preparing it as text and capturing what its renderable emits. */
    private fun probe(font: class_327, c: Char): Glyph {
        val str = c.toString()
        val advance = font.method_27527().method_27482(str)
        val prepared = font.method_71795(
            class_5481.method_30747(str, class_2583.field_24360),
            0f,
            0f,
            -1,
            true,
            0,
        )
        var found: TextRenderable? = null
        var count = 0
        prepared.method_71801(
            object : class_327.class_11464 {
                override fun method_71797(glyph: class_382.class_10364) {
                    found = TextRenderable(glyph.comp_3316()) { pose, consumer, light, gui ->
                        glyph.comp_3316().method_65025(glyph, pose, consumer, light, gui)
                    }
                    count++
                }

                override fun method_71798(glyph: class_382, effect: class_382.class_328) {
                    found = TextRenderable(glyph) { pose, consumer, light, gui ->
                        glyph.method_22944(effect, pose, consumer, light, gui)
                    }
                    count++
                }
            },
        )
        // A character that emits nothing keeps only its advance. Its null pipeline makes both
        // passes in bake skip drawing it while still moving the pen.
        val r = found ?: return if (count == 0) Glyph(advance, null, null, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f) else UNSUPPORTED
        if (count != 1 || !isTextPipeline(r.guiPipeline())) return UNSUPPORTED
        // Render the glyph at full-bright light into a capture to read back its quad corners and UVs.
        val cap = BlazeRenderer.GlyphCapture()
        r.render(Matrix4f(), cap, 15728880, true)
        // With shadow enabled, a plain glyph emits 8 vertices: the shadow quad, then the main
        // quad.
        if (cap.n != 8) return UNSUPPORTED
        val v = cap.verts
        // Each captured vertex is 4 floats (x, y, u, v), so vertex k sits at v[4k..4k+3]. The main
        // quad starts at index 16: left, top and u0/v0 come from its first vertex, bottom and v1
        // from its second, right and u1 from its third.
        val l = v[16]
        val up = v[17]
        val rt = v[24]
        val down = v[21]
        val u0 = v[18]
        val v0 = v[19]
        val u1 = v[26]
        val v1 = v[23]
        // Only a plain quad is accepted: the capture must hold the shadow quad offset by exactly (1,1), then the main quad, both with identical UVs.
        val shadow = floatArrayOf(
            l + 1f, up + 1f, u0, v0,
            l + 1f, down + 1f, u0, v1,
            rt + 1f, down + 1f, u1, v1,
            rt + 1f, up + 1f, u1, v0,
        )
        val main = floatArrayOf(
            l, up, u0, v0,
            l, down, u0, v1,
            rt, down, u1, v1,
            rt, up, u1, v0,
        )
        // Exact float comparison, so any slant, skew or extra offset declines the glyph.
        for (i in 0..15) {
            if (v[i] != shadow[i] || v[16 + i] != main[i]) return UNSUPPORTED
        }
        return Glyph(advance, r.guiPipeline(), r.textureView(), l, rt, up, down, u0, u1, v0, v1)
    }

    /**
     * Bakes [line] to meshes, one per run of glyphs sharing pipeline and texture, in pen order.
     * Coordinates are relative to the line origin and transformed by [m].
     * Returns null when any char is not acceptable (caller falls back to vanilla rendering).
     */
    fun bake(
        font: class_327,
        line: String,
        m: Matrix3x2f,
        color: Int,
        shadow: Boolean,
        scissor: class_8030?,
        keep: Boolean = true,
    ): List<BlazeRenderer.Mesh>? {
        // Compared by identity: only a different font instance flushes the cache.
        if (this.font !== font) {
            glyphs.fill(null)
            this.font = font
        }
        for (i in line.indices) {
            val ch = line[i]
            // The whole line is declined as soon as one char falls outside the cached range.
            if (ch >= '\u0590') return null
            val g = glyph(font, ch)
            if (g === UNSUPPORTED) return null
            // The glyph's texture was closed: drop the cache and decline; the next call probes again.
            if (g.view?.isClosed == true) {
                glyphs.fill(null)
                return null
            }
        }
        val shadowColor = class_9848.method_61321(color, 0.25f)
        val so = if (shadow) 1f else 0f
        // Layout pass: bounding box of all drawn glyphs, including the shadow offset.
        var left = Float.MAX_VALUE
        var top = Float.MAX_VALUE
        var right = -Float.MAX_VALUE
        var bottom = -Float.MAX_VALUE
        var pen = 0f
        for (i in line.indices) {
            // The first loop resolved and cached every char of the line, so the entry is present.
            val g = glyphs[line[i].code]!!
            if (g.pipeline != null) {
                left = minOf(left, pen + g.left)
                top = minOf(top, 0f + g.up)
                // The shadow quad extends the box 1 pixel right and down.
                right = maxOf(right, pen + g.right + so)
                bottom = maxOf(bottom, 0f + g.down + so)
            }
            pen += g.advance
        }
        // Nothing visible to draw.
        if (left >= right || top >= bottom) return emptyList()
        // Bounds are widened to whole pixels: left 0.5 and right 7.2 give x 0 and width 8.
        val l = floor(left).toInt()
        val t = floor(top).toInt()
        val bounds = class_8030(l, t, ceil(right).toInt() - l, ceil(bottom).toInt() - t).method_71523(m)
        val sc: class_8030?
        if (scissor != null) {
            // The bounds are clipped by the caller's scissor. No overlap means nothing would show.
            sc = scissor.method_49701(bounds) ?: return emptyList()
        } else {
            sc = bounds
        }
        val pose = Matrix4f().mul(m)
        val meshes = ArrayList<BlazeRenderer.Mesh>(1)
        var pipeline: RenderPipeline? = null
        var view: GpuTextureView? = null
        var cap = BlazeRenderer.GlyphCapture()

        fun flush() {
            val p = pipeline ?: return
            val v = view ?: return
            if (cap.n == 0) return
            meshes.add(cap.mesh(p, v, sc, keep, scissor))
            // The filled capture now belongs to the mesh, so later glyphs go into a fresh one.
            cap = BlazeRenderer.GlyphCapture()
        }

        pen = 0f
        for (i in line.indices) {
            val g = glyphs[line[i].code]!!
            val p = g.pipeline
            if (p != null) {
                // A texture or pipeline change starts a new mesh. Interleaved textures give
                // several meshes in pen order.
                if (p !== pipeline || g.view !== view) {
                    flush()
                    pipeline = p
                    view = g.view
                }
                // Shadow first, then the face, so the face draws on top.
                if (shadow) quad(cap, pose, pen + 1f, 1f, g, shadowColor)
                quad(cap, pose, pen, 0f, g, color)
            }
            pen += g.advance
        }
        flush()
        return meshes
    }

    /**
     * Vertex order matches the probed quad: top-left, bottom-left, bottom-right, top-right.
     */
    private fun quad(cap: BlazeRenderer.GlyphCapture, pose: Matrix4f, x: Float, y: Float, g: Glyph, color: Int) {
        val x0 = x + g.left
        val x1 = x + g.right
        val y0 = y + g.up
        val y1 = y + g.down
        cap.method_22918(pose, x0, y0, 0f).method_39415(color).method_22913(g.u0, g.v0)
        cap.method_22918(pose, x0, y1, 0f).method_39415(color).method_22913(g.u0, g.v1)
        cap.method_22918(pose, x1, y1, 0f).method_39415(color).method_22913(g.u1, g.v1)
        cap.method_22918(pose, x1, y0, 0f).method_39415(color).method_22913(g.u1, g.v0)
    }

    /** Accepted glyph: a plain quad with its origin-relative corners. Colorless — the tint is baked per string. */
    private class Glyph(
        val advance: Float,
        val pipeline: RenderPipeline?,
        val view: GpuTextureView?,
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
