/*
 * Picks one framebuffer-object API per context (core GL30, ARB_framebuffer_object or
 * EXT_framebuffer_object) and routes framebuffer creation, deletion, binding, colour attachment,
 * status checks and blits through that choice. The private api() probes the current context's
 * capabilities on first use and caches the choice along with the separate and clearBuffer flags,
 * so every public member calls it before issuing GL commands. With EXT FBOs but no EXT blit, read
 * and draw bindings fall back to the single framebuffer target and blits are skipped; canBlit
 * reports this so callers can avoid the blit path.
 */
package org.melmevik.compose.minecraft.render.gl

import java.nio.FloatBuffer
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.ARBFramebufferObject
import org.lwjgl.opengl.EXTFramebufferBlit
import org.lwjgl.opengl.EXTFramebufferObject
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL30

/**
 * FBO entry points chosen from the context's capabilities: core GL30, ARB_framebuffer_object
 * or EXT_framebuffer_object.
 */
object GlFbo {
    private const val UNKNOWN = -1
    private const val CORE = 0
    private const val ARB = 1
    private const val EXT = 2
    private const val NONE = 3

    private var api = UNKNOWN
    private var separate = false
    private var clearBuffer = false

    /**
     * A new LWJGL float buffer is zero-filled, so this holds the transparent colour (0, 0, 0, 0)
     * passed to glClearBufferfv.
     */
    private val transparent: FloatBuffer by lazy(LazyThreadSafetyMode.NONE) { BufferUtils.createFloatBuffer(4) }
    /**
     * Scratch space for the saved clear colour; only its first four values are read back.
     */
    private val previousClear: FloatBuffer by lazy(LazyThreadSafetyMode.NONE) { BufferUtils.createFloatBuffer(16) }

    private fun api(): Int {
        if (api == UNKNOWN) {
            val caps = GL.getCapabilities()
            api = when {
                caps.OpenGL30 -> CORE
                caps.GL_ARB_framebuffer_object -> ARB
                caps.GL_EXT_framebuffer_object -> EXT
                else -> NONE
            }
            // Separate read/draw targets need core or ARB FBOs, or EXT FBOs plus EXT blit.
            separate = api == CORE || api == ARB || (api == EXT && caps.GL_EXT_framebuffer_blit)
            // glClearBufferfv needs GL 3.0, so older contexts use the save, clear and restore path
            // in clearTransparent.
            clearBuffer = caps.OpenGL30
        }
        return api
    }

    /**
     * Clears a framebuffer's colour plane to transparent, preserving the clear colour.
     */
    fun clearTransparent() {
        api()
        if (clearBuffer) {
            GL30.glClearBufferfv(GL11.GL_COLOR, 0, transparent)
            return
        }
        // Resetting the position makes glGetFloatv write from index 0, and the absolute gets below
        // read those slots.
        val previous = previousClear.also { it.clear() }
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, previous)
        GL11.glClearColor(0f, 0f, 0f, 0f)
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT)
        GL11.glClearColor(previous[0], previous[1], previous[2], previous[3])
    }

    val supported: Boolean get() = api() != NONE

    /** Split READ/DRAW bindings and blit; EXT without the blit extension has a single target. */
    val canBlit: Boolean get() = api() != NONE && separate

    /**
     * Returns 0 when no FBO API is available, and the same 0 then goes to delete and bind
     * unchanged.
     */
    fun gen(): Int = when (api()) {
        CORE -> GL30.glGenFramebuffers()
        ARB -> ARBFramebufferObject.glGenFramebuffers()
        EXT -> EXTFramebufferObject.glGenFramebuffersEXT()
        else -> 0
    }

    fun delete(fbo: Int) {
        when (api()) {
            CORE -> GL30.glDeleteFramebuffers(fbo)
            ARB -> ARBFramebufferObject.glDeleteFramebuffers(fbo)
            EXT -> EXTFramebufferObject.glDeleteFramebuffersEXT(fbo)
        }
    }

    fun bind(target: Int, fbo: Int) {
        when (api()) {
            CORE -> GL30.glBindFramebuffer(target, fbo)
            ARB -> ARBFramebufferObject.glBindFramebuffer(target, fbo)
            // Without EXT blit there is only the single framebuffer target.
            EXT -> EXTFramebufferObject.glBindFramebufferEXT(
                if (separate) target else EXTFramebufferObject.GL_FRAMEBUFFER_EXT,
                fbo
            )
        }
    }

    /**
     * Without separate targets, the combined binding is queried whatever target is passed, so read
     * and draw report the same framebuffer.
     */
    fun binding(target: Int): Int {
        if (api() == NONE) return 0
        val pname = when {
            !separate -> GL30.GL_FRAMEBUFFER_BINDING
            target == GL30.GL_READ_FRAMEBUFFER -> GL30.GL_READ_FRAMEBUFFER_BINDING
            else -> GL30.GL_DRAW_FRAMEBUFFER_BINDING
        }
        return GL11.glGetInteger(pname)
    }

    fun attachColor(texture: Int) {
        when (api()) {
            CORE -> GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0)
            ARB -> ARBFramebufferObject.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0)
            EXT -> EXTFramebufferObject.glFramebufferTexture2DEXT(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0)
        }
    }

    /**
     * Checks whichever framebuffer is bound to the combined target and gives 0 when there is no
     * FBO API.
     */
    fun status(): Int = when (api()) {
        CORE -> GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER)
        ARB -> ARBFramebufferObject.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER)
        EXT -> EXTFramebufferObject.glCheckFramebufferStatusEXT(GL30.GL_FRAMEBUFFER)
        else -> 0
    }

    fun blit(
        sx0: Int, sy0: Int, sx1: Int, sy1: Int,
        dx0: Int, dy0: Int, dx1: Int, dy1: Int,
        mask: Int, filter: Int
    ) {
        when (api()) {
            CORE -> GL30.glBlitFramebuffer(sx0, sy0, sx1, sy1, dx0, dy0, dx1, dy1, mask, filter)
            ARB -> ARBFramebufferObject.glBlitFramebuffer(sx0, sy0, sx1, sy1, dx0, dy0, dx1, dy1, mask, filter)
            // For EXT without the blit extension the copy is skipped without any error, so callers
            // should check canBlit first.
            EXT -> if (separate) EXTFramebufferBlit.glBlitFramebufferEXT(sx0, sy0, sx1, sy1, dx0, dy0, dx1, dy1, mask, filter)
        }
    }
}
