package org.melmevik.compose.minecraft.render.gl

import java.nio.ByteBuffer
import java.nio.FloatBuffer
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL12
import org.lwjgl.opengl.GL13
import org.lwjgl.opengl.GL14
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL20
import org.lwjgl.opengl.GL30

/**
 * GPU blur for backdrop materials: a half/quarter downsample chain followed by a separable
 * Gaussian, built on [GlFbo] and [GlProgram].
 */
object GlBlur {
    private const val HALF = 0
    private const val A = 1
    private const val B = 2

    private var program = 0
    private var pending: GlShaderJob? = null
    private var core = false
    private var alphaTest = false
    private var vao = 0
    private var vbo = 0
    private var uStep = 0
    private var uSize = 0
    private var uAlpha = 0

    private val textures = IntArray(3)
    private val fbos = IntArray(3)
    private val widths = IntArray(3)
    private val heights = IntArray(3)

    // Source, size and time of the last computed blur, so paused frames can reuse it.
    private var blurredAt = 0L
    private var blurredFrom = 0
    private var blurredW = 0
    private var blurredH = 0

    // Reuse the cached blur at most this long after it was computed.
    private const val REUSE_NS = 1_000_000_000L

    /** The strip samples the blurred A pair. */
    val backdropTexture: Int get() = if (blurredW > 0) textures[A] else 0
    val backdropWidth: Int get() = blurredW
    val backdropHeight: Int get() = blurredH
    val backdropFbo: Int get() = fbos[A]
    val backdropTextureWidth: Int get() = widths[A]
    val backdropTextureHeight: Int get() = heights[A]

    // One shader for every pass: a single tap at step 0, the separable Gaussian otherwise.
    private const val BLUR_BODY = "" +
        "\n    vec2 uv = gl_FragCoord.xy / uSize;\n" +
        "    vec4 c;\n" +
        "    if (uStep == vec2(0.0)) {\n" +
        "        c = TEX(uTex, uv);\n" +
        "    } else {\n" +
        "        c = TEX(uTex, uv) * 0.19967563;\n" +
        "        c += (TEX(uTex, uv - uStep * 1.4073334) + TEX(uTex, uv + uStep * 1.4073334)) * 0.29732251;\n" +
        "        c += (TEX(uTex, uv - uStep * 3.2942150) + TEX(uTex, uv + uStep * 3.2942150)) * 0.09184834;\n" +
        "        c += (TEX(uTex, uv - uStep * 5.2018132) + TEX(uTex, uv + uStep * 5.2018132)) * 0.01099133;\n" +
        "    }"

    const val VS_150 = """#version 150
in vec2 aPos;
void main() { gl_Position = vec4(aPos, 0.0, 1.0); }
"""

    private const val FS_150 = """#version 150
#define TEX texture
uniform sampler2D uTex; uniform vec2 uStep; uniform vec2 uSize; uniform float uAlpha;
out vec4 fragColor;
void main() {$BLUR_BODY
    fragColor = vec4(c.rgb, uAlpha);
}
"""

    const val VS_120 = """#version 120
attribute vec2 aPos;
void main() { gl_Position = vec4(aPos, 0.0, 1.0); }
"""

    private const val FS_120 = """#version 120
#define TEX texture2D
uniform sampler2D uTex; uniform vec2 uStep; uniform vec2 uSize; uniform float uAlpha;
void main() {$BLUR_BODY
    gl_FragColor = vec4(c.rgb, uAlpha);
}
"""

