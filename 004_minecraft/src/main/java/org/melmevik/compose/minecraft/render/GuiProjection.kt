package org.melmevik.compose.minecraft.render

import net.minecraft.unmapped.C_37925375
import org.lwjgl.opengl.GL11

/**
 * Run [render] with a GUI camera set up: an orthographic projection (0,0 top-left, [guiWidth] × [guiHeight], depth
 * 1000..3000) and an identity model-view translated by (0, 0, -2000).
 *
 * Both the projection and the model-view matrix are restored afterwards (even if [render] throws), and the previous
 * matrix mode is reinstated.
 */
internal inline fun withGuiProjection(guiWidth: Int, guiHeight: Int, render: () -> Unit) {
    // The mode is read before anything changes so the finally block can reinstate it.
    val prevMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE)
    C_37925375.m_76931806(GL11.GL_PROJECTION)
    C_37925375.m_55305366()
    C_37925375.m_89802155()
    // Y runs from guiHeight at the bottom to 0 at the top. For 320×240, pixel (0,0) is top-left
    // and (320,240) is bottom-right.
    C_37925375.m_80062613(0.0, guiWidth.toDouble(), guiHeight.toDouble(), 0.0, 1000.0, 3000.0)
    C_37925375.m_76931806(GL11.GL_MODELVIEW)
    C_37925375.m_55305366()
    C_37925375.m_89802155()
    // Shifting by -2000 puts z = 0 at the middle of the 1000..3000 depth range, so small positive
    // and negative z stay visible.
    C_37925375.m_36201038(0f, 0f, -2000f)
    try {
        render()
    } finally {
        C_37925375.m_76931806(GL11.GL_MODELVIEW)
        C_37925375.m_23590488()
        C_37925375.m_76931806(GL11.GL_PROJECTION)
        C_37925375.m_23590488()
        C_37925375.m_76931806(prevMode)
    }
}
