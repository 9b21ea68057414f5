package org.melmevik.compose.minecraft.render.gl

import java.nio.ByteBuffer
import org.lwjgl.opengl.GL11.GL_NEAREST
import org.lwjgl.opengl.GL11.GL_RGBA
import org.lwjgl.opengl.GL11.GL_RGBA8
import org.lwjgl.opengl.GL11.GL_TEXTURE_2D
import org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER
import org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER
import org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S
import org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T
import org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE
import org.lwjgl.opengl.GL11.glBindTexture
import org.lwjgl.opengl.GL11.glDeleteTextures
import org.lwjgl.opengl.GL11.glGenTextures
import org.lwjgl.opengl.GL11.glTexImage2D
import org.lwjgl.opengl.GL11.glTexParameteri
import org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE
import org.lwjgl.opengl.GL30.GL_FRAMEBUFFER
import org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_COMPLETE

/**
 * A framebuffer plus its color texture, sized on demand and released as a pair.
 */
internal class GlTarget {
    /** The framebuffer object, or zero once it does not exist. */
    var fbo = 0
        private set

    /** The color texture attached to [fbo], or zero once it does not exist. */
    var tex = 0
        private set

    /** Current allocated width in pixels, zero once released. */
    var width = 0
        private set

    /** Current allocated height in pixels, zero once released. */
    var height = 0
        private set

    /**
     * Makes sure the target exists and is exactly [w] x [h] pixels.
     *
     * @return `false` when framebuffers are unsupported or the target ends up incomplete,
     * in which case nothing stays allocated.
     */
    fun ensure(w: Int, h: Int): Boolean {
        // This is the fast path: an existing target of the same size is reused without any GL
        // calls.
        if (fbo != 0 && width == w && height == h) return true
        if (!GlFbo.supported) return false

        // The objects are created only once. A size change reuses them and only reallocates the
        // texture storage below.
        if (fbo == 0) {
            fbo = GlFbo.gen()
            tex = glGenTextures()
        }
        glBindTexture(GL_TEXTURE_2D, tex)
        // Only level 0 is allocated. A mipmapping min filter would leave the texture incomplete,
        // so filtering stays NEAREST.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
        // Null data allocates w x h RGBA8 storage with undefined contents and replaces any
        // previous size.
        glTexImage2D(
            GL_TEXTURE_2D, 0, GL_RGBA8,
            w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, null as ByteBuffer?,
        )
        // The framebuffer is left bound to GL_FRAMEBUFFER when this returns.
        GlFbo.bind(GL_FRAMEBUFFER, fbo)
        GlFbo.attachColor(tex)

        // An incomplete framebuffer cannot be drawn into, so free it and report failure.
        if (GlFbo.status() != GL_FRAMEBUFFER_COMPLETE) {
            release()
            return false
        }

        // The size is recorded only after the completeness check, so a failed ensure leaves width
        // and height at zero.
        width = w
        height = h
        return true
    }

    /** Frees both objects if they exist. Safe to call on a target that was never ensured. */
    fun release() {
        if (fbo != 0) GlFbo.delete(fbo)
        if (tex != 0) glDeleteTextures(tex)
        fbo = 0
        tex = 0
        width = 0
        height = 0
    }
}
