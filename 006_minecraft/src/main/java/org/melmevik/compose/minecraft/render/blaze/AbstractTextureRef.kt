package org.melmevik.compose.minecraft.render.blaze

import androidx.compose.runtime.internal.StabilityInferred
import net.minecraft.class_1043
import net.minecraft.class_11231

/**
 * A view of a loaded [class_1043] for the Blaze3D backend: caches the per-filter view/sampler
 * [class_11231] so it is not rebuilt on every draw.
 */
@StabilityInferred(parameters = 0)
internal class AbstractTextureRef(
    val texture: class_1043,
) {

    /**
     * One cache per filter mode, so alternating nearest and linear draws don't evict each other.
     */
    private var linearSetup: class_11231? = null
    private var nearestSetup: class_11231? = null

    /**
     * The cached view/sampler pair for [nearest]; rebuilt only if the texture view or sampler identity
     * changed since the last call.
     */
    fun setup(nearest: Boolean = false): class_11231 {
        val view = texture.method_71659()
        val sampler = sampler(nearest)
        val cached = if (nearest) nearestSetup else linearSetup
        // Identity, not equality: any new view or sampler object forces a rebuild, even if its
        // content is equal.
        if (cached != null && cached.comp_4052() === view && cached.comp_5053() === sampler) {
            return cached
        }
        val setup = class_11231.method_70900(view, sampler)
        if (nearest) nearestSetup = setup else linearSetup = setup
        return setup
    }
}
