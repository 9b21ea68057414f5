package org.melmevik.compose.render

/**
 * A custom fragment shader behind a [PolyEffect.Custom], identified by [key], with [paramCount]
 * scalar parameters between 0 and [MAX_PARAMS].
 */
class PolyEffectShader(
    val key: String,
    val source: String,
    val paramCount: Int,
) {
    init {
        // Throws IllegalArgumentException for a negative count or one above MAX_PARAMS.
        require(paramCount in 0..MAX_PARAMS)
    }

    /**
     * All three fields count, matching hashCode.
     */
    override fun equals(other: Any?) = other is PolyEffectShader && key == other.key &&
        source == other.source && paramCount == other.paramCount

    override fun hashCode() = (key.hashCode() * 31 + source.hashCode()) * 31 + paramCount

    companion object {
        /** Largest allowed [paramCount]. */
        const val MAX_PARAMS = 16
    }
}
