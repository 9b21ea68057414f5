/*
 * Saves the GL state that Compose rendering disturbs and puts it back afterwards, with a depth
 * counter so that nested capture and restore pairs touch GL only at the outermost level. save()
 * fills the private fields from the cached state, and in exact mode overwrites most of them with
 * driver queries. It then pushes the attribute stacks, unbinds any pixel unpack buffer and selects
 * texture unit 0. load() works in the other direction: framebuffers first, then the attribute
 * pops, the buffer, the program and the textures, and last the enable, depth and blend settings
 * through C_37925375. Each capture must be matched by exactly one restore.
 */
package org.melmevik.compose.minecraft.render.gl

import net.minecraft.unmapped.C_37925375
import org.lwjgl.opengl.GL11.GL_ALPHA_TEST
import org.lwjgl.opengl.GL11.GL_BLEND
import org.lwjgl.opengl.GL11.GL_CLIENT_VERTEX_ARRAY_BIT
import org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT
import org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT
import org.lwjgl.opengl.GL11.GL_DEPTH_FUNC
import org.lwjgl.opengl.GL11.GL_DEPTH_TEST
import org.lwjgl.opengl.GL11.GL_DEPTH_WRITEMASK
import org.lwjgl.opengl.GL11.GL_ENABLE_BIT
import org.lwjgl.opengl.GL11.GL_SHADE_MODEL
import org.lwjgl.opengl.GL11.GL_TEXTURE_2D
import org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D
import org.lwjgl.opengl.GL11.GL_VIEWPORT_BIT
import org.lwjgl.opengl.GL11.glBindTexture
import org.lwjgl.opengl.GL11.glGetBoolean
import org.lwjgl.opengl.GL11.glGetInteger
import org.lwjgl.opengl.GL11.glIsEnabled
import org.lwjgl.opengl.GL11.glPopAttrib
import org.lwjgl.opengl.GL11.glPopClientAttrib
import org.lwjgl.opengl.GL11.glPushAttrib
import org.lwjgl.opengl.GL11.glPushClientAttrib
import org.lwjgl.opengl.GL11.glShadeModel
import org.lwjgl.opengl.GL13.GL_ACTIVE_TEXTURE
import org.lwjgl.opengl.GL13.GL_TEXTURE0
import org.lwjgl.opengl.GL13.glActiveTexture
import org.lwjgl.opengl.GL14.GL_BLEND_DST_ALPHA
import org.lwjgl.opengl.GL14.GL_BLEND_DST_RGB
import org.lwjgl.opengl.GL14.GL_BLEND_SRC_ALPHA
import org.lwjgl.opengl.GL14.GL_BLEND_SRC_RGB
import org.lwjgl.opengl.GL15.glBindBuffer
import org.lwjgl.opengl.GL20.GL_CURRENT_PROGRAM
import org.lwjgl.opengl.GL20.glUseProgram
import org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER
import org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER_BINDING
import org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER
import org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER

/**
 * Records the GL state before Compose rendering, and restores it after.
 *
 * Captures nest: only the outermost [capture] saves, and only the matching
 * [restore] loads the saved state back.
 */
