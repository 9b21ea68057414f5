/*
 * Draws the enchantment glint over Minecraft atlas regions with a small GLSL program. For each
 * fragment it samples a glint texture at two transformed, scrolling coordinates and adds the
 * result onto the framebuffer. warm() starts compiling the program in the background and later
 * links it; ensure() instead compiles synchronously if warm() was never called. prepare() uploads
 * uniforms, binds both textures and sets blending, and each successful prepare() must be paired
 * with finish(). Any compile or link error sets a sticky failed flag, after which prepare()
 * returns false.
 */
package org.melmevik.compose.minecraft.render.gl

import org.lwjgl.opengl.GL11.GL_ONE
import org.lwjgl.opengl.GL11.GL_REPEAT
import org.lwjgl.opengl.GL11.GL_TEXTURE_2D
import org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D
import org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S
import org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T
import org.lwjgl.opengl.GL11.GL_ZERO
import org.lwjgl.opengl.GL11.glBindTexture
import org.lwjgl.opengl.GL11.glGetInteger
import org.lwjgl.opengl.GL11.glTexParameteri
import org.lwjgl.opengl.GL13.GL_TEXTURE0
import org.lwjgl.opengl.GL13.GL_TEXTURE1
import org.lwjgl.opengl.GL13.glActiveTexture
import org.lwjgl.opengl.GL14.glBlendFuncSeparate
import org.lwjgl.opengl.GL20.GL_CURRENT_PROGRAM
import org.lwjgl.opengl.GL20.glGetUniformLocation
import org.lwjgl.opengl.GL20.glUniform1f
import org.lwjgl.opengl.GL20.glUniform1i
import org.lwjgl.opengl.GL20.glUniform2f
import org.lwjgl.opengl.GL20.glUniform3f
import org.lwjgl.opengl.GL20.glUniform4f
import org.lwjgl.opengl.GL20.glUseProgram
import org.melmevik.compose.minecraft.mc.McItemGlint
import org.melmevik.compose.minecraft.mc.McResources
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.render.PolyBitmap
import org.slf4j.LoggerFactory

/**
 * Minecraft item-glint rendering. The fragment shader evaluates both scrolling glint layers directly
 * from the checkerboard cell coordinate of each atlas fragment.
 */
internal object GlGlint {
    private val LOG = LoggerFactory.getLogger(GlGlint::class.java)

    /** Identity of one Minecraft atlas region, plus the model-space checkerboard density the caller used to emit its glint UVs. */
    internal class Key(val atlas: Int, val cells: Int)

    /**
     * When the cache reaches this size it is emptied before the next insert, so it never holds
     * more than this many keys.
     */
    private const val MAX_KEYS = 32

    /**
     * Keyed by atlas id in the high 32 bits and cells in the low 32 bits, so repeated calls with
     * the same pair return the same Key instance.
     */
    private val keys = HashMap<Long, Key>()

    private var program = 0
    /**
     * In-flight compile started by warm(); ensure() consumes it and sets it back to null.
     */
    private var job: GlShaderJob? = null
    /**
     * Once set it is never cleared, so a broken shader is not retried.
     */
    private var failed = false
    /**
     * Uniform locations, filled in by ensure() after the link succeeds.
     */
    private var uScale = 0
    private var uOffset = 0
    private var uCells = 0
    private var uA0 = 0
    private var uA1 = 0
    private var uB = 0
    private var uTint0 = 0
    private var uTint1 = 0

    private var bitmap: PolyBitmap? = null
    /**
     * Separate from bitmap so that a missing image is loaded once and not retried on every draw
     * until resources reload.
     */
    private var loaded = false
    /**
     * Unit 1's binding saved by prepare() and put back by finish().
     */
    private var previousUnit1 = 0

    init {
        // Reload the glint texture after the resources have been reloaded.
        HostEvents.onResourcesReloaded {
            // Clearing both makes the next glintTexture() read the image from resources again.
            loaded = false
            bitmap = null
        }
    }

    /** False once the glint shader failed to compile or link. */
    val usable: Boolean get() = !failed

    fun key(atlas: Int, cells: Int): Key {
        // Example: atlas 5 and cells 16 give 5 * 2^32 + 16 = 21474836496.
        val id = (atlas.toLong() shl 32) or cells.toLong()
        return keys[id] ?: if (keys.size >= MAX_KEYS) {
            keys.clear()
            Key(atlas, cells).also { keys[id] = it }
        } else Key(atlas, cells).also { keys[id] = it }
    }

