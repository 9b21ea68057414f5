@file:JvmName("StoredGLStateKt")

package org.melmevik.compose.minecraft.render.gl

import net.minecraft.unmapped.C_37925375
import org.lwjgl.opengl.GL13.GL_TEXTURE0

/**
 * Stops the GL state cache from trusting its bookkeeping after someone else has touched GL.
 *
 * Minecraft's GL state manager keeps a shadow copy of the GL state and skips commands that
 * would change nothing. This binds texture 0 through that cache on the first eight texture
 * units and leaves unit 0 active.
 */
internal fun resyncTextureBindCache() {
    // Each unit must be made active first so that the following call applies to that unit.
    for (unit in 0 until 8) {
        C_37925375.m_79158255(GL_TEXTURE0 + unit)
        C_37925375.m_20466433(0)
    }
    // Unit 0 is left active for subsequent code, as the doc comment states.
    C_37925375.m_79158255(GL_TEXTURE0)
}
