package org.melmevik.compose.minecraft.render.gl

import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL20.GL_COMPILE_STATUS
import org.lwjgl.opengl.GL20.GL_FRAGMENT_SHADER
import org.lwjgl.opengl.GL20.GL_LINK_STATUS
import org.lwjgl.opengl.GL20.GL_VERTEX_SHADER
import org.lwjgl.opengl.GL20.glAttachShader
import org.lwjgl.opengl.GL20.glBindAttribLocation
import org.lwjgl.opengl.GL20.glCompileShader
import org.lwjgl.opengl.GL20.glCreateProgram
import org.lwjgl.opengl.GL20.glCreateShader
import org.lwjgl.opengl.GL20.glDeleteProgram
import org.lwjgl.opengl.GL20.glDeleteShader
import org.lwjgl.opengl.GL20.glGetProgramInfoLog
import org.lwjgl.opengl.GL20.glGetProgrami
import org.lwjgl.opengl.GL20.glGetShaderInfoLog
import org.lwjgl.opengl.GL20.glGetShaderi
import org.lwjgl.opengl.GL20.glLinkProgram
import org.lwjgl.opengl.GL20.glShaderSource
import org.lwjgl.opengl.KHRParallelShaderCompile.GL_COMPLETION_STATUS_KHR

/**
 * One shader program whose compile and link can run in parallel.
 */
internal class GlShaderJob(
    private val what: String,
    vs: String,
    fs: String,
    vararg attributes: String,
) {
    /**
     * Compile and link are only issued in init; nothing here waits for the driver until finish()
     * queries a status.
     */
    private val program = glCreateProgram()
    private val vertex = glCreateShader(GL_VERTEX_SHADER)
    private val fragment = glCreateShader(GL_FRAGMENT_SHADER)

    init {
        glShaderSource(vertex, vs)
        glCompileShader(vertex)
        glShaderSource(fragment, fs)
        glCompileShader(fragment)
        glAttachShader(program, vertex)
        glAttachShader(program, fragment)
        // An attribute's location is its position in the vararg list. Bindings only take effect at
        // link, so they must come before glLinkProgram.
        for (i in attributes.indices) glBindAttribLocation(program, i, attributes[i])
        // Fire-and-forget; the result is only checked in finish().
        glLinkProgram(program)
    }

    /**
     * Whether the application thread can take the result without stalling for it.
     *
     * With GL_KHR_parallel_shader_compile / GL_ARB_parallel_shader_compile the driver
     * reports completion via [GL_COMPLETION_STATUS_KHR]. Without the extension we assume the
     * work happened during init and is finished by the time the caller gets here.
     */
    val ready: Boolean
        get() = !parallel || glGetProgrami(program, GL_COMPLETION_STATUS_KHR) != 0

    /**
     * Block on [GL_LINK_STATUS], audit the status of every object and hand back the
     * program. On any failure the partial program is deleted before the exception
     * propagates, since the caller has not received ownership at that point.
     */
    fun finish(): Int {
        // Each status query waits for the driver to finish that object. Only IllegalStateException
        // from error() reaches the cleanup below.
        try {
            if (glGetShaderi(vertex, GL_COMPILE_STATUS) == 0) {
                error("PolyCompose $what shader: ${glGetShaderInfoLog(vertex, LOG_LENGTH)}")
            }
            if (glGetShaderi(fragment, GL_COMPILE_STATUS) == 0) {
                error("PolyCompose $what shader: ${glGetShaderInfoLog(fragment, LOG_LENGTH)}")
            }
            if (glGetProgrami(program, GL_LINK_STATUS) == 0) {
                error("PolyCompose $what program: ${glGetProgramInfoLog(program, LOG_LENGTH)}")
            }
        } catch (t: IllegalStateException) {
            // The caller never receives the id on failure, so this is the only place the program
            // and both shaders get freed.
            glDeleteProgram(program)
            glDeleteShader(vertex)
            glDeleteShader(fragment)
            throw t
        }
        // After a successful link the shaders are no longer needed. They are only flagged here and
        // freed once the program is deleted.
        glDeleteShader(vertex)
        glDeleteShader(fragment)
        return program
    }

    private companion object {
        /**
         * Info logs longer than this many characters are truncated in the exception message.
         */
        const val LOG_LENGTH = 4096
        /**
         * Evaluated once, on first use of ready, so a GL context must be current on that thread by
         * then.
         */
        val parallel by lazy {
            val caps = GL.getCapabilities()
            caps.GL_KHR_parallel_shader_compile || caps.GL_ARB_parallel_shader_compile
        }
    }
}
