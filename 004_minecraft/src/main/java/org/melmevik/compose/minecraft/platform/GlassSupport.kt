package org.melmevik.compose.minecraft.platform

import org.melmevik.compose.minecraft.render.gl.GlHost

/**
 * Which surfaces can use the glass blur on the current backend.
 *
 * The check is shared by every glass surface; when the backend replaces the GUI pipeline, no
 * surface supports glass.
 */
object GlassSupport {
    /**
     * Derived from unsupportedReason, so the two never disagree; the surface does not change the
     * result of this check.
     */
    @JvmStatic
    fun supports(surface: GlassSurface): Boolean = unsupportedReason(surface) == null

    /**
     * Why [surface] cannot use glass, or null when it can: one shared reason string, so every
     * surface reports it by the same name.
     */
    @JvmStatic
    fun unsupportedReason(surface: GlassSurface): String? =
        if (GlHost.vanillaPipeline) "VulkanMod replaces the GUI pipeline" else null

    /** Screen glass is available on the current backend. */
    @JvmStatic
    val screen: Boolean get() = supports(GlassSurface.Screen)

    /** HUD glass is available on the current backend. */
    @JvmStatic
    val hud: Boolean get() = supports(GlassSurface.Hud)
}
