package org.melmevik.compose.effect

import androidx.compose.runtime.Immutable
import org.melmevik.compose.render.PolyEffectShader

/**
 * Consumer-provided shader source, run as one pass of an [Effect] pipeline via [Effect.Custom].
 *
 * Two shaders are equal when their [key], [source] and [paramCount] resolve to the same
 * [PolyEffectShader].
 */
@Immutable
public class EffectShader(
    public val key: String,
    public val source: String,
    /** Number of extra parameters the shader takes; `0` by default. */
    public val paramCount: Int = 0,
) {
    /**
     * Built once at construction. Both equals and hashCode delegate to it, so the two always
     * agree.
     */
    internal val poly: PolyEffectShader = PolyEffectShader(key, source, paramCount)

    override fun equals(other: Any?): Boolean = other is EffectShader && poly == other.poly
    override fun hashCode(): Int = poly.hashCode()
}