    /**
     * Glint batches are the ones whose texture is a Key, not a plain texture id.
     */
    fun any(batches: List<GlProgram.Batch>): Boolean = batches.any { it.texture is Key }
    fun anySegment(segments: List<GlProgram.Segment>): Boolean = segments.any { any(it.batches) }

    /**
     * @return false when GLSL is usable and still compiling asynchronously
     */
    fun warm(): Boolean {
        if (program != 0 || failed) return true
        // First call: start the compile and report true only if starting it threw, since there is
        // then nothing to wait for.
        val pending = job ?: run {
            job = runCatching { start() }.onFailure(::fail).getOrNull()
            return job == null
        }
        if (!pending.ready) return false
        // ensure() calls glUseProgram, so the caller's current program is saved here and restored
        // in the finally block.
        val previous = glGetInteger(GL_CURRENT_PROGRAM)
        try {
            ensure()
        } finally {
            glUseProgram(previous)
        }
        return true
    }

    private fun start(): GlShaderJob {
        // The #version 150 sources use in/out and texture(); the #version 120 sources use
        // attribute/varying for older GLSL.
        val core = GlProgram.isCoreGlsl(GlProgram.glslVersion())
        // The attribute names are bound to locations 0, 1 and 2 in this order.
        return GlShaderJob("glint", if (core) VS_150 else VS_120, if (core) FS_150 else FS_120, "aPos", "aUv", "aColor")
    }

    private fun ensure(): Boolean {
        if (program != 0) return true
        if (failed) return false
        return try {
            // When warm() was never called, there is no job yet, so the program is compiled and
            // linked right here, blocking.
            val pending = job ?: start()
            job = null
            val p = pending.finish()
            uScale = glGetUniformLocation(p, "uScale")
            uOffset = glGetUniformLocation(p, "uOffset")
            uCells = glGetUniformLocation(p, "uCells")
            uA0 = glGetUniformLocation(p, "uA0")
            uA1 = glGetUniformLocation(p, "uA1")
            uB = glGetUniformLocation(p, "uB")
            uTint0 = glGetUniformLocation(p, "uTint0")
            uTint1 = glGetUniformLocation(p, "uTint1")
            glUseProgram(p)
            // Sampler units are fixed once at link time: the atlas is read from unit 0 and the
            // glint from unit 1, matching the bindings in prepare().
            glUniform1i(glGetUniformLocation(p, "uAtlas"), 0)
            glUniform1i(glGetUniformLocation(p, "uGlint"), 1)
            program = p
            true
        } catch (e: Exception) {
            fail(e)
            false
        }
    }

    private fun fail(e: Throwable) {
        if (failed) return
        failed = true
        LOG.warn("PolyCompose item glint shader is unavailable; enchanted item icons fall back to baked glint", e)
    }

    private fun glintTexture(): Int {
        if (!loaded) {
            loaded = true
            bitmap = McResources.image("minecraft", "textures/misc/enchanted_glint_item.png")
        }
        // Returns 0 when the image could not be loaded, and prepare() treats that as no glint.
        return bitmap?.let { GlTextures.id(GlTextures.bitmap(it)) } ?: 0
    }

    /** Binds the atlas on unit 0 and the resource-based glint texture on unit 1, and switches to additive color blending. */
    fun prepare(key: Key): Boolean {
        if (!ensure()) return false
        val glint = glintTexture()
        if (glint == 0) return false
        // The array m holds, per layer, a 2x2 matrix, an offset and an RGB tint. Layer 0 uses 0-3,
        // 4-5 and 6-8; layer 1 uses 9-12, 13-14 and 15-17.
        val m = McItemGlint.update()
        glUseProgram(program)
        glUniform2f(uScale, GlProgram.scaleX, GlProgram.scaleY)
        glUniform2f(uOffset, GlProgram.offsetX, GlProgram.offsetY)
        glUniform1f(uCells, key.cells.toFloat())
        glUniform4f(uA0,m[0],m[1],m[2],m[3]); glUniform4f(uA1,m[9],m[10],m[11],m[12]); glUniform4f(uB,m[4],m[5],m[13],m[14])
        glUniform3f(uTint0,m[6],m[7],m[8]); glUniform3f(uTint1,m[15],m[16],m[17])
        // Binds on the active unit, which is expected to be unit 0, since both prepare() and
        // finish() leave unit 0 active.
        glBindTexture(GL_TEXTURE_2D, key.atlas)
        glActiveTexture(GL_TEXTURE1)
        previousUnit1 = glGetInteger(GL_TEXTURE_BINDING_2D); glBindTexture(GL_TEXTURE_2D, glint)
        // Repeat wrapping lets the scrolling glint coordinates leave the 0..1 range and still
        // tile.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT); glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT); glActiveTexture(GL_TEXTURE0)
        // Color is added as ONE + ONE. The alpha factors ZERO and ONE keep the destination alpha,
        // because the shader writes alpha 0.
        glBlendFuncSeparate(GL_ONE, GL_ONE, GL_ZERO, GL_ONE)
        return true
    }