@Suppress("RedundantVisibilityModifier")
class StoredGLState(
    /**
     * When true, the state is queried from the driver instead of taken from
     * Minecraft's cached GL state.
     */
    val exact: Boolean = false,
) {
    /** Legacy overload; [glVersion] is ignored. */
    @Deprecated(
        "Kept for binary compatibility",
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * Delegates to the primary constructor, so exact stays false.
     */
    constructor(glVersion: Int) : this()

    /**
     * Nesting level of capture calls: it goes from 0 to 1 on the outermost capture and back to 0
     * on the matching restore.
     */
    private var depth = 0

    /**
     * Draw framebuffer that was bound at the outermost capture; callers can read it while
     * captured, and load() binds it again.
     */
    public var drawFramebuffer = 0
        private set

    public fun capture() {
        // The post-increment compares the old value, so only the step from 0 to 1 saves; a nested
        // capture just raises the count to 2.
        if (depth++ == 0) save()
    }

    public fun restore() {
        // The pre-decrement means only the step back to 0 loads; for example, two captures
        // followed by two restores load once.
        if (--depth == 0) load()
    }

    public fun restored(block: () -> Unit) {
        // At any depth other than exactly 1, the block runs in the current GL state with nothing
        // restored.
        if (depth != 1) return block()

        // Depth drops from 1 to 0 here, so load() puts the saved state back before the block runs.
        restore()

        try {
            block()
        } finally {
            // Callers expect the state to still be captured afterwards.
            capture()
        }
    }

    /**
     * These fields are written only by save() and read only by load().
     */
    private var readFramebuffer = 0
    private var program = 0
    private var activeTexture = 0
    private var unit = 0
    private var texture = 0
    private var boundTexture = 0
    private var alphaTest = false
    private var depthTest = false
    private var blend = false
    private var blendSrcRgb = 0
    private var blendDstRgb = 0
    private var blendSrcAlpha = 0
    private var blendDstAlpha = 0
    private var shadeModel = 0
    private var depthMask = true
    private var depthFunc = 0
    private var unpackBuffer = 0

    private fun save() {
        drawFramebuffer = GlFbo.binding(GL_DRAW_FRAMEBUFFER)
        // Without blit support there is no separate read binding, so it follows the draw one.
        readFramebuffer = if (GlFbo.canBlit) {
            GlFbo.binding(GL_READ_FRAMEBUFFER)
        } else {
            drawFramebuffer
        }
        program = glGetInteger(GL_CURRENT_PROGRAM)

        activeTexture = C_37925375.f_25801157
        // In exact mode this is the driver's active unit as an index from 0; otherwise it is the
        // cached index.
        unit = if (exact) glGetInteger(GL_ACTIVE_TEXTURE) - GL_TEXTURE0 else activeTexture
        texture = C_37925375.f_60991698[0].f_53492606

        alphaTest = C_37925375.f_09774559.f_86973981.f_52913165
        C_37925375.f_90299049.let {
            depthTest = it.f_23100763.f_52913165
            depthMask = it.f_34117181
            depthFunc = it.f_94822317
        }
        C_37925375.f_11171919.let {
            blend = it.f_71274619.f_52913165
            blendSrcRgb = it.f_56118113
            blendDstRgb = it.f_42749517
            blendSrcAlpha = it.f_02061329
            blendDstAlpha = it.f_29619159
        }
        shadeModel = C_37925375.f_67016636

        // The cached state above is not necessarily accurate,
        // so ask the driver directly.
        if (exact) {
            alphaTest = glIsEnabled(GL_ALPHA_TEST)
            depthTest = glIsEnabled(GL_DEPTH_TEST)
            depthMask = glGetBoolean(GL_DEPTH_WRITEMASK)
            depthFunc = glGetInteger(GL_DEPTH_FUNC)
            blend = glIsEnabled(GL_BLEND)
            blendSrcRgb = glGetInteger(GL_BLEND_SRC_RGB)
            blendDstRgb = glGetInteger(GL_BLEND_DST_RGB)
            blendSrcAlpha = glGetInteger(GL_BLEND_SRC_ALPHA)
            blendDstAlpha = glGetInteger(GL_BLEND_DST_ALPHA)
            shadeModel = glGetInteger(GL_SHADE_MODEL)
        }

        // Restored by the matching pops in load().
        glPushClientAttrib(
            /* mask = */ GL_CLIENT_VERTEX_ARRAY_BIT,
        )
        glPushAttrib(
            /* mask = */ GL_DEPTH_BUFFER_BIT or GL_VIEWPORT_BIT or GL_ENABLE_BIT or GL_COLOR_BUFFER_BIT,
        )

        // While an unpack buffer is bound, GL texture uploads read from that buffer instead of
        // client memory, so it is unbound during rendering and bound again in load().
        unpackBuffer = glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING)
        if (unpackBuffer != 0) glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0)

        // Unit 0 is selected first so that the exact query below reports unit 0's binding.
        activeTexture(GL_TEXTURE0)
        boundTexture = if (exact) glGetInteger(GL_TEXTURE_BINDING_2D) else texture
    }

    private fun load() {
        // Framebuffer bindings are not covered by the pushed attribute masks, so they are rebound
        // explicitly.
        GlFbo.bind(GL_DRAW_FRAMEBUFFER, drawFramebuffer)
        GlFbo.bind(GL_READ_FRAMEBUFFER, readFramebuffer)
        // The pops run in the reverse order of the pushes in save().
        glPopAttrib()
        glPopClientAttrib()
        if (unpackBuffer != 0) glBindBuffer(GL_PIXEL_UNPACK_BUFFER, unpackBuffer)
        glUseProgram(program)

        activeTexture(GL_TEXTURE0)
        // The cache gets its own recorded binding and the driver gets boundTexture; the two differ
        // only when exact mode queried a different value.
        C_37925375.m_20466433(texture)
        glBindTexture(GL_TEXTURE_2D, boundTexture)

        // The cached unit goes back to its saved index; in exact mode the driver is then set to
        // the queried unit, which can differ from it.
        C_37925375.m_79158255(GL_TEXTURE0 + activeTexture)
        if (exact) glActiveTexture(GL_TEXTURE0 + unit)

        // glPopAttrib has already restored the driver's enable bits; these calls pass the saved
        // flags through C_37925375 as well.
        if (alphaTest) {
            C_37925375.m_65692258()
        } else {
            C_37925375.m_34926523()
        }
        if (depthTest) {
            C_37925375.m_62426402()
        } else {
            C_37925375.m_21251773()
        }
        C_37925375.m_94091499(depthMask)
        C_37925375.m_85656715(depthFunc)

        if (blend) {
            C_37925375.m_94088189()
        } else {
            C_37925375.m_72824863()
        }
        C_37925375.m_55656894(
            blendSrcRgb,
            blendDstRgb,
            blendSrcAlpha,
            blendDstAlpha,
        )
        C_37925375.m_10475227(shadeModel)
        // The cached call may be skipped as unchanged,
        // so set it on the driver directly as well.
        if (exact) glShadeModel(shadeModel)
    }

    /**
     * Sets the unit on C_37925375 and on the driver together, so both name the same unit
     * afterwards.
     */
    private fun activeTexture(unit: Int) {
        C_37925375.m_79158255(unit)
        glActiveTexture(unit)
    }
}
