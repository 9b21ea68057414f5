/*
 * Compiles and links one vertex and fragment shader pair into a GL program as soon as it is
 * constructed. With the parallel shader compile extension, the driver may do that work in the
 * background, and ready reports when it has finished. Without the extension, ready is always true.
 * finish() then checks the compile and link status and returns the program id, deleting every GL
 * object on error. All calls need a current GL context.
 */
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

/** One shader program's compile + link as an asynchronous operation where supported by the driver through GLSL parallel compile */
internal class GlShaderJob(
    private val what: String,
    vs: String, fs: String, vararg attributes: String,
) {
    /**
     * The GL objects are created during construction, so constructing a job needs a current
     * context.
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

        // Locations follow vararg order and must be bound before glLinkProgram, because bindings
        // take effect at link time.
        for (index in attributes.indices) glBindAttribLocation(program, index, attributes[index])
        glLinkProgram(program)
    }

    // 0x91B1 is GL_COMPLETION_STATUS from the parallel shader compile extensions.
    val ready: Boolean get() = !parallel || glGetProgrami(program, 0x91B1) != 0

    /** Validates and returns the linked program, deleting every GL name if compilation or linking reports errors. */
    fun finish(): Int {
        // Status is checked only here, not in init, so that querying it does not force the driver
        // to wait for an in-progress parallel compile.
        try {
            check(glGetShaderi(vertex, GL_COMPILE_STATUS) != 0) { "PolyCompose $what shader: ${glGetShaderInfoLog(vertex, LOG_LENGTH)}" }
            check(glGetShaderi(fragment, GL_COMPILE_STATUS) != 0) { "PolyCompose $what shader: ${glGetShaderInfoLog(fragment, LOG_LENGTH)}" }
            check(glGetProgrami(program, GL_LINK_STATUS) != 0) { "PolyCompose $what program: ${glGetProgramInfoLog(program, LOG_LENGTH)}" }
        } catch (e: IllegalStateException) {
            // Deletes everything, then rethrows so the caller sees the shader info log in the
            // message.
            glDeleteProgram(program); glDeleteShader(vertex); glDeleteShader(fragment)
            throw e
        }
        // The shaders stay attached to the linked program, which keeps working after they are
        // deleted.
        glDeleteShader(vertex)
        glDeleteShader(fragment)
        return program
    }

    private companion object {
        private const val LOG_LENGTH = 4096
        /**
         * Read from the current context's capabilities on first use and then cached for every job;
         * either the KHR or the ARB form of the extension counts.
         */
        val parallel by lazy {
            val caps = GL.getCapabilities()
            caps.GL_KHR_parallel_shader_compile || caps.`GL_ARB_parallel_shader_compile`
        }
    }
}
