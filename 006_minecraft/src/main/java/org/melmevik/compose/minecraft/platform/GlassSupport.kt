package org.melmevik.compose.minecraft.platform

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.jvm.JvmStatic
import org.melmevik.compose.minecraft.render.gl.GlHost

/** Decides whether glass effects can run on a given surface. */
@StabilityInferred(parameters = 1)
public object GlassSupport {
    /** Whether glass effects can run on [surface]. */
    @JvmStatic
    public fun supports(surface: GlassSurface): Boolean = unsupportedReason(surface) == null

    /** Why glass effects can't run on [surface], or `null` when they can. */
    @JvmStatic
    public fun unsupportedReason(surface: GlassSurface): String? = when {
        // The pipeline check comes first, so it wins over any HUD reason for every surface.
        GlHost.vanillaPipeline -> "VulkanMod replaces the GUI pipeline"
        surface == GlassSurface.Hud -> hudReason()
        else -> null
    }

    @JvmStatic
    public val screen: Boolean
        get() = supports(GlassSurface.Screen)

    @JvmStatic
    public val hud: Boolean
        get() = supports(GlassSurface.Hud)

    /**
     * This always returns null, so HUD support depends only on the pipeline check.
     */
    private fun hudReason(): String? = null
}
