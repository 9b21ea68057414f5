package org.melmevik.compose.effect

/**
 * Liquid-glass surface variants.
 */
enum class LiquidVariant {
    /** The default surface. */
    Regular,

    /**
     * Clearer glass variant.
     */
    Clear,
}