    /**
     * Downsamples [dest] (`w`x`h`) into HALF then A, runs the separable blur, and, when [alpha]
     * is positive, alpha-blends the blurred result over [dest]. While [paused], an unchanged
     * recent blur of the same source is reused instead of being recomputed.
     */
    fun draw(dest: Int, w: Int, h: Int, alpha: Float, paused: Boolean) {
        // Without separate read and draw bindings the downsample blits cannot run, so nothing is
        // drawn.
        if (!GlFbo.canBlit) return
        // Builds the program on the spot if warm has not yet finished it.
        if (program == 0) init()
        // Each level halves with rounding up, so no side drops to zero: 1919x1079 gives 960x540,
        // then 480x270.
        val hw = (w + 1) / 2
        val hh = (h + 1) / 2
        val qw = (hw + 1) / 2
        val qh = (hh + 1) / 2
        // Each ensure call sits left of the ||, so all three targets are checked even after one is
        // recreated.
        var fresh = ensure(HALF, hw, hh)
        // fresh is true when any target was reallocated; its contents are then undefined, so the
        // cached blur cannot be reused.
        fresh = ensure(A, qw, qh) || fresh
        fresh = ensure(B, qw, qh) || fresh
        val now = System.nanoTime()
        // Reuse only when paused, the targets were kept, the source and size match and the
        // cached blur is recent enough.
        val reuse = paused && !fresh && blurredFrom == dest && blurredW == w && blurredH == h &&
            now - blurredAt < REUSE_NS
        // A leftover scissor would crop the fullscreen passes.
        GL11.glDisable(GL11.GL_SCISSOR_TEST)
        // Every pass writes all four channels of the chain targets, so a leftover mask would leave
        // stale channels.
        GL11.glColorMask(true, true, true, true)
        if (!reuse) {
            // Two linear blits (full to half, half to quarter) sample a wider area than a single
            // quarter blit would.
            blit(dest, w, h, fbos[HALF], hw, hh)
            blit(fbos[HALF], hw, hh, fbos[A], qw, qh)
        }
        GL20.glUseProgram(program)
        if (core) GL30.glBindVertexArray(vao)
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo)
        GL20.glEnableVertexAttribArray(0)
        // A stride of 8 bytes is two packed floats per vertex, which matches the buffer built in
        // init.
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 8, 0L)
        GL11.glDisable(GL11.GL_CULL_FACE)
        GL11.glDisable(GL11.GL_DEPTH_TEST)
        GL11.glDisable(GL11.GL_STENCIL_TEST)
        // The fixed-function alpha test only exists on compatibility profiles.
        if (alphaTest) GL11.glDisable(GL11.GL_ALPHA_TEST)
        GL13.glActiveTexture(GL13.GL_TEXTURE0)
        if (!reuse) {
            // Horizontal pass A -> B, then vertical pass B -> A, both without blending.
            GL11.glDisable(GL11.GL_BLEND)
            // A step of 1/qw is one texel in uv, so the outer taps reach about 5.2 texels to each
            // side.
            pass(fbos[B], textures[A], qw, qh, 1f / qw, 0f, 1f)
            pass(fbos[A], textures[B], qw, qh, 0f, 1f / qh, 1f)
            blurredAt = now
            blurredFrom = dest
            blurredW = w
            blurredH = h
        }
        // Blend the blur over dest at the requested alpha, leaving dest's alpha unchanged.
        if (alpha > 0f) {
            GL11.glEnable(GL11.GL_BLEND)
            GL14.glBlendEquation(GL14.GL_FUNC_ADD)
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, 0, GL11.GL_ONE)
            // uSize is dest's size, so uv spans the whole quarter-size A texture, and linear
            // filtering scales it up over dest.
            pass(dest, textures[A], w, h, 0f, 0f, alpha)
        }
        GL20.glDisableVertexAttribArray(0)
        if (core) GL30.glBindVertexArray(0)
    }

    /**
     * Returns true once the program exists. The first call only starts the job and returns false;
     * later calls finish it when it is ready.
     */
    fun warm(): Boolean {
        if (program != 0) return true
        val job = pending ?: run {
            pending = startJob()
            return false
        }
        if (!job.ready) return false
        // init leaves its own program and buffer bound, so the host's bindings are saved here and
        // restored afterwards.
        val currentProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM)
        val currentBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING)
        try {
            init()
        } finally {
            GL20.glUseProgram(currentProgram)
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, currentBuffer)
        }
        return true
    }

    private fun startJob(): GlShaderJob {
        // The profile is fixed when the job starts, and it decides the VAO use and the alpha-test
        // handling for the program's lifetime.
        core = GlProgram.isCoreGlsl(GlProgram.glslVersion())
        val vertex = if (core) VS_150 else VS_120
        val fragment = if (core) FS_150 else FS_120
        return GlShaderJob("blur", vertex, fragment, "aPos")
    }

    /** Deletes every chain target; they are recreated on the next draw. */
    fun release() {
        for (index in textures.indices) {
            if (fbos[index] != 0) GlFbo.delete(fbos[index])
            if (textures[index] != 0) GL11.glDeleteTextures(textures[index])
            fbos[index] = 0
            textures[index] = 0
            widths[index] = 0
            heights[index] = 0
        }
        // The cached blur lived in those targets.
        blurredAt = 0L
        // With a zero width, backdropTexture reports 0 and no later draw can match the cache.
        blurredW = 0
        blurredH = 0
    }

    private fun blit(from: Int, fw: Int, fh: Int, to: Int, tw: Int, th: Int) {
        GlFbo.bind(GL30.GL_READ_FRAMEBUFFER, from)
        GlFbo.bind(GL30.GL_DRAW_FRAMEBUFFER, to)
        GlFbo.blit(0, 0, fw, fh, 0, 0, tw, th, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR)
    }

    private fun pass(fbo: Int, texture: Int, w: Int, h: Int, stepX: Float, stepY: Float, alpha: Float) {
        GlFbo.bind(GL30.GL_FRAMEBUFFER, fbo)
        GL11.glViewport(0, 0, w, h)
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture)
        GL20.glUniform2f(uStep, stepX, stepY)
        GL20.glUniform2f(uSize, w.toFloat(), h.toFloat())
        GL20.glUniform1f(uAlpha, alpha)
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3)
    }

    /** (Re)creates targets on size change. */
    private fun ensure(i: Int, w: Int, h: Int): Boolean {
        // Ids are kept across resizes; only the storage is reallocated.
        if (textures[i] != 0 && widths[i] == w && heights[i] == h) return false
        if (textures[i] == 0) textures[i] = GL11.glGenTextures()
        if (fbos[i] == 0) fbos[i] = GlFbo.gen()
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[i])
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE)
        GL11.glTexImage2D(
            GL11.GL_TEXTURE_2D,
            0,
            GL11.GL_RGBA8,
            w,
            h,
            0,
            GL11.GL_RGBA,
            GL11.GL_UNSIGNED_BYTE,
            null as ByteBuffer?
        )
        // Leaves fbos[i] bound to GL_FRAMEBUFFER; draw rebinds before every blit and pass.
        GlFbo.bind(GL30.GL_FRAMEBUFFER, fbos[i])
        GlFbo.attachColor(textures[i])
        widths[i] = w
        heights[i] = h
        return true
    }

    private fun init() {
        // Uses the job that warm started if there is one; otherwise one is started here.
        val job = pending ?: startJob()
        pending = null
        alphaTest = GlProgram.hasAlphaTest()
        val p = job.finish()
        uStep = GL20.glGetUniformLocation(p, "uStep")
        uSize = GL20.glGetUniformLocation(p, "uSize")
        uAlpha = GL20.glGetUniformLocation(p, "uAlpha")
        GL20.glUseProgram(p)
        // Sampler unit 0 matches the glActiveTexture(GL_TEXTURE0) in draw.
        GL20.glUniform1i(GL20.glGetUniformLocation(p, "uTex"), 0)
        // Core profiles need a bound VAO for vertex attributes.
        if (core) vao = GL30.glGenVertexArrays()
        vbo = GL15.glGenBuffers()
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo)
        // One oversized triangle covering the whole viewport.
        GL15.glBufferData(
            GL15.GL_ARRAY_BUFFER,
            BufferUtils.createFloatBuffer(6).put(floatArrayOf(-1f, -1f, 3f, -1f, -1f, 3f)).flip(),
            GL15.GL_STATIC_DRAW
        )
        // Assigned last, so a nonzero program means the uniforms and buffers are already set up.
        program = p
    }
}
