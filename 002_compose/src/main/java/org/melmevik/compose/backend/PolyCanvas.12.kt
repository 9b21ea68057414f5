package org.melmevik.compose.backend

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.Vertices
import androidx.compose.ui.graphics.platform.PlatformShader
import androidx.compose.ui.graphics.toArgb
import org.melmevik.compose.render.ChromaShader

class PolyCanvas : PolyDrawCanvas {

    /**
     * Draws an indexed triangle mesh with optional per-vertex colours and a shader-derived
     * texture. The triangles are submitted through r under the blend mode taken from the paint.
     */
    override fun drawVertices(vertices: Vertices, blendMode: BlendMode, paint: Paint) {
        val pp = paint as PolyPaint
        val idx = triangleOrder(vertices)
        // Fewer than three indices cannot form a triangle, so nothing is drawn.
        if (idx.size < 3) return

        val verts = vertices.positions
        val uv = vertices.textureCoordinates
        // Shader coordinates come from the texture coordinates when they match the positions.
        val geo = if (uv.size == verts.size) uv else verts
        val fill0 = pp.shader?.platformShader
        // Dst draws nothing and chroma shaders are not sampled here.
        val shader: PlatformShader? = if (fill0 == null || blendMode == BlendMode.Dst ||
                fill0 is ChromaShader
            ) {
            null
        } else fill0

        // Direct image shaders without a color filter are filled straight from their bitmap.
        val direct = (shader as? ImageShader)?.takeIf { it.direct && pp.colorFilter == null }
        val fill = when {
            shader == null -> null
            // A null bitmap leaves fill null, which ends the call at the shader check below.
            direct != null -> direct.bitmap()?.let { direct.fill(it) }
            else -> shaderFill(shader, geo, pp.colorFilter)
        }
        // A shader that yields no fill, such as a direct shader whose bitmap is null, skips the
        // draw instead of falling back to a flat colour.
        if (shader != null && fill == null) return

        val texView = fill?.bitmap
        // us interleaves one u and one v per vertex, computed from the same x,y pair of geo. For
        // geo = [10, 20, 30, 40], us = [u(10,20), v(10,20), u(30,40), v(30,40)]. This needs geo to
        // have an even length.
        val us = fill?.let { f -> FloatArray(geo.size) { i -> if (i % 2 == 0) f.u(geo[i], geo[i + 1]) else f.v(geo[i - 1], geo[i]) } }
        // A decal axis is applied by clipping the mesh to the UV range instead of tiling.
        val decal = direct?.tileX == TileMode.Decal
        val decalY = direct?.tileY == TileMode.Decal
        // Positions are x,y pairs, so 12 floats describe 6 vertices. Each colour array has one
        // entry per vertex.
        val verts2 = verts.size / 2

        val hasShader = shader != null
        // With a shader, -1 is opaque white so the sampled texture is not tinted. Without one, the
        // paint colour is forced opaque because alpha is applied later by withAlpha. For example,
        // 0x80FF0000 becomes 0xFFFF0000.
        val fallback = if (hasShader) -1 else paint.color.toArgb() or (0xFF shl 24)
        // Src with a shader ignores vertex colours and uses white for every vertex, so only the
        // paint alpha modulates the texture.
        val shaderAlphaOnly = hasShader && blendMode == BlendMode.Src
        // The blend branch is chosen from paint.blendMode. The blendMode argument only decides
        // whether the shader is dropped and whether shaderAlphaOnly applies.
        if (paint.isAntiAlias) {
            when (paint.blendMode) {
                BlendMode.SrcOver -> {
                    val colors = IntArray(verts2) { k ->
                        val c = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                        withAlpha(c, pp.alpha)
                    }
                    if (us != null && (decal || decalY)) {
                        val d = decalClipped(verts, colors, us, idx, decal, decalY)
                        // Clipping to the UV range can remove every triangle, so the draw is
                        // skipped when fewer than three indices remain.
                        if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                    } else {
                        r.triangles(verts, colors, idx, texView, us)
                    }
                }
                BlendMode.Dst -> Unit // no-op: dst unchanged
                BlendMode.Clear -> {
                    // The alpha of this solid paint, not the paint's own alpha, is applied to
                    // every vertex colour.
                    val cPaint = solid(pp, 1f)
                    // Clear draws only when r.blend accepts mode 2. The finally block resets the
                    // blend to 0 even if the draw throws.
                    if (r.blend(2)) {
                        try {
                            val colors = IntArray(verts2) { k ->
                                val c = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                                withAlpha(c, cPaint.alpha)
                            }
                            if (us != null && (decal || decalY)) {
                                val d = decalClipped(verts, colors, us, idx, decal, decalY)
                                if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                            } else {
                                r.triangles(verts, colors, idx, texView, us)
                            }
                        } finally {
                            r.blend(0)
                        }
                    }
                }
                else -> {
                    if (paint.blendMode == BlendMode.DstIn && pp.shader == null) {
                        // A shaderless DstIn draws a solid mask with the paint's inverted alpha.
                        val cPaint = solid(pp, 1f - (pp.argb() ushr 24) / 255f)
                        if (r.blend(2)) {
                            try {
                                val colors = IntArray(verts2) { k ->
                                    val c = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                                    withAlpha(c, cPaint.alpha)
                                }
                                if (us != null && (decal || decalY)) {
                                    val d = decalClipped(verts, colors, us, idx, decal, decalY)
                                    if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                                } else {
                                    r.triangles(verts, colors, idx, texView, us)
                                }
                            } finally {
                                r.blend(0)
                            }
                        }
                    } else {
                        val blendIdx = blendOf(paint.blendMode)
                        // Only a non-negative index that r.blend accepts takes this path. Any
                        // other mode falls through to the plain draw below.
                        if (blendIdx >= 0 && r.blend(blendIdx)) {
                            if (r.blend(blendIdx)) {
                                try {
                                    val c = IntArray(verts2) { k ->
                                        val c = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                                        withAlpha(c, pp.alpha)
                                    }
                                    if (us != null && (decal || decalY)) {
                                        val d = decalClipped(verts, c, us, idx, decal, decalY)
                                        if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                                    } else
                                        r.triangles(verts, c, idx, texView, us)
                                } finally {
                                    r.blend(0)
                                }
                            }
                        } else {
                            // Blending is reset to 0 before the draw. Nothing is drawn when
                            // masks(pp) holds.
                            r.blend(0)
                            if (!masks(pp)) {
                                val c = IntArray(verts2) { k ->
                                    val c = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                                    withAlpha(c, pp.alpha)
                                }
                                if (us != null && (decal || decalY)) {
                                    val d = decalClipped(verts, c, us, idx, decal, decalY)
                                    if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                                } else {
                                    r.triangles(verts, c, idx, texView, us)
                                }
                            }
                        }
                    }
                }
            }
            // Returning here keeps the aliased path below from drawing the mesh a second time.
            return
        }

        // Aliased: the same blend handling with anti-aliasing switched off for the draw.
        r.antiAlias(false)
        try {
            when (paint.blendMode) {
                BlendMode.SrcOver -> {
                    val colors = IntArray(verts2) { k ->
                        val c = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                        withAlpha(c, pp.alpha)
                    }
                    if (us != null && (decal || decalY)) {
                        val d = decalClipped(verts, colors, us, idx, decal, decalY)
                        if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                    } else {
                        r.triangles(verts, colors, idx, texView, us)
                    }
                }
                BlendMode.Dst -> Unit
                BlendMode.Clear -> {
                    val paint1 = solid(pp, 1f)
                    if (r.blend(2)) {
                        try {
                            val colors = IntArray(verts2) { k ->
                                val c = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                                withAlpha(c, paint1.alpha)
                            }
                            if (us != null && (decal || decalY)) {
                                val d = decalClipped(verts, colors, us, idx, decal, decalY)
                                if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                            } else {
                                r.triangles(verts, colors, idx, texView, us)
                            }
                        } finally {
                            r.blend(0)
                        }
                    }
                }
                else -> {
                    if (paint.blendMode == BlendMode.DstIn && pp.shader == null) {
                        val paint1 = solid(pp, 1f - (pp.argb() ushr 24) / 255f)
                        if (r.blend(2)) {
                            try {
                                val colors = IntArray(verts2) { k ->
                                    val c = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                                    withAlpha(c, paint1.alpha)
                                }
                                if (us != null && (decal || decalY)) {
                                    val d = decalClipped(verts, colors, us, idx, decal, decalY)
                                    if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                                } else {
                                    r.triangles(verts, colors, idx, texView, us)
                                }
                            } finally {
                                r.blend(0)
                            }
                        }
                    } else {
                        val blendIndex = blendOf(paint.blendMode)
                        val blend = blendIndex >= 0 && r.blend(blendIndex)
                        if (blend) {
                            if (r.blend(blendIndex)) {
                                try {
                                    val colors = IntArray(verts2) { k ->
                                        val color = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                                        withAlpha(color, pp.alpha)
                                    }
                                    if (us != null && (decal || decalY)) {
                                        val d = decalClipped(verts, colors, us, idx, decal, decalY)
                                        if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                                    } else
                                        r.triangles(verts, colors, idx, texView, us)
                                } finally {
                                    r.blend(0)
                                }
                            }
                        } else {
                            r.blend(0)
                            if (!masks(pp)) {
                                val colors = IntArray(verts2) { k ->
                                    val c = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                                    withAlpha(c, pp.alpha)
                                }
                                if (us != null && (decal || decalY)) {
                                    val d = decalClipped(verts, colors, us, idx, decal, decalY)
                                    if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                                } else {
                                    r.triangles(verts, colors, idx, texView, us)
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Anti-aliasing is set back to on regardless of its state before the call. This also
            // happens when a draw throws.
            r.antiAlias(true)
        }
    }
}