    /** Restores only unit 1's previous binding. The caller owns the surrounding blend function and unit 0's binding. */
    fun finish() {
        glActiveTexture(GL_TEXTURE1); glBindTexture(GL_TEXTURE_2D, previousUnit1); glActiveTexture(GL_TEXTURE0)
    }

    /**
     * (u, 1 - v) is flipped vertically and scaled to cell units. For example, cells 16 and uv
     * (0.25, 0.75) give c = (4, 4). Each layer then applies its 2x2 matrix and offset, and the
     * position is mapped with the scale and offset uniforms.
     */
    private const val VS_150 = "#version 150\nin vec2 aPos; in vec2 aUv; in vec4 aColor;\nuniform vec2 uScale; uniform vec2 uOffset; uniform float uCells;\nuniform vec4 uA0; uniform vec4 uA1; uniform vec4 uB;\nout vec2 vUv; out vec2 vG0; out vec2 vG1; out float vAlpha;\nvoid main() {\n    vec2 c = vec2(aUv.x, 1.0 - aUv.y) * uCells;\n    vUv = aUv;\n    vG0 = vec2(dot(uA0.xy, c), dot(uA0.zw, c)) + uB.xy;\n    vG1 = vec2(dot(uA1.xy, c), dot(uA1.zw, c)) + uB.zw;\n    vAlpha = aColor.a;\n    gl_Position = vec4(aPos * uScale + uOffset, 0.0, 1.0);\n}\n"
    /**
     * Each tinted layer sample is squared and the two are summed. The result is weighted by the
     * atlas texel's alpha and the vertex alpha, so fully transparent atlas pixels receive no
     * glint.
     */
    private const val FS_150 = "#version 150\nin vec2 vUv; in vec2 vG0; in vec2 vG1; in float vAlpha;\nuniform sampler2D uAtlas; uniform sampler2D uGlint; uniform vec3 uTint0; uniform vec3 uTint1;\nout vec4 fragColor;\nvoid main() {\n    vec3 g0 = texture(uGlint, vG0).rgb * uTint0;\n    vec3 g1 = texture(uGlint, vG1).rgb * uTint1;\n    fragColor = vec4((g0 * g0 + g1 * g1) * (texture(uAtlas, vUv).a * vAlpha), 0.0);\n}\n"

    /**
     * Same math as the 150 pair, written for GLSL 120.
     */
    private const val VS_120 = "#version 120\nattribute vec2 aPos; attribute vec2 aUv; attribute vec4 aColor;\nuniform vec2 uScale; uniform vec2 uOffset; uniform float uCells;\nuniform vec4 uA0; uniform vec4 uA1; uniform vec4 uB;\nvarying vec2 vUv; varying vec2 vG0; varying vec2 vG1; varying float vAlpha;\nvoid main() {\n    vec2 c = vec2(aUv.x, 1.0 - aUv.y) * uCells;\n    vUv = aUv;\n    vG0 = vec2(dot(uA0.xy, c), dot(uA0.zw, c)) + uB.xy;\n    vG1 = vec2(dot(uA1.xy, c), dot(uA1.zw, c)) + uB.zw;\n    vAlpha = aColor.a;\n    gl_Position = vec4(aPos * uScale + uOffset, 0.0, 1.0);\n}\n"
    private const val FS_120 = "#version 120\nvarying vec2 vUv; varying vec2 vG0; varying vec2 vG1; varying float vAlpha;\nuniform sampler2D uAtlas; uniform sampler2D uGlint; uniform vec3 uTint0; uniform vec3 uTint1;\nvoid main() {\n    vec3 g0 = texture2D(uGlint, vG0).rgb * uTint0;\n    vec3 g1 = texture2D(uGlint, vG1).rgb * uTint1;\n    gl_FragColor = vec4((g0 * g0 + g1 * g1) * (texture2D(uAtlas, vUv).a * vAlpha), 0.0);\n}\n"
}
